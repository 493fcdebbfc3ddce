/*
 * Stand-in for LumaQQ's SystemNotificationPacket (the QQ client library): a system notification,
 * such as a friend request, from the given QQ number.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

public class SystemNotificationPacket {

	public int from;

	public SystemNotificationPacket(int from) {
		this.from = from;
	}
}
