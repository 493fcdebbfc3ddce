package com.cybebex.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybebex.auto.GolobleConstant;

import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.events._08QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.GetFriendListReplyPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 23: QQ through the LumaQQ stand-in, which prints each request it sends and delivers what the
 * account's file qq-QQNUMBER.txt holds. That file is appended to, and removed once all tests ran.
 */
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

	/** What Tencent's server delivers to the account of qq.xml, logged in by QQClientSrv on first use. */
	private static File inbox() {
		return new File("qq-" + QQClientSrv.qqNum + ".txt");
	}

	@AfterClass
	public static void removeInbox() {
		inbox().delete();
	}

	private void deliverAndAwait(String line, String expected) throws Exception {
		Files.write(inbox().toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		for (int i = 0; i < 100 && !sent().contains(expected); i++) {
			Thread.sleep(100);
		}
		assertTrue(sent(), sent().contains(expected));
	}

	@Test
	public void answersHowAreYou() throws Exception {
		deliverAndAwait("2001 你好吗？", "im_Send 2001: 主人，谢谢关心，我很好，我工作正常！");
	}

	@Test
	public void approvesFriendRequest() throws Exception {
		deliverAndAwait("+3001", "user_ApproveAdd 3001");
	}

	@Test
	public void asksForTheRestOfTheFriendList() throws Exception {
		GetFriendListReplyPacket part = new GetFriendListReplyPacket(Arrays.asList(new QQFriend(4001), new QQFriend(4002)), 2);
		loggedIn().qqEvent(new _08QQEvent(part, 12));
		assertTrue(sent(), sent().contains("user_GetList 2"));
	}
}
