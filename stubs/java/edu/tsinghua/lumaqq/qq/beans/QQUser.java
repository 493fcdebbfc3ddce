/*
 * Stand-in for LumaQQ's QQUser (the QQ client library): the account a client logs in with.
 */
package edu.tsinghua.lumaqq.qq.beans;

public class QQUser {

	private final int qq;
	private final String password;
	private boolean udp;

	public QQUser(int qq, String password) {
		this.qq = qq;
		this.password = password;
	}

	public int getQQ() {
		return qq;
	}

	public void setUdp(boolean udp) {
		this.udp = udp;
	}
}
