/*
 * Tests SUserLog.isAuthed and its look-ups against real SUser rows. setUp writes three users, a
 * plain one, one with a MAC white list and one barred from login, and puts a proxied HttpSession
 * and request into FlexContext's thread locals so SUserLog finds the session as in a remoting
 * call. The answers checked are 1 for a login, 2 for an unknown, barred or ambiguous name, 3 for a
 * wrong password, 4 for a terminal outside the white list and 0 when the check fails.
 */
package com.cybebex.core;

import static com.cybebex.core.CoreTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.FlexContext;
import flex.messaging.HttpFlexSession;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Log in, the user look-ups and the SLog listing of modApp.test.Test. */
public class SUserLogTest {

	/**
	 * Two MACs separated by a comma, as whiteBill holds them.
	 */
	private static final String WHITE = "00-1A-2B-3C-4D-5E,00-1A-2B-3C-4D-5F";
	/**
	 * Backs the fake session's attributes, so a test can see what a login bound to it.
	 */
	private final Map<String, Object> sessionAttrs = new HashMap<>();

	@Before
	public void setUp() {
		// Removing every sul- user first makes the inserts repeatable.
		sql("delete from SUser where userID like 'sul-%'");
		String insert = "insert into SUser (userID, pUserID, userName, psw, canLogin, whiteBill) values (?, ?, ?, ?, ?, ?)";
		sql(insert, "sul-1", "", "sulUser", "sulPsw", "Y", "");
		sql(insert, "sul-2", "sul-1", "sulWhite", "p2", "Y", WHITE);
		sql(insert, "sul-3", "sul-1", "sulBarred", "p3", "N", "");
		// The HTTP session of the AMF request, as BlazeDS finds it for the remoting call
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> {
					// Only setAttribute, getAttribute and getId are answered; everything else
					// returns null.
					switch (m.getName()) {
					case "setAttribute":
						return sessionAttrs.put((String) a[0], a[1]);
					case "getAttribute":
						return sessionAttrs.get(a[0]);
					case "getId":
						return "sul-session";
					default:
						return null;
					}
				});
		// Any getSession overload returns the same fake session.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session : null);
		FlexContext.createThreadLocalObjects(); // a web application stopped earlier in this JVM releases them
		FlexContext.setThreadLocalHttpRequest(request);
		FlexContext.setThreadLocalSession(HttpFlexSession.getFlexSession(request));
	}

	@After
	public void tearDown() {
		// Clearing the thread locals keeps this fake request from reaching later tests on the same
		// thread.
		FlexContext.clearThreadLocalObjects();
	}

	@Test
	public void rightPasswordLogsIn() {
		assertEquals(1, new SUserLog().isAuthed("sulUser", "sulPsw", ""));
		boolean bound = false;
		// The attribute name is not fixed here, so every value is scanned for an OnLineUser with
		// this name.
		for (Object v : sessionAttrs.values()) {
			bound |= v instanceof OnLineUser && ((OnLineUser) v).getUserName().equals("sulUser");
		}
		assertTrue(sessionAttrs.toString(), bound);
	}

	@Test
	public void unknownOrBarredUserGets2() {
		assertEquals(2, new SUserLog().isAuthed("sulNobody", "x", ""));
		assertEquals(2, new SUserLog().isAuthed("sulBarred", "p3", ""));
	}

	@Test
	public void wrongPasswordGets3() {
		assertEquals(3, new SUserLog().isAuthed("sulUser", "wrong", ""));
	}

	@Test
	public void whiteListDecidesByMacAndTheMacIsLogged() {
		// A MAC outside the list is refused with 4, and the attempt is still written to
		// SLogSession with that MAC.
		assertEquals(4, new SUserLog().isAuthed("sulWhite", "p2", "00-1A-2B-3C-4D-60"));
		assertEquals(1, sql("select logUserName from SLogSession where logMac = ?", "00-1A-2B-3C-4D-60").size());
		// An empty MAC matches no listed entry, while the listed one on the next line logs in.
		assertEquals(4, new SUserLog().isAuthed("sulWhite", "p2", ""));
		assertEquals(1, new SUserLog().isAuthed("sulWhite", "p2", "00-1A-2B-3C-4D-5F"));
		// a fragment of a listed MAC is no listed MAC
		assertEquals(4, new SUserLog().isAuthed("sulWhite", "p2", "3C-4D-5F"));
	}

	@Test
	public void oddLoginRowsStillAnswer() {
		String insert = "insert into SUser (userID, pUserID, userName, psw, canLogin, whiteBill) values (?, ?, ?, ?, 'Y', null)";
		sql(insert, "sul-4", "sul-1", "sulNoWhite", "p4");
		sql(insert, "sul-5", "sul-1", "sulNoPsw", null);
		sql(insert, "sul-6", "sul-1", "sulTwin", "p6");
		sql(insert, "sul-7", "sul-1", "sulTwin", "p7");
		// no white list: any terminal
		assertEquals(1, new SUserLog().isAuthed("sulNoWhite", "p4", ""));
		// a failed check answers 0
		assertEquals(0, new SUserLog().isAuthed("sulNoPsw", "", ""));
		// a name two users share finds no one user
		assertEquals(2, new SUserLog().isAuthed("sulTwin", "p6", ""));
	}

	@Test
	public void onlineListKeepsEveryConcurrentLogin() throws Exception {
		// A thread-safe map, so any lost entry comes from the code under test, not from this fake
		// context.
		final Map<String, Object> contextAttrs = new java.util.concurrent.ConcurrentHashMap<>();
		final javax.servlet.ServletContext context = (javax.servlet.ServletContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { javax.servlet.ServletContext.class }, (p, m, a) -> {
					if (m.getName().equals("setAttribute")) {
						return contextAttrs.put((String) a[0], a[1]);
					}
					return m.getName().equals("getAttribute") ? contextAttrs.get(a[0]) : null;
				});
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> m.getName().equals("getServletContext") ? context : null);
		// 4 threads of 5000 logins each must leave 20000 distinct users in the list every round.
		final int threads = 4, logins = 5000;
		java.io.PrintStream out = System.out;
		// Output goes to a buffer nobody reads and print(String) drops its text outright; the real
		// System.out comes back in finally.
		System.setOut(new java.io.PrintStream(new java.io.ByteArrayOutputStream()) {
			@Override
			public void print(String s) {
			}
		});
		try {
			// a race shows now and then: many fresh starts, logins on all threads at once
			for (int round = 0; round < 50; round++) {
				// Every round starts with no online list, so the threads race to create it.
				contextAttrs.clear();
				// The barrier releases all four threads together so their logins overlap.
				final java.util.concurrent.CyclicBarrier start = new java.util.concurrent.CyclicBarrier(threads);
				Thread[] all = new Thread[threads];
				for (int t = 0; t < threads; t++) {
					// Prefixes from sul-0- to sul-3- keep every user name unique, so each login
					// must add exactly one entry.
					final String prefix = "sul-" + t + "-";
					all[t] = new Thread(() -> {
						try {
							start.await();
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						for (int i = 0; i < logins; i++) {
							// valueBound is called directly, as the container would when the user
							// object is bound to the session.
							new OnLineUser(prefix + i, "u").valueBound(new javax.servlet.http.HttpSessionBindingEvent(session, "s"));
						}
					});
					all[t].start();
				}
				for (Thread t : all) {
					t.join();
				}
				assertEquals("round " + round, threads * logins, ((Map) contextAttrs.get("onlineUserList")).size());
			}
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void userLookUps() {
		// The config row is replaced each run so getAllRemoteConfig finds cfgValue http.
		sql("delete from SRemoteConfig where cfgID = ?", "sul-cfg");
		sql("insert into SRemoteConfig (cfgID, cfgName, cfgValue) values (?, ?, ?)", "sul-cfg", "smsTunnel", "http");
		SUserLog log = new SUserLog();
		assertEquals("sul-1", log.getUserID("sulUser"));
		Map white = (Map) SUserLog.getUserObject("sulWhite").get(0);
		// Rows come back as maps, with pUserName the parent user's name.
		assertEquals("sul-2/sulUser", white.get("userID") + "/" + white.get("pUserName"));
		String all = log.getAllUserObject().toString();
		// The barred user is left out of the full list.
		assertTrue(all, all.contains("sulWhite") && !all.contains("sulBarred"));
		assertTrue(log.getAllRemoteConfig().toString().contains("cfgValue=http"));
	}

	@Test
	public void sLogRowsAreListed() {
		sql("delete from SLog where LogID = ?", "sul-log1");
		sql("insert into SLog (LogID, ModName, LogUserName, Opedatetime) values (?, ?, ?, ?)", "sul-log1", "用户管理", "sulUser",
				java.sql.Timestamp.valueOf("2024-05-01 10:20:30"));
		boolean listed = false;
		for (Object row : com.cybebex.modApp.test.Test.getSLog()) {
			Object[] r = (Object[]) row;
			// Column 7 holds the operation time as text, in the same form it was inserted in.
			listed |= r[0].equals("sul-log1") && r[7].equals("2024-05-01 10:20:30");
		}
		assertTrue(listed);
	}
}
