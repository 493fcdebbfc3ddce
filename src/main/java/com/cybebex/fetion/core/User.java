/*
 * Holds one signed-in account and builds SIP-C text commands for it: SMS to a phone, add-buddy and
 * logout. Every command uses portInfo.fetionNo as the sender, so CreatePortInfo must run first or
 * the F header is empty. Only sendSMSToPhone transmits, through the LoginMgr client.
 */
package com.cybebex.fetion.core;

import com.cybebex.fetion.CommUtil.FetionUtil;
import com.cybebex.fetion.CommUtil.LoginHelper;
import com.cybebex.fetion.LoginMgr;
import com.cybebex.util.EncryUtil;

import java.io.UnsupportedEncodingException;

import org.apache.mina.core.future.WriteFuture;

public class User {
	public PortInfo portInfo = new PortInfo();
	public SipSysConfig sipSysConfig = new SipSysConfig();;
	public String userUri = "";
	public String nickName = "";
	public String mobileNo = "";
	public String password = "";
	public String passwordMd5 = "";
	public String sessionId = "";
	public int status = -1;
	public String token = "";

	
	
	
	public User() {

	}

	public User(String no, String pw) {
		mobileNo = no;
		password = pw;
        // The hash is computed once here; assigning password later does not update passwordMd5.
        passwordMd5 = EncryUtil.MD5Encode(password);
	}

	public void CreatePortInfo(String[] parts) {
		portInfo = LoginHelper.LoadPortInfo(parts);
	}

	public void CreateSipSysConfig(String sysResponse) {
		sipSysConfig = LoginHelper.LoadSipSysConfig(sysResponse);		
	}

	public void CreatePersonalInfo(String accountXml) {
	}

	/*
	 * 保存联系人信息
	 */
	public void SaveOrUpdateContactInfo(String contactInfo) {
	}

	/*
	 * 发送短信到手机
	 */
	public Boolean sendSMSToPhone(LoginMgr mgr, String phoneNo, String smsContent) {
		// Any exception while sending, a broken connection or a failed write gives false.
		try {
			WriteFuture written = mgr.client.sendMessage(FetionUtil.strToIoBuf(sendSMSToPhoneStr(phoneNo, smsContent)));
			// Waits at most 30 000 ms for the write; a timeout or a write that completed without
			// success both return false. An IllegalArgumentException from headerValue lands in the
			// catch below and also yields false.
			if (!written.awaitUninterruptibly(30 * 1000) || !written.isWritten()) {
				System.out.println("发送失败!");
				return false;
			}
			System.out.println("发送成功!");
		} catch (Exception e) {
			System.out.println("发送失败!");
			return false;
		}

		return true;
	}

	/*
	 * 构造发送短信到手机的报文
	 */
	public String sendSMSToPhoneStr(String phoneNo, String smsContent) {
		String ret = "";
		try {
			// L is the body's UTF-8 byte count, so the content "你好" gives L: 6 although it is two
			// characters.
			int smsLength = smsContent.getBytes("UTF8").length;
			ret = String.format(
					("M %s SIP-C/2.0\r\nF: %s\r\nI: 1\r\nQ: 1 M\r\nT: tel:%s\r\nN: SendCatSMS\r\nL: %d\r\n\r\n"),
					"fetion.com.cn", this.portInfo.fetionNo, headerValue(phoneNo),
					smsLength);

			ret += smsContent;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/*
	 * 构造登出命令
	 */
	public String sendLogout() {
		String strLogout = "";
		strLogout = String
				.format("R %s SIP-C/2.0\r\nF: %s\r\nI: 1\r\nQ: 8 R\r\nX: 0\r\n\r\n",
						"fetion.com.cn", this.portInfo.fetionNo);

		return strLogout;
	}
	
	/*
	 * 构造添加好友请求
	 */
	public String addBuddyStr(String phoneNo,String okMsg){
		String ret = "";
		
		try {
			// The phone number and greeting are XML-escaped for the attributes, and L is measured
			// on this finished body after escaping.
			String smsContent = "<args><contacts><buddies><buddy uri=\"tel:" + xmlText(phoneNo) + "\" buddy-lists=\"\"" +
	        		" desc=\"" + xmlText(okMsg) + "\" expose-mobile-no=\"1\" expose-name=\"1\" addbuddy-phrase-id=\"4\" /></buddies></contacts></args>";

			int smsLength = smsContent.getBytes("UTF8").length;				
			// headerValue runs after the body is built, so a number containing CR or LF throws
			// IllegalArgumentException out of this method; only UnsupportedEncodingException is
			// caught.
			ret = String.format(
					("S %s SIP-C/2.0\r\n"
							+ "F: %s\r\n"
							+ "I: 1\r\n"
							+ "Q: 1 S\r\n"
							+ "T: tel:%s\r\n"
							+ "N: AddBuddy\r\n"
							+ "L: %d\r\n\r\n"), "fetion.com.cn", this.portInfo.fetionNo, headerValue(phoneNo), smsLength);
			
			ret += smsContent;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/*
	 * 用户填写的文本放进 XML 属性前转义
	 */
	private static String xmlText(String text) {
		// & is replaced first so the entities added by later replacements are not escaped again;
		// null becomes the text "null". Example: a<"b> becomes a&lt;&quot;b&gt;.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\r", "&#13;").replace("\n", "&#10;");
	}

	/*
	 * 报文头的值不能含换行，否则会多出报文头
	 */
	private static String headerValue(String value) {
		// null passes this check, since String.valueOf gives "null", and is returned unchanged.
		if (String.valueOf(value).indexOf('\r') >= 0 || String.valueOf(value).indexOf('\n') >= 0) {
			throw new IllegalArgumentException("号码含换行: " + value);
		}
		return value;
	}

	public static void main(String[] args) {
		User user = new User("13800000000", "example-password");
		System.out.println(user.addBuddyStr("13900000000", "加好友测试"));
      
    }  
}
