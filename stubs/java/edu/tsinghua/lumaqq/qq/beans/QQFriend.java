/*
 * Stand-in for LumaQQ's QQFriend (the QQ client library): one entry of a friend list.
 */
package edu.tsinghua.lumaqq.qq.beans;

public class QQFriend {

	public int qqNum;

	public QQFriend(int qqNum) {
		this.qqNum = qqNum;
	}
}
