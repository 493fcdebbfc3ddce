/*
 * Stand-in for LumaQQ's ReceiveIMPacket (the QQ client library): a received message, its sender
 * and its text as bytes.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

public class ReceiveIMPacket {

	public static class Header {
		public int sender;
	}

	public static class NormalIM {
		public byte[] messageBytes;
	}

	public Header header = new Header();
	public NormalIM normalIM = new NormalIM();

	public ReceiveIMPacket(int sender, byte[] messageBytes) {
		header.sender = sender;
		normalIM.messageBytes = messageBytes;
	}
}
