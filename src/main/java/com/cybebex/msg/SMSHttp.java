/*
 * TimerTask that sends queued SMS by posting them to an HTTP service. When the class loads, it
 * reads the service address, user, password and code from the http element of eis.xml and the
 * quota from msgConfig. Each run reads the queue through MsgDAO.readMsg and reloads the quota
 * before each row. It then posts the message and, based on the reply text, moves the row to the
 * sent or error table, lowering the stored quota after each success. sendMessage can also be
 * called on its own to post a single message.
 */
package com.cybebex.msg;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.util.EncryUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 手机短信发送 ＨＴＴＰ协议 直通方式，程序用httpclient
 */
public class SMSHttp extends TimerTask {
	/**
	 * Overlap guard: a run that finds it set only prints a notice; it is cleared after the catch
	 * so an exception does not leave it set.
	 */
	private boolean running = false;
	private List msgs;
	/**
	 * Used both as the transport charset of the request and as the charset form field.
	 */
	private static final String charset = "utf-8"; // 字符编码
	private static String serviceUrl; // 服务提供商url
	private static String ecode;
	private static String user; // 服务提供商给的用户名
	private static String password; // 服务提供商给的密码
	private static String maxMsgFlag;
	private static int maxMsgCount;
	
	static {
		// Runs once at class initialization; loadConfig catches every exception, so a missing file
		// or element leaves the fields null while the class still loads.
		loadConfig();//载入配置
	}

