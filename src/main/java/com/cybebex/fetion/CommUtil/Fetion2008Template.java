/*
 * Builds the raw text of requests for the nav server and of the two SIP-C register messages. Each
 * method appends header lines that end in CRLF, then a bare CRLF, then the body. It sizes the body
 * with String.length() for the Content-Length or L header. getSystemConfig wraps the XML from
 * getSystemConfigPostData. regEsterSIPCStep2 adds a Digest A header that carries a response and a
 * cnonce supplied by the caller.
 */
package com.cybebex.fetion.CommUtil;

/*
 * 此类的作用是构造所需的各种数据报（http数据报，sip数据报） 此文档对应着飞信2008版本
 */
public class Fetion2008Template {
	public final String systemConfigUrl = "http://nav.fetion.com.cn/nav/getsystemconfig.aspx";

	/**
	 * The request has only a request line and the Host and Connection headers, so it has no body;
	 * the final CRLF ends the header block.
	 */
	public static String Tc(){
		StringBuilder sb = new StringBuilder();
		sb.append("GET /nav/tc.aspx HTTP/1.1" + "\r\n");
		sb.append("Host: nav.fetion.com.cn" + "\r\n");
		sb.append("Connection: Close" + "\r\n");
		sb.append("\r\n" + "");	
		return sb.toString();
	}
	/**
	 * 描述 构造取得服务器配置所需的http请求
	 **/
	public static String getSystemConfig(String mobileNo) {
		String postData = getSystemConfigPostData(mobileNo);
		StringBuilder sb = new StringBuilder();
		sb.append("POST /nav/getsystemconfig.aspx HTTP/1.1" + "\r\n");
		sb.append("User-Agent: IIC2.0/PC 3.5.1170" + "\r\n");
		sb.append("Host: nav.fetion.com.cn" + "\r\n");
		// This counts chars, not bytes. The two agree while mobileNo and the XML are ASCII, as
		// with an 11-digit number.
		sb.append("Content-Length: " + postData.length() + "\r\n");
		sb.append("Connection: Close" + "\r\n");
		sb.append("\r\n");

		sb.append(postData);
		return sb.toString();
	}

	/**
	 * 得到getSystemConfig需要的post数据
	 */
	public static String getSystemConfigPostData(String mobileNo){
		// mobileNo is inserted into the attribute as given, with no XML escaping, and every
		// version attribute is sent as 0.
		return "<config><user mobile-no=\"" + mobileNo + "\" " + "/>"
				+ "<client type=\"PC\" version=\"3.5.1170\" platform=\"W5.2\" />"
				+ "<servers version=\"0\" /><service-no version=\"0\" />"
				+ "<parameters version=\"0\" /><hints version=\"0\" />"
				+ "<http-applications version=\"0\" />"
				+ "<client-config version=\"0\" /></config>";
	}

	/*
	 * 描述 注册--第一步
	 */
	public static String regEsterSIPCStep1(String fetionNo){
		String args = "<args>"
				+ "<device type=\"PC\" version=\"0\" client-version=\"3.5.1170\" />"
				+ "<caps value=\"simple-im;im-session;temp-group;personal-group\" />"
				+ "<events value=\"contact;permission;system-message;personal-group\" />"
				+ "<user-info attributes=\"all\" />" + "<presence>"
				+ "<basic value=\"400\" desc=\"\" />"
				+ "</presence>" + "</args>";

		StringBuilder sb = new StringBuilder();
		// Headers are single letters. Q pairs a sequence number with the method R: step 1 sends 1
		// R and step 2 sends 2 R, and both send I: 1.
		sb.append("R fetion.com.cn SIP-C/2.0\r\n");
		sb.append("F: " + fetionNo + "\r\n");
		sb.append("I: 1\r\n");
		sb.append("Q: 1 R\r\n");
		sb.append("L: " + args.length() + "\r\n");
		sb.append("\r\n");

		sb.append(args);
		// Prints the whole message to standard output before returning it.
		System.out.println(sb.toString());
		return sb.toString();			
	}
	/*
	 * 描述 注册--第二步
	 */
	public static String regEsterSIPCStep2(String fetionNo,String response,String cnonce){
		String args = 
				"<args>"+
				"<device type=\"PC\" version=\"5\" client-version=\"3.5.1170\" />"+
				"<caps value=\"simple-im;im-session;temp-group\" />"+
				"<events value=\"contact;permission;system-message\" />"+
				"<user-info attributes=\"all\" />"+
				"<presence>"+
				"<basic value=\"0\" desc=\"\" />"+
				"</presence>"+
				"</args>";
		StringBuilder sb = new StringBuilder();
		sb.append("R fetion.com.cn SIP-C/2.0\r\n");
		sb.append("F: " + fetionNo + "\r\n");
		sb.append("I: 1\r\n");
		sb.append("Q: 2 R\r\n");
		// response and cnonce go inside the quotes verbatim. The caller must compute them for this
		// same login.
		sb.append(String.format("A: Digest response=\"%s\",cnonce=\"%s\"\r\n", response,cnonce));
		sb.append("L: " + args.length() + "\r\n");
		sb.append("\r\n");	
		sb.append(args);
		return sb.toString();
	}

	/**
	 * Prints the config request built for a sample number.
	 */
	public static void main(String[] args) {
		System.out.println(Fetion2008Template.getSystemConfig("13800000000"));
	}
}
