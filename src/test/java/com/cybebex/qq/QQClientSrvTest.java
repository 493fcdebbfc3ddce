package com.cybebex.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybebex.auto.GolobleConstant;

import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.events._08QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.GetFriendListReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 23: QQ through the LumaQQ stand-in, which prints each request it sends. */
public class QQClientSrvTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void setUp() throws Exception {
		// The folder holding qq.xml, as ContextListener sets it to WEB-INF/classes.
		GolobleConstant.classesPath = new File(getClass().getResource("/qq.xml").toURI()).getParent();
		stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private String sent() throws Exception {
		return out.toString("UTF-8");
	}

	private QQLoginMgr loggedIn() {
		QQLoginMgr mgr = new QQLoginMgr();
		mgr.loginQQ();
		return mgr;
	}

	@Test
	public void sendMessageReachesTheClient() throws Exception {
		assertEquals("发送成功!", QQClientSrv.sendMessage("12345", "会议改到三点"));
		assertTrue(sent(), sent().contains("im_Send 12345: 会议改到三点"));
	}

	@Test
	public void sendMessageToNonNumericQQFails() {
		assertEquals("发送失败!", QQClientSrv.sendMessage("abc", "会议改到三点"));
	}

	@Test
	public void answersHowAreYou() throws Exception {
		loggedIn().qqEvent(new _08QQEvent(new ReceiveIMPacket(2001, "你好吗？".getBytes("GBK")), 16388));
		assertTrue(sent(), sent().contains("im_Send 2001: 主人，谢谢关心，我很好，我工作正常！"));
	}

	@Test
	public void approvesFriendRequest() throws Exception {
		loggedIn().qqEvent(new _08QQEvent(new SystemNotificationPacket(3001), 28672));
		assertTrue(sent(), sent().contains("user_ApproveAdd 3001"));
	}

	@Test
	public void asksForTheRestOfTheFriendList() throws Exception {
		GetFriendListReplyPacket part = new GetFriendListReplyPacket(Arrays.asList(new QQFriend(4001), new QQFriend(4002)), 2);
		loggedIn().qqEvent(new _08QQEvent(part, 12));
		assertTrue(sent(), sent().contains("user_GetList 2"));
	}
}
