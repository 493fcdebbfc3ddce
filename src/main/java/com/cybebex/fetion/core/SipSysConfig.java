/*
 * Reads the server configuration XML returned at login into six public strings, each taken as the
 * text of the first element at its /config/servers path. The proxy addresses and server version
 * are also printed and passed to JMethodMsgToFlex.
 */
package com.cybebex.fetion.core;

import com.cybebex.util.JMethodMsgToFlex;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SipSysConfig {

	public String sipcProxy = "";
	public String sipcSslProxy = "";
	public String ssiAppSignIn = "";
	public String ssiAppSignOut = "";
	public String portal = "";
	public String serverVersion = "";

	public void Load(String rspstr) {

		Document document;
		try {
			SAXReader reader = new SAXReader();
			// 禁止 DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = reader.read(new StringReader(rspstr));
			// Fields fill in this order; a missing path makes get(0) throw an uncaught
			// IndexOutOfBoundsException, so earlier fields are set while later ones keep their old
			// values.
			sipcProxy = ((Element) document.selectNodes(
					"/config/servers/sipc-proxy").get(0)).getText();
			System.out.println(sipcProxy);
			JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", sipcProxy);

			sipcSslProxy = ((Element) document.selectNodes(
					"/config/servers/sipc-ssl-proxy").get(0)).getText();
			System.out.println(sipcSslProxy);
			JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", sipcSslProxy);

			ssiAppSignIn = ((Element) document.selectNodes(
					"/config/servers/ssi-app-sign-in").get(0)).getText();
			ssiAppSignOut = ((Element) document.selectNodes(
					"/config/servers/ssi-app-sign-out").get(0)).getText();
			portal = ((Element) document
					.selectNodes("/config/servers/portal").get(0)).getText();
			serverVersion = ((Element) document.selectNodes(
					"/config/servers/server-version").get(0)).getText();
			System.out.println(serverVersion);
			JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "serverVersion:"+serverVersion);

		} catch (DocumentException e) {
			// A malformed document or an unsupported parser feature only prints a trace, so every
			// field keeps its previous value.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
	}

}
