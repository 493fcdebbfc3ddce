package com.cybebex.fetion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.db.HibernateUtil;
import com.cybebex.fetion.core.User;
import com.cybebex.msg.MsgDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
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
 * Job 22 against stubs/FetionServer.java, started here on port 80 (where nav.fetion.com.cn lands with the
 * -Djdk.net.hosts.file=stubs/hosts of pom.xml) with the fetion account of eis.xml. The tests run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FetionSvrMngTest {
	static final String TAG = String.valueOf(100000000 + System.currentTimeMillis() % 100000000).substring(1);
	static final StringBuffer out = new StringBuffer();
	static int seen;
	static Process server;

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	@BeforeClass
	public static void startServer() throws Exception {
		GolobleConstant.classesPath = new File("target/classes").getAbsolutePath();
		int sipPort;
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
		await("Fetion stand-in:");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		try {
			if (FetionSvrMng.srv != null)
				FetionSvrMng.stop(); // logged out, so the closing connection starts no re-login
		} finally {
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
		sql("delete from MsgWillSend"); // run() sends every queued SMS, 15 s apart
		MsgDAO.addMsg("139" + TAG, "短信" + TAG);
		Thread sender = new Thread(FetionSvrMng.srv);
		sender.setDaemon(true);
		sender.start();
		await("[sms] 123456789 -> tel:139" + TAG + ": 短信" + TAG);
		awaitRow("MsgHaveSend", "139" + TAG, "短信" + TAG);
		assertEquals(0L, sql("select count(*) from MsgWillSend where PhoneNum = ?", "139" + TAG));
	}

	@Test
	public void c_receivedMessagesAreStoredWithTheWholeNumber() throws Exception {
		Writer in = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
		in.write("9" + TAG + " 来自好友" + TAG + "\n136" + TAG + " 来自手机" + TAG + "\n");
		in.flush();
		awaitRow("MsgHaveReceive", "9" + TAG, "来自好友" + TAG);
		awaitRow("MsgHaveReceive", "136" + TAG, "来自手机" + TAG);
	}

	@Test
	public void d_stopLogsOutAndReStartLogsIn() throws Exception {
		FetionSvrMng.stop();
		await("[sip] 123456789 logged out");
		FetionSvrMng.reStart();
		await("[sip] 123456789 (13800000000) logged in");
	}

	@Test
	public void e_wrongPasswordIsRefusedAtSignIn() throws Exception {
		LoginMgr mgr = new LoginMgr(new User("13800000000", "wrong"));
		assertThrows(Exception.class, mgr::login);
		await("[ssi] sign-in refused for 13800000000");
		assertNull(mgr.client);
	}

	static void await(String text) throws InterruptedException {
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
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (sql(q, phone, text).equals(1L))
				return;
		fail("no row (" + phone + ", " + text + ") in " + table);
	}

	static Object sql(String q, String... params) {
		Session s = HibernateUtil.currentSession();
		s.getTransaction().begin();
		SQLQuery query = s.createSQLQuery(q);
		for (int i = 0; i < params.length; i++)
			query.setString(i, params[i]);
		Object result = q.startsWith("select") ? ((Number) query.uniqueResult()).longValue() : query.executeUpdate();
		s.getTransaction().commit();
		return result;
	}
}
