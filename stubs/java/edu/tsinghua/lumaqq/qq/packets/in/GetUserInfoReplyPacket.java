/*
 * Stand-in for LumaQQ's GetUserInfoReplyPacket (the QQ client library): a user's contact info.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

public class GetUserInfoReplyPacket {

	public static class ContactInfo {
		public String country;
	}

	public ContactInfo contactInfo;
}
