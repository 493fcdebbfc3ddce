/*
 * Runs FetionSvrMng against a stub server started as a separate Java process. The tests run in
 * name order because each one relies on what the previous one left behind: a_ logs in, b_ adds
 * buddies and sends a queued SMS, c_ feeds incoming messages, and d_ logs out and back in, before
 * e_ and f_ check a refused sign-in and SIP message framing. A daemon thread copies the process
 * output into out. await scans out from seen onward, so each expected line must appear after the
 * one matched before it. TAG keeps the numbers and texts of each run distinct in the shared
 * message tables.
 */
package com.cybebex.fetion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.db.HibernateUtil;
import com.cybebex.fetion.CommUtil.TcpHelper;
import com.cybebex.fetion.core.User;
import com.cybebex.fetion.sip.SipHeadField;
import com.cybebex.fetion.sip.SipRequest;
import com.cybebex.msg.MsgDAO;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Fetion against stubs/FetionServer.java, started here on port 80 (where nav.fetion.com.cn lands with the
 * -Djdk.net.hosts.file=stubs/hosts of pom.xml) with the fetion account of eis.xml. The tests run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FetionSvrMngTest {
	/**
	 * Adds 100000000 to the clock's last eight digits and drops the leading 1, so TAG is always
	 * eight zero-padded digits: 1234 gives 00001234.
	 */
	static final String TAG = String.valueOf(100000000 + System.currentTimeMillis() % 100000000).substring(1);
	/**
	 * A StringBuffer, because the reader thread appends while the test thread searches.
	 */
	static final StringBuffer out = new StringBuffer();
	/**
	 * Index in out just past the last matched line. await moves it forward.
	 */
	static int seen;
	static Process server;

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	@BeforeClass
	public static void startServer() throws Exception {
		GolobleConstant.classesPath = new File("target/classes").getAbsolutePath();
		int sipPort;
		// Binding port 0 yields a free port for the SIP side. The socket is closed before the stub
		// starts so the stub can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			sipPort = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FetionServer.java", "80",
				String.valueOf(sipPort), "13800000000:fetion:123456789").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;)
					out.append(line).append('\n');
			} catch (Exception e) {
				out.append(e).append('\n');
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Waits for the stub's startup line before any test connects.
		await("Fetion stand-in:");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		try {
			if (FetionSvrMng.srv != null)
				FetionSvrMng.stop(); // logged out, so the closing connection starts no re-login
		} finally {
			// destroy sits in finally so the process ends even if stop throws.
			server.destroy();
			server.waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void a_startLogsIn() throws Exception {
		FetionSvrMng.start();
		await("[sip] 123456789 (13800000000) logged in");
	}

	@Test
	public void b_addBuddyAndQueuedSmsReachFetion() throws Exception {
		FetionSvrMng.addBuddy("137" + TAG, "好友" + TAG);
		await("[buddy] 123456789 adds tel:137" + TAG + " (好友" + TAG + ")");
		// quotes and ampersands stay text of the XML body; a line break may not open a header line
		FetionSvrMng.addBuddy("137" + TAG, "好友\"" + TAG + "\" & 同事");
		await("[buddy] 123456789 adds tel:137" + TAG + " (好友\"" + TAG + "\" & 同事)");
		// A number ending in CR LF is refused with an exception.
		assertThrows(IllegalArgumentException.class, () -> FetionSvrMng.addBuddy("137" + TAG + "\r\n", "好友"));
		sql("delete from MsgWillSend"); // run() sends every queued SMS, 15 s apart
		MsgDAO.addMsg("139" + TAG, "短信" + TAG);
		// srv is a Runnable, and a daemon thread lets its send loop keep running without holding
		// the JVM open at exit.
		Thread sender = new Thread(FetionSvrMng.srv);
		sender.setDaemon(true);
		sender.start();
		await("[sms] 123456789 -> tel:139" + TAG + ": 短信" + TAG);
		// The sent SMS must be recorded in MsgHaveSend and be gone from MsgWillSend.
		awaitRow("MsgHaveSend", "139" + TAG, "短信" + TAG);
		assertEquals(0L, sql("select count(*) from MsgWillSend where PhoneNum = ?", "139" + TAG));
	}

	@Test
	public void c_receivedMessagesAreStoredWithTheWholeNumber() throws Exception {
		Writer in = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
		// Each line on the stub's standard input holds a sender and a text. Both messages are then
		// expected in MsgHaveReceive under the full sender number.
		in.write("9" + TAG + " 来自好友" + TAG + "\n136" + TAG + " 来自手机" + TAG + "\n");
		in.flush();
		awaitRow("MsgHaveReceive", "9" + TAG, "来自好友" + TAG);
		awaitRow("MsgHaveReceive", "136" + TAG, "来自手机" + TAG);
	}

	@Test
	public void d_stopLogsOutAndReStartLogsIn() throws Exception {
		// Timer threads are counted before stop so the re-login can be checked to leave the same
		// count.
		long timers = timerThreads();
		FetionSvrMng.stop();
		await("[sip] 123456789 logged out");
		// an SMS that cannot go out, on the closed connection or to a number with a line break, is reported failed
		while (FetionSvrMng.srv.loginMgr.client.connectFuture.getSession().isConnected())
			Thread.sleep(50);
		// Only once the session reports it is disconnected can the send be expected to fail on the
		// closed connection.
		assertTrue(sendSms("139" + TAG, "短信" + TAG).startsWith("发送失败!"));
		assertTrue(sendSms("139" + TAG + "\n", "短信" + TAG).startsWith("发送失败!"));
		FetionSvrMng.reStart();
		await("[sip] 123456789 (13800000000) logged in");
		// the new login's keep-alive timer replaces the old one
		for (long end = System.currentTimeMillis() + 5000; timerThreads() != timers && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		// The loop above waits up to 5 s for the count to settle before this assertion.
		assertEquals(timers, timerThreads());
	}

	@Test
	public void e_wrongPasswordIsRefusedAtSignIn() throws Exception {
		LoginMgr mgr = new LoginMgr(new User("13800000000", "wrong"));
		// The stub refuses the wrong password at sign-in, so login throws and client is never set.
		assertThrows(Exception.class, mgr::login);
		await("[ssi] sign-in refused for 13800000000");
		assertNull(mgr.client);
	}

	@Test
	public void f_sipMessagesKeepTheirFieldsAndFraming() throws Exception {
		// header names as a parser builds them, not the interned constants
		SipRequest req = new SipRequest("M", "fetion.com.cn");
		// new String builds distinct instances, so the lookups below succeed only if header names
		// are compared by content.
		SipHeadField callId = new SipHeadField(new String("I"), "1");
		req.AddFielder(callId);
		req.AddFielder(new SipHeadField(new String("L"), "99"));
		// The two characters take six bytes in UTF-8, so the text shows L:6 in place of the L:99
		// added before.
		req.setBodyBuffer("你好".getBytes(StandardCharsets.UTF_8));
		assertSame(callId, req.getSipHeadField(new String("I")));
		assertSame(callId, req.callId);
		assertNull(req.to);
		String text = "M fetion.com.cn SIP-C/2.0\r\nI:1\r\nL:6\r\n\r\n你好";
		assertEquals(text, req.ToString());
		// TcpHelper sends the message as it is, with no length prefix
		try (ServerSocket ss = new ServerSocket(0); Socket client = new Socket("127.0.0.1", ss.getLocalPort()); Socket peer = ss.accept()) {
			TcpHelper.Send(client, req);
			// Shutting down the output ends the peer's stream, so the read loop stops at -1 with
			// exactly what Send wrote.
			client.shutdownOutput();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int b; (b = peer.getInputStream().read()) >= 0;)
				got.write(b);
			assertEquals(text, got.toString("UTF-8"));
		}
	}

	static String sendSms(String phone, String text) throws Exception {
		// sendSms is a private static method, so it is reached through reflection and invoked with
		// a null receiver.
		Method m = FetionTCPClientSrv.class.getDeclaredMethod("sendSms", String.class, String.class);
		m.setAccessible(true);
		return (String) m.invoke(null, phone, text);
	}

	static long timerThreads() {
		// Counts live threads whose names start with Timer-, the default name java.util.Timer
		// gives its threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	static void await(String text) throws InterruptedException {
		// Polls every 50 ms for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			int i = out.indexOf(text, seen);
			if (i >= 0) {
				seen = i + text.length();
				return;
			}
		}
		fail("the stand-in did not print " + text + ":\n" + out);
	}

	static void awaitRow(String table, String phone, String text) throws InterruptedException {
		String q = "select count(*) from " + table + " where PhoneNum = ? and MsgText = ?";
		// Polls every 100 ms for up to 10 s until exactly one matching row exists.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (sql(q, phone, text).equals(1L))
				return;
		fail("no row (" + phone + ", " + text + ") in " + table);
	}

	static Object sql(String q, String... params) {
		Session s = HibernateUtil.currentSession();
		// Each call runs in its own transaction on the current session and commits it.
		s.getTransaction().begin();
		SQLQuery query = s.createSQLQuery(q);
		for (int i = 0; i < params.length; i++)
			query.setString(i, params[i]);
		// A select returns its count as a Long. Any other statement returns its updated row count
		// as an Integer.
		Object result = q.startsWith("select") ? ((Number) query.uniqueResult()).longValue() : query.executeUpdate();
		s.getTransaction().commit();
		return result;
	}
}