	private static synchronized void loadConfig() {
		try {
			SAXReader saxReader = new SAXReader();
			String classesPath = GolobleConstant.classesPath;
			Document doc = saxReader.read(new File(classesPath + "/eis.xml"));
			Element root = doc.getRootElement();
			Element s = root.element("http");
			ecode = s.elementText("ecode");
			serviceUrl = s.elementText("host");
			user = s.elementText("user");
			password = s.elementText("psw");
			// If msgConfig has no rows, get(0) throws inside this try, and the success line below
			// is skipped.
			loadMsgLimit();
			System.out.println("OK,http短信服务启动成功，可以开始发送短信了！");
		} catch (Exception e) {
			e.printStackTrace();
			Logger logger = Logger.getLogger("eisLogger");
			logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
	}
	
	private static void loadMsgLimit(){
		// Only the first config row is used; the casts expect String values, and a non-numeric
		// maxMsgCount throws NumberFormatException.
		Map map = (Map)MsgDAO.getMsgConfig().get(0);
		maxMsgFlag = (String)map.get("isMaxMsg");
		maxMsgCount = Integer.valueOf((String)map.get("maxMsgCount"));
		System.out.println(maxMsgFlag + " : " + maxMsgCount);
	}

	public void run() {
		if (!running) {
			running = true;
			System.out.println("开始执行短信发送定时器");
			try {
				msgs = MsgDAO.readMsg();
				for (Iterator it = msgs.iterator(); it.hasNext();) {
					// Reloading before every row picks up the decrement from the previous send:
					// with maxMsgCount 1, the first row is sent, the count drops to 0, and the
					// next row goes to the error table.
					loadMsgLimit();
					Object[] aa = (Object[]) it.next();
					//剩余条数大于0时发送信息，否则短信数量不足提示
					if((!maxMsgFlag.equals("是"))||(maxMsgCount>0)){
						String sendRet = sendMessage(aa[1].toString(), aa[2].toString());//发送信息
						// A reply counts as success if it contains the success text or lowercase
						// ok, or trims to exactly 1: " 1\n" succeeds, "-1" fails.
						if ((sendRet.indexOf("发送成功") != -1)
								|| (sendRet.indexOf("ok") != -1)
								|| (sendRet.trim().equals("1"))) {
							MsgDAO.delHaveSendMsg(aa[0].toString());
							System.out.println("成功：" + sendRet);
							// The count is lowered after the move; delHaveSendMsg logs its own
							// failures, so the count still drops if the move fails.
							MsgDAO.decMaxMsgCount();//发送成功，统计数量减1
						} else {
							MsgDAO.delErrorSendMsg(aa[0].toString(),sendRet);
							System.out.println("失败：" + sendRet);
						}
					}else{
						// The fixed balance text is stored as sendRet for the row.
						MsgDAO.delErrorSendMsg(aa[0].toString(),"MyE提示，余额不足，请充值！");
						System.out.println("失败：MyE提示，余额不足，请充值！");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger logger = Logger.getLogger("eisLogger");
				logger.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
				System.out.println("发送短信失败！");
			}
			running = false;
			System.out.println("短信发送定时器执行结束");
		} else {
			System.out.println("上一次短信发送定时器执行还未结束");
		}
	}

	/**
	 * @param mobile
	 *         目标手机号
	 * @param msg
	 *         消息内容
	 * @return 服务端返回的内容
	 * @throws IOException
	 */
	public static String sendMessage(String mobile, String msg) throws IOException {
		HttpClient client = new HttpClient();
		client.getParams().setParameter("http.protocol.content-charset",
				charset); // 设置传输编码
		HttpMethod method = buildMd5PostMethod(mobile, msg);
		// The HTTP status is only printed, not checked; whatever body comes back is returned for
		// run to judge.
		client.executeMethod(method);
		System.out.println(method.getStatusLine());
		String result = new String(method.getResponseBodyAsString());
		System.out.println("返回：" + result);
		method.releaseConnection();
		return result;
	}

	/**
	 * 建立测试请求
	 */
	private static HttpMethod buildTestMethod() {
		// All values are fixed in the URL; nothing from the loaded configuration is used.
		GetMethod method = new GetMethod(
				"http://smsapi.west263.net/manager/agentpay/sendsms.asp?"
						+ "muser=demo_user"
						+ "&mobilelist=13800000000"
						+ "&smsinfo=smsinfo"
						+ "&md5str=YOUR_MD5STR");
		return method;
	}

	/**
	 * 以用户名和密码的MD5值作为key发送短信
	 */
	private static HttpMethod buildMd5PostMethod(String mobile, String msg) {
		PostMethod method = new PostMethod(serviceUrl);
		method.addParameter(new NameValuePair("maildomain", user));
		// The key is the MD5 from EncryUtil.MD5Encode of user followed by password: user "a" with
		// psw "b" hashes "ab". Only the hash is sent, never the password, and ecode goes in the
		// port field.
		method.addParameter(new NameValuePair("key", EncryUtil.MD5Encode(user + password)));
		method.addParameter(new NameValuePair("mobile", mobile));
		method.addParameter(new NameValuePair("sendcontent", msg));
		method.addParameter(new NameValuePair("port", ecode));
		method.addParameter(new NameValuePair("charset", charset));
		return method;
	}

	/**
	 * 以用户名和密码发送短信
	 * 
	 * @param dst
	 * @param msg
	 * @return
	 */
	private static HttpMethod buildNamePwdPostMethod(String dst, String msg) {
		// Sends user and password directly as the name and pwd fields.
		PostMethod method = new PostMethod(serviceUrl);
		method.addParameter(new NameValuePair("name", user));
		method.addParameter(new NameValuePair("pwd", password));
		method.addParameter(new NameValuePair("dst", dst));
		method.addParameter(new NameValuePair("msg", msg));
		return method;
	}

	/**
	 * 以ECODE、用户名和密码发送短信
	 * 
	 * @param mobile
	 * @param msg
	 * @return
	 */
	private static HttpMethod buildEcodePostMethod(String mobile, String msg) {
		// EXTNO is always sent empty and SEQ is always 1.
		PostMethod method = new PostMethod(serviceUrl);
		method.addParameter(new NameValuePair("ECODE", ecode));
		method.addParameter(new NameValuePair("USERNAME", user));
		method.addParameter(new NameValuePair("PASSWORD", password));
		method.addParameter(new NameValuePair("EXTNO", ""));
		method.addParameter(new NameValuePair("MOBILE", mobile));
		method.addParameter(new NameValuePair("CONTENT", msg));
		method.addParameter(new NameValuePair("SEQ", "1"));
		return method;
	}

	/**
	 * Calling sendMessage triggers class initialization, so eis.xml and msgConfig must be
	 * reachable for this test post to use a real address.
	 */
	public static void main(String[] args) {
		try {
			String mobile = "13900000000";// 手机号码
			String msg = "西部测试abc";// 消息内容
			sendMessage(mobile, msg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
