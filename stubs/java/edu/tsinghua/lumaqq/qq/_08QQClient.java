/*
 * Stand-in for LumaQQ's _08QQClient (the QQ client library) and for Tencent's QQ servers behind
 * it. It opens no connection: any account logs in, and each request is printed as it would go to
 * the server. Replies reach the listeners as events on a thread of their own, as the library
 * delivers them from its network thread.
 */
package edu.tsinghua.lumaqq.qq;

import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events._08QQEvent;
import edu.tsinghua.lumaqq.qq.net.PortGateFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class _08QQClient {

	/** Event types as QQLoginMgr.qqEvent tells them apart. */
	private static final int SEND_IM_SUCCESS = 16;
	private static final int LOGIN_SUCCESS = 20484;

	private final List<IQQListener> listeners = new CopyOnWriteArrayList<IQQListener>();
	private QQUser user;
	private String loginServer;
	private volatile boolean loggedIn;

	public void setConnectionPoolFactory(PortGateFactory factory) {
		// No connections are opened, so the factory is not used.
	}

	public void addQQListener(IQQListener listener) {
		listeners.add(listener);
	}

	public void setUser(QQUser user) {
		this.user = user;
	}

	public void setLoginServer(String loginServer) {
		this.loginServer = loginServer;
	}

	/** Starts the login; the server accepts any account and reports the success. */
	public void sendTouch() {
		loggedIn = true;
		send("login");
		fire(LOGIN_SUCCESS);
	}

	public void logout() {
		if (loggedIn) {
			send("logout");
		}
		loggedIn = false;
	}

	public void release() {
		loggedIn = false;
		listeners.clear();
	}

	public void im_Send(int receiver, byte[] message) {
		send("im_Send " + receiver + ": " + new String(message, Util.CHARSET));
		fire(SEND_IM_SUCCESS);
	}

	public void im_SendCluster(int clusterId, String message) {
		send("im_SendCluster " + clusterId + ": " + message);
		fire(SEND_IM_SUCCESS);
	}

	public void user_ApproveAdd(int qqNum) {
		send("user_ApproveAdd " + qqNum);
	}

	public void user_GetList(int position) {
		send("user_GetList " + position);
	}

	private void send(String request) {
		if (!loggedIn) {
			throw new IllegalStateException("QQ " + user.getQQ() + " is not logged in");
		}
		System.out.println("QQ " + user.getQQ() + " -> " + loginServer + ": " + request);
	}

	private void fire(int type) {
		final _08QQEvent event = new _08QQEvent(this, type);
		Thread thread = new Thread(() -> {
			for (IQQListener listener : listeners) {
				listener.qqEvent(event);
			}
		}, "QQ event " + type);
		thread.setDaemon(true);
		thread.start();
	}
}
