/*
 * Runs SMSHttp end to end against a separate gateway process started once per class. It then
 * checks which MsgWillSend rows end up in MsgHaveSend or MsgErrorSend and how the msgConfig limit
 * moves. Because SMSHttp keeps its service URL in a static field, startGateway must learn the port
 * SMSHttp will actually use before launching the gateway. Each test starts from an empty send
 * queue and saves isMaxMsg and maxMsgCount of config row 1. cleanUp writes those values back and
 * deletes rows whose text begins with SMSHttpTest.
 */
package com.cybebex.msg;

import static org.junit.Assert.assertEquals;

import com.cybebex.auto.GolobleConstant;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMS timer's HTTP tunnel against the gateway stand-in (stubs/SmsGateway.java), and
 * the msgConfig limit.
 */
public class SMSHttpTest {
	private static final String PHONE = "13900180101";
	private static final String TEXT = "SMSHttpTest 会议通知：明天九点";
	/**
	 * Shared by all tests of the class and destroyed in stopGateway.
	 */
	private static Process gateway;
	/**
	 * isMaxMsg and maxMsgCount of config row 1 as read before each test, restored afterwards.
	 */
	private Object[] saved;

	@BeforeClass
	public static void startGateway() throws Exception {
		int port;
		// Binding port 0 lets the operating system pick a free port. The socket is closed at once
		// so the gateway can bind that port later.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File dir = Files.createTempDirectory("eis-sms").toFile();
		String eis = new String(Files.readAllBytes(new File("target/classes/eis.xml").toPath()), StandardCharsets.UTF_8);
		// A temporary copy of eis.xml that points at the chosen port. classesPath is switched to
		// its folder only while SMSHttp is loaded.
		Files.write(new File(dir, "eis.xml").toPath(), eis.replace("localhost:8081", "localhost:" + port).getBytes(StandardCharsets.UTF_8));
		String classesPath = GolobleConstant.classesPath;
		GolobleConstant.classesPath = dir.getPath();
		// SMSHttp reads eis.xml once, when first used; an earlier test of this JVM may have loaded another copy.
		Field url = SMSHttp.class.getDeclaredField("serviceUrl");
		url.setAccessible(true);
		// If SMSHttp was already initialized, its earlier URL wins. The gateway is started on
		// whatever port the URL in the field names, so the two always agree.
		port = new URL((String) url.get(null)).getPort();
		// Restored at once so later code sees the real classes folder again.
		GolobleConstant.classesPath = classesPath;
		// Runs the gateway source file with the launcher of the current JVM, passing the port and
		// two credentials. Its output goes to a log file under target.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsGateway.java", "" + port, "eis", "eis")
				.redirectErrorStream(true).redirectOutput(new File("target/sms-gateway.log")).start();
		// Retries every 100 ms until a connection succeeds. After 300 retries (about 30 seconds),
		// or as soon as the process has exited, the last connect error is rethrown.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				if (i == 300 || !gateway.isAlive()) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	@Before
	public void emptyQueue() {
		// SMSHttp sends every queued SMS: only this test's are queued.
		SmsRows.sql("delete from MsgWillSend");
		// The select has two columns, so its first row comes back as an Object[].
		saved = (Object[]) SmsRows.value("select isMaxMsg, maxMsgCount from msgConfig where msgcfID = '1'");
	}

	@After
	public void cleanUp() {
		SmsRows.sql("update msgConfig set isMaxMsg = ?, maxMsgCount = ? where msgcfID = '1'", saved[0], saved[1]);
		for (String table : new String[] { "MsgWillSend", "MsgHaveSend", "MsgErrorSend" }) {
			// Only rows whose text starts with SMSHttpTest are removed; every text queued by these
			// tests starts that way.
			SmsRows.sql("delete from " + table + " where MsgText like ?", "SMSHttpTest%");
		}
	}

	/**
	 * The answer stored with a refused message, or null when no refused row has that text.
	 */
	private static Object sendRet(String text) {
		return SmsRows.value("select sendRet from MsgErrorSend where MsgText = ?", text);
	}

	@Test
	public void sendsQueuedSmsAndKeepsTheRefusedWithTheGatewaysAnswer() {
		MsgDAO.addMsg(PHONE, TEXT);
		// An empty phone number lands in MsgErrorSend with the code and text checked below.
		MsgDAO.addMsg("", "SMSHttpTest 无号码");
		new SMSHttp().run();
		assertEquals(0, ((Number) SmsRows.value("select count(*) from MsgWillSend")).intValue());
		assertEquals(1, SmsRows.count("MsgHaveSend", PHONE));
		assertEquals("-2 没有手机号码", sendRet("SMSHttpTest 无号码"));
		// Only the message that went out counts against the limit: maxMsgCount ends exactly 1
		// below the saved value.
		assertEquals(((Number) saved[1]).intValue() - 1, ((Number) SmsRows.value("select maxMsgCount from msgConfig where msgcfID = '1'")).intValue());
	}

	@Test
	public void limitHoldsOnlyWhenSet() {
		// With maxMsgCount at 0 and isMaxMsg left as saved, the message is refused with the
		// balance notice. This relies on the saved isMaxMsg turning the limit on.
		SmsRows.sql("update msgConfig set maxMsgCount = 0 where msgcfID = '1'");
		MsgDAO.addMsg(PHONE, TEXT);
		new SMSHttp().run();
		assertEquals(0, SmsRows.count("MsgHaveSend", PHONE));
		assertEquals("MyE提示，余额不足，请充值！", sendRet(TEXT));

		// Switching isMaxMsg to 否 lifts the limit while maxMsgCount is still 0, so the next
		// message is sent.
		SmsRows.sql("update msgConfig set isMaxMsg = ? where msgcfID = '1'", "否");
		MsgDAO.addMsg(PHONE, "SMSHttpTest 不限条数");
		new SMSHttp().run();
		assertEquals(1, SmsRows.count("MsgHaveSend", PHONE));
	}

	@Test
	public void configWithoutHttpElementLetsTheClassLoad() throws Exception {
		File dir = Files.createTempDirectory("eis-nohttp").toFile();
		// A config naming the http tunnel but with no http element. The test passes as long as
		// loadConfig throws nothing.
		Files.write(new File(dir, "eis.xml").toPath(), "<eis><active>true</active><tunnel>http</tunnel></eis>".getBytes(StandardCharsets.UTF_8));
		String classesPath = GolobleConstant.classesPath;
		GolobleConstant.classesPath = dir.getPath();
		try {
			Method load = SMSHttp.class.getDeclaredMethod("loadConfig"); // what the static initializer runs
			load.setAccessible(true);
			// Invoked reflectively so it reads this file, even though the static initializer of
			// SMSHttp has already run.
			load.invoke(null);
		} finally {
			GolobleConstant.classesPath = classesPath;
		}
	}
}
