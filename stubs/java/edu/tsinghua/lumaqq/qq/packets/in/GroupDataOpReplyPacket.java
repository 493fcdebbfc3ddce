/*
 * Stand-in for LumaQQ's GroupDataOpReplyPacket (the QQ client library): the names of the friend
 * groups.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

public class GroupDataOpReplyPacket {

	public List groupNames;
}
