/*
 * Handles a MINA client connection to a SIP-C server: each new session is sent the prepared login
 * or registration buffer, and each received buffer is decoded to text, logged and forwarded to
 * Flex. The reply is then tested by independent substring checks, so one reply can trigger several
 * branches. A nonce drives the second sign-in step through the shared LoginMgr, 200 OK replies are
 * reported, and messages from sip or tel senders are stored through MsgDAO. On close,
 * LoginMgr.connected decides whether to log in again.
 */
package com.cybebex.fetion;

import com.cybebex.fetion.CommUtil.FetionUtil;
import com.cybebex.msg.MsgDAO;
import com.cybebex.util.JMethodMsgToFlex;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class FetionClientHandler implements IoHandler {

	public LoginMgr loginMgr = null; // 用于恢复掉线

	private IoBuffer buffer = null; // 用于发送登陆 注册 信息

	public FetionClientHandler(LoginMgr loginMgr, IoBuffer buffer) {
		this.loginMgr = loginMgr;
		this.buffer = buffer;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		cause.printStackTrace();
	}

	@Override
	public void messageReceived(IoSession session, Object message) {// 接收服务端的返回值

		if (!(message instanceof IoBuffer)) {
			return;
		} else {
			String str = FetionUtil.ioBufToStr((IoBuffer) message);// 收到的服务器信息
			System.out.println("监听接收到：\n" + str);
			JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "监听接收到：\n" + str);

			// 服务器端Nonce
			if (str.indexOf("nonce=") >= 0) {
				// The reply text goes to loginMgr first, and loginMgr.nonce is read only after
				// that for the second sign-in step.
				loginMgr.getNonce(str);
				loginMgr.sipCSingInStep2(loginMgr.nonce);
			}

			// 飞信命令执行成功的返回结果
			if (str.indexOf("SIP-C/2.0 200 OK") >= 0) {

				if (str.indexOf("Q: 8 R") > 0) { // 飞信服务 注销返回结果
					System.err.println("飞信服务退出了\n");
					JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg","飞信服务退出了！\n");
				} else {// 其他操作成功返回
					System.err.println("OK，操作成功！\n");
					JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg","OK，操作成功！\n");
				}
			}
			// 飞信号接收到的信息
			if (str.indexOf("F: sip:") >= 0 && str.indexOf("L:") >= 0 && str.indexOf("\r\n\r\n") >= 0) {
				String fromFetionNumber = str.substring(str.indexOf("F: sip:") + 7, str.indexOf("@fetion.com.cn"));
				// Adding 4 skips the CRLFCRLF, so the body is everything after the header block.
				String msgText = str.substring(str.indexOf("\r\n\r\n") + 4);

				MsgDAO.InsertReceiveMsg(fromFetionNumber, msgText);
				System.err.println("收到信息：" + msgText);
				JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg","收到信息(" + fromFetionNumber + ")：" + msgText);
			}
			// 手机号码接收到的信息
			if (str.indexOf("F: tel:") >= 0 && str.indexOf("L:") >= 0 && str.indexOf("\r\n\r\n") >= 0) {
				// Takes exactly the 11 characters of a mobile number after the 7-character "F: tel:"
				// prefix, with no end marker.
				String fromFetionNumber = str.substring(str.indexOf("F: tel:") + 7, str.indexOf("F: tel:") + 18);
				String msgText = str.substring(str.indexOf("\r\n\r\n") + 4);
				MsgDAO.InsertReceiveMsg(fromFetionNumber, msgText);
				System.err.println("收到信息：" + msgText);
				JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg","收到信息(" + fromFetionNumber + ")：" + msgText);
			}
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) {
	}

	@Override
	public void sessionClosed(IoSession session) {
		// 意外掉线了，重新登录
		// 飞信服务器把连接关了
		System.err.println("SIP Clinet Disconnect!");
		// When connected is true, a close counts as a drop and triggers re-login; when false, the
		// flag is only set, so the next close re-logs in.
		if (loginMgr.connected) {
			loginMgr.reLoginUntilComplete();
		} else {
			loginMgr.connected = true;
		}
	}

	@Override
	public void sessionCreated(IoSession session) {
		System.out.println("sessionCreated地址：" + session.getRemoteAddress().toString());
		// Writes the constructor's buffer to each newly created session.
		session.write(buffer);// 发登陆或注册信息给飞信服务器
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
	}

	@Override
	public void sessionOpened(IoSession session) {

	}
}
