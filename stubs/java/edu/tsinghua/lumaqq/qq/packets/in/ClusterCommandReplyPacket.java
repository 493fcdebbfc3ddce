/*
 * Stand-in for LumaQQ's ClusterCommandReplyPacket (the QQ client library): the reply to a group
 * command (group info or a group search).
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;

import java.util.List;

public class ClusterCommandReplyPacket {

	public ClusterInfo info;
	public int externalId;
	public List clusters;
}
