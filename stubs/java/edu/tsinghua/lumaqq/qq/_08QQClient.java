/*
 * Stand-in for LumaQQ's _08QQClient (the QQ client library) and for Tencent's QQ servers behind
 * it. It opens no connection: any account logs in, and each request is printed as it would go to
 * the server. Replies reach the listeners as events on a thread of their own, as the library
 * delivers them from its network thread. While logged in, what the server delivers comes from the
 * plain text file qq-QQNUMBER.txt in the working folder: a line FROM TEXT is a message from QQ
 * number FROM, a line +FROM a friend request from FROM.
 */
package edu.tsinghua.lumaqq.qq;

import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events._08QQEvent;
import edu.tsinghua.lumaqq.qq.net.PortGateFactory;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.InboxFile;

public class _08QQClient {

	/** Event types as QQLoginMgr.qqEvent tells them apart. */
	private static final int SEND_IM_SUCCESS = 16;
	private static final int LOGIN_SUCCESS = 20484;
	private static final int RECEIVE_IM = 16388;
	private static final int FRIEND_REQUEST = 28672;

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

	/**
	 * Starts the login; the server accepts any account and reports the success. Without a login
	 * server the library has no address to send to and throws at once, as here.
	 */
	public void sendTouch() {
		if (loginServer == null) {
			throw new IllegalArgumentException("QQ " + user.getQQ() + ": no login server");
		}
		loggedIn = true;
		send("login");
		fire(this, LOGIN_SUCCESS);
		InboxFile.poll("QQ " + user.getQQ(), new File("qq-" + user.getQQ() + ".txt"), () -> loggedIn, this::deliver);
	}

	/** A line the server delivers: +FROM a friend request, FROM TEXT a message. */
	private void deliver(String line) {
		if (line.startsWith("+")) {
			fire(new SystemNotificationPacket(Integer.parseInt(line.substring(1).trim())), FRIEND_REQUEST);
		} else {
			String[] fromText = line.split(" ", 2);
			byte[] text = Util.getBytes(fromText.length > 1 ? fromText[1] : "");
			fire(new ReceiveIMPacket(Integer.parseInt(fromText[0]), text), RECEIVE_IM);
		}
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
		fire(this, SEND_IM_SUCCESS);
	}

	public void im_SendCluster(int clusterId, String message) {
		send("im_SendCluster " + clusterId + ": " + message);
		fire(this, SEND_IM_SUCCESS);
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

	private void fire(Object packet, int type) {
		final _08QQEvent event = new _08QQEvent(packet, type);
		Thread thread = new Thread(() -> {
			for (IQQListener listener : listeners) {
				listener.qqEvent(event);
			}
		}, "QQ event " + type);
		thread.setDaemon(true);
		thread.start();
	}
}
