/*
 * Drives the running application as a Flex client would: one TestWebApp is started for the class
 * with a login row for amfUser, and the test calls SUserLog's remoting methods over AMF while
 * watching the onlineUserList attribute of the servlet context.
 */
package com.cybebex.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybebex.core.XMLDAO;

import flex.messaging.io.amf.client.AMFConnection;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web application from its web.xml and calls it over AMF as a Flex client.
 */
public class WebAppTest {
	private static TestWebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp();
		// Deleting first lets reruns insert the row again without a key clash.
		new XMLDAO().executeSQL("delete from SUser where userID = 'amf-u1'; "
				+ "insert into SUser (userID,userName,psw,canLogin) values ('amf-u1','amfUser','amfPsw','Y');");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.server.stop();
	}

	private Map onlineUsers() {
		return (Map) app.webApp.getServletContext().getAttribute("onlineUserList");
	}

	@Test
	public void logsInAndOutOverAmf() throws Exception {
		AMFConnection amf = new AMFConnection();
		amf.connect(app.amfUrl());
		try {
			// 1 is the success code; an online count of one holds only if nothing else has logged
			// in to this web application.
			assertEquals(1, ((Number) amf.call("SUserLog.isAuthed", "amfUser", "amfPsw", "")).intValue());
			assertEquals(1, onlineUsers().size());
			// 没有正版授权文件时，试用已过期：只返回过期节点
			String menu = (String) amf.call("SUserLog.getAuthTreeXML", "amfUser");
			assertTrue(menu, menu.contains("授权文件过期") && menu.contains("AuthRegM.swf"));
			amf.call("SUserLog.eisLogout");
			// Logging out removes the entry the login added.
			assertEquals(0, onlineUsers().size());
		} finally {
			amf.close();
		}
	}
}
