/*
 * Stand-in for LumaQQ's _08LoginToken2ReplyPacket (the QQ client library): a login that asks for a
 * verification code, with the code's image.
 */
package edu.tsinghua.lumaqq.qq.packets.in._08;

public class _08LoginToken2ReplyPacket {

	public byte[] puzzleData;
}
