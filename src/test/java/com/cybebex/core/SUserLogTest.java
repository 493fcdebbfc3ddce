package com.cybebex.core;

import static com.cybebex.core.CoreTestSupport.root;
import static com.cybebex.core.CoreTestSupport.shape;
import static com.cybebex.core.CoreTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.util.EncryUtil;

import flex.messaging.FlexContext;
import flex.messaging.HttpFlexSession;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 4 and 5: log in, the authorised menu and the user look-ups; and job 25's SLog listing. */
public class SUserLogTest {

	private static final String WHITE = "00-1A-2B-3C-4D-5E,00-1A-2B-3C-4D-5F";
	private final Map<String, Object> sessionAttrs = new HashMap<>();
	private final String realPath = GolobleConstant.realPath;

	@Before
	public void setUp() {
		sql("delete from SUser where userID like 'sul-%'");
		String insert = "insert into SUser (userID, pUserID, userName, psw, canLogin, whiteBill) values (?, ?, ?, ?, ?, ?)";
		sql(insert, "sul-1", "", "sulUser", "sulPsw", "Y", "");
		sql(insert, "sul-2", "sul-1", "sulWhite", "p2", "Y", WHITE);
		sql(insert, "sul-3", "sul-1", "sulBarred", "p3", "N", "");
		// The HTTP session of the AMF request, as BlazeDS finds it for the remoting call
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> {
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
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session : null);
		FlexContext.createThreadLocalObjects(); // a web application stopped earlier in this JVM releases them
		FlexContext.setThreadLocalHttpRequest(request);
		FlexContext.setThreadLocalSession(HttpFlexSession.getFlexSession(request));
	}

	@After
	public void tearDown() {
		FlexContext.clearThreadLocalObjects();
		GolobleConstant.realPath = realPath;
	}

	@Test
	public void rightPasswordLogsIn() {
		assertEquals(1, new SUserLog().isAuthed("sulUser", "sulPsw", ""));
		boolean bound = false;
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
		assertEquals(4, new SUserLog().isAuthed("sulWhite", "p2", "00-1A-2B-3C-4D-60"));
		assertEquals(1, sql("select logUserName from SLogSession where logMac = ?", "00-1A-2B-3C-4D-60").size());
		assertEquals(4, new SUserLog().isAuthed("sulWhite", "p2", ""));
		assertEquals(1, new SUserLog().isAuthed("sulWhite", "p2", "00-1A-2B-3C-4D-5F"));
	}

	@Test
	public void userLookUps() {
		sql("delete from SRemoteConfig where cfgID = ?", "sul-cfg");
		sql("insert into SRemoteConfig (cfgID, cfgName, cfgValue) values (?, ?, ?)", "sul-cfg", "smsTunnel", "http");
		SUserLog log = new SUserLog();
		assertEquals("sul-1", log.getUserID("sulUser"));
		Map white = (Map) SUserLog.getUserObject("sulWhite").get(0);
		assertEquals("sul-2/sulUser", white.get("userID") + "/" + white.get("pUserName"));
		String all = log.getAllUserObject().toString();
		assertTrue(all, all.contains("sulWhite") && !all.contains("sulBarred"));
		assertTrue(log.getAllRemoteConfig().toString().contains("cfgValue=http"));
	}

	@Test
	public void licensedMenuHoldsOnlyTheAuthorisedModules() throws Exception {
		byte[] mac = null;
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			mac = nic.getHardwareAddress() != null && nic.getHardwareAddress().length > 0 ? nic.getHardwareAddress() : mac;
		}
		Assume.assumeNotNull(mac);
		String hex = "";
		for (byte b : mac) {
			hex += String.format("%02X", b);
		}
		// A genuine auth.k, as OSHardWare checks it: the MD5 of one of this machine's MACs
		Path dir = Files.createTempDirectory(new File("target").toPath(), "auth");
		Files.write(dir.resolve("auth.k"), EncryUtil.MD5Encode(hex).getBytes("UTF-8"));
		GolobleConstant.realPath = dir.toString();
		assertEquals("1", new SMenu().saveToDB(SMenuTest.MENU));
		Element menu = root(new SUser().getAuthTreeXML("sul-1"));
		menu.addAttribute("state", "checked");
		menu.element("Node").addAttribute("state", "checked");
		menu.element("Node").element("Node").addAttribute("state", "checked");
		assertEquals("1", new SUser().InsertSModUserPermission(menu.asXML(), "sul-1"));
		assertEquals("null|[smt-a|[smt-a1|[]]]", shape(root(new SUserLog().getAuthTreeXML("sulUser")), "ID"));
	}

	@Test
	public void sLogRowsAreListed() {
		sql("delete from SLog where LogID = ?", "sul-log1");
		sql("insert into SLog (LogID, ModName, LogUserName, Opedatetime) values (?, ?, ?, ?)", "sul-log1", "用户管理", "sulUser",
				java.sql.Timestamp.valueOf("2024-05-01 10:20:30"));
		boolean listed = false;
		for (Object row : com.cybebex.modApp.test.Test.getSLog()) {
			Object[] r = (Object[]) row;
			listed |= r[0].equals("sul-log1") && r[7].equals("2024-05-01 10:20:30");
		}
		assertTrue(listed);
	}
}
