/*
 * Drives QQClientSrv and QQLoginMgr and asserts on what they print, capturing System.out into a
 * buffer for each test. Incoming traffic is simulated by appending lines to the account's inbox
 * file. The test then polls the captured output for up to ten seconds until the expected request
 * appears. setUp points classesPath at the folder holding the test qq.xml before every test.
 * realPath is restored by the test that changes it. The last test loads the qq package in a
 * separate class loader so its static state starts fresh.
 */
package com.cybebex.qq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybebex.auto.GolobleConstant;

import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.events._08QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.GetFriendListReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in._08._08LoginToken2ReplyPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * QQ through the LumaQQ stand-in, which prints each request it sends and delivers what the
 * account's file qq-QQNUMBER.txt holds. That file is appended to, and removed once all tests ran.
 */
public class QQClientSrvTest {

	/**
	 * A fresh folder per test, deleted by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Collects everything printed during one test; sent() decodes it as UTF-8.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void setUp() throws Exception {
		// The folder holding qq.xml, as ContextListener sets it to WEB-INF/classes.
		GolobleConstant.classesPath = new File(getClass().getResource("/qq.xml").toURI()).getParent();
		// The real stream is kept so tearDown can put it back; otherwise the capture would swallow
		// the output of later tests.
		stdout = System.out;
		// Encoded as UTF-8 to match how sent() decodes the buffer, so the Chinese text compares
		// correctly.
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
		// sendMessage answers success or failure as text and prints the request it sent.
		assertEquals("发送成功!", QQClientSrv.sendMessage("12345", "会议改到三点"));
		assertTrue(sent(), sent().contains("im_Send 12345: 会议改到三点"));
	}

	@Test
	public void sendMessageToNonNumericQQFails() {
		// A QQ number that is not numeric is answered with the failure text.
		assertEquals("发送失败!", QQClientSrv.sendMessage("abc", "会议改到三点"));
	}

	/** What Tencent's server delivers to the account of qq.xml, logged in by QQClientSrv on first use. */
	private static File inbox() {
		// A path relative to the working directory; its name follows qqNum, so it belongs to the
		// account QQClientSrv logged in.
		return new File("qq-" + QQClientSrv.qqNum + ".txt");
	}

	@AfterClass
	public static void removeInbox() {
		inbox().delete();
	}

	private void deliverAndAwait(String line, String expected) throws Exception {
		deliverAndAwait(inbox(), line, expected);
	}

	private void deliverAndAwait(File inbox, String line, String expected) throws Exception {
		// CREATE and APPEND keep earlier lines, and each delivery is one newline-terminated line.
		Files.write(inbox.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		// Up to 100 checks 100 ms apart, about ten seconds, before the assertion reports the
		// captured output.
		for (int i = 0; i < 100 && !sent().contains(expected); i++) {
			Thread.sleep(100);
		}
		assertTrue(sent(), sent().contains(expected));
	}

	@Test
	public void answersHowAreYou() throws Exception {
		// A line of the form "sender text" is an incoming message, answered with a fixed reply to
		// that sender.
		deliverAndAwait("2001 你好吗？", "im_Send 2001: 主人，谢谢关心，我很好，我工作正常！");
	}

	@Test
	public void approvesFriendRequest() throws Exception {
		// A line starting with + is a friend request from that number, which must be approved.
		deliverAndAwait("+3001", "user_ApproveAdd 3001");
	}

	@Test
	public void asksForTheRestOfTheFriendList() throws Exception {
		// A partial friend list. The 2 given here is the position the follow-up request must
		// carry, as the assertion checks.
		GetFriendListReplyPacket part = new GetFriendListReplyPacket(Arrays.asList(new QQFriend(4001), new QQFriend(4002)), 2);
		loggedIn().qqEvent(new _08QQEvent(part, 12));
		assertTrue(sent(), sent().contains("user_GetList 2"));
	}

	@Test
	public void aRetriedLoginLeavesOneClientAnswering() throws Exception {
		QQLoginMgr mgr = new QQLoginMgr();
		// Its own account number, so this test uses a separate inbox file and leaves the shared
		// one untouched.
		mgr.qqNum = 10040;
		File inbox = new File("qq-10040.txt");
		try {
			mgr.loginQQ();
			mgr.loginQQ();  // as retryLogin does after a disconnect or a failed login
			String answer = "QQ 10040 -> sz7.tencent.com: im_Send 2001: 主人，谢谢关心，我很好，我工作正常！";
			deliverAndAwait(inbox, "2001 你好吗", answer);
			Thread.sleep(2500);  // a client left behind would read the line on its next poll
			// First and last occurrence coincide only if the reply was printed once. A second
			// client still running would print it again.
			assertEquals(sent(), sent().indexOf(answer), sent().lastIndexOf(answer));
		} finally {
			mgr.closeQQ();
			inbox.delete();
		}
	}

	@Test
	public void verificationImageIsWrittenAsItCame() throws Exception {
		String realPath = GolobleConstant.realPath;
		// Image output goes to the temporary folder. realPath is used as a prefix, so the trailing
		// separator is needed.
		GolobleConstant.realPath = tmp.getRoot().getPath() + File.separator;
		try {
			_08LoginToken2ReplyPacket packet = new _08LoginToken2ReplyPacket();
			// The bytes include 0xff and 0, so any conversion through text would change them. The
			// file must match byte for byte.
			packet.puzzleData = new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', (byte) 0xff, 0};
			new QQLoginMgr().qqEvent(new _08QQEvent(packet, 20483));
			assertArrayEquals(packet.puzzleData, Files.readAllBytes(new File(tmp.getRoot(), "ver.png").toPath()));
		} finally {
			GolobleConstant.realPath = realPath;
		}
	}

	/** QQClientSrv used first when its login fails at once (here: qq.xml names no login server), in a class loader of its own. */
	@Test(timeout = 20000)
	public void firstUseWhoseLoginFailsAnswersFailure() throws Exception {
		// A qq.xml without a login server entry, written to the temporary folder that classesPath
		// then points to.
		Files.write(tmp.newFile("qq.xml").toPath(), ("<config><qq><qqNum>10041</qqNum><qqPW>eis</qqPW><qqCluster>10001</qqCluster></qq></config>")
				.getBytes(StandardCharsets.UTF_8));
		GolobleConstant.classesPath = tmp.getRoot().getPath();
		// Loads child-first for com.cybebex.qq only. Those classes are defined again from the
		// parent's class files, so their static initializers run anew with this qq.xml. Every
		// other class is shared with the test.
		ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("com.cybebex.qq.")) {
					return super.loadClass(name, resolve);
				}
				// Holding the per-name lock keeps two threads from defining the same class twice,
				// which defineClass would reject.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null) {
						try {
							// The class bytes are read through a file path built from the parent's
							// resource URL, which works only when the classes are plain files
							// rather than entries in a jar.
							byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
							c = defineClass(name, b, 0, b.length);
						} catch (Exception e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c;
				}
			}
		};
		// Called reflectively so the fresh copy of QQClientSrv is used, not the one already
		// initialized. The timeout fails the test if the failed login makes the call hang.
		Method send = fresh.loadClass(QQClientSrv.class.getName()).getMethod("sendMessage", String.class, String.class);
		assertEquals("发送失败!", send.invoke(null, "12345", "会议改到三点"));
	}
}
