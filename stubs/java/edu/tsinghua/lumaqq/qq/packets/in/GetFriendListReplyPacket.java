/*
 * Stand-in for LumaQQ's GetFriendListReplyPacket (the QQ client library): one part of the friend
 * list and the position of the next part (65535 when none follows).
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

public class GetFriendListReplyPacket {

	public List friends;
	public int position;

	public GetFriendListReplyPacket(List friends, int position) {
		this.friends = friends;
		this.position = position;
	}
}
