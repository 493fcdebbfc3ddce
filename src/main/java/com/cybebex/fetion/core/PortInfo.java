/*
 * Parses a two-part login reply: the first part carries the ssic credential, the second an XML
 * document whose first uri attribute gives the account address, number and domain. Results are
 * logged and passed to JMethodMsgToFlex; on a parse error the fields keep their earlier values.
 */
package com.cybebex.fetion.core;

import com.cybebex.util.JMethodMsgToFlex;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PortInfo {

	public String ssic = "";
	public String domain = "";
	public String uri = "";
	public String fetionNo = "";
	public String extra = "";

	public void Load(String[] parts) {
		ssic = parts[0].replace("ssic=", "");
		// ssic 是登录凭证，不输出其内容
		System.err.println("ssic:[hidden]");

		Document document;
		try {
			SAXReader reader = new SAXReader();
			// 禁止 DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = reader.read(new StringReader(parts[1]));
			List list = document.selectNodes("//@uri");
			// If the document has no uri attribute, get(0) throws IndexOutOfBoundsException, which
			// is not caught here.
			Node nn = (Node) list.get(0);
			System.err.println("@uri:" + nn.getStringValue());
			JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "@uri:"+nn.getStringValue());
			uri = nn.getStringValue();
			fetionNo = uri.substring(uri.indexOf(":") + 1, uri.indexOf("@"));
			domain = uri.substring(uri.indexOf("@") + 1, uri.indexOf(";"));
			System.err.println("fetionNo:" + fetionNo);
			JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "fetionNo:" + fetionNo);

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}
}
