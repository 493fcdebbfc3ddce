/*
 * Holds one process-wide QQ login. The static initializer reads the login server, account,
 * password and group number from qq.xml under GolobleConstant.classesPath, overwrites the built-in
 * defaults, copies them into a new QQLoginMgr and starts its login. sendMessage sends text to a
 * numeric recipient through that manager's client and returns a status string instead of throwing.
 */
package com.cybebex.qq;

import com.cybebex.auto.GolobleConstant;

import edu.tsinghua.lumaqq.qq.Util;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class QQClientSrv {
	
	public static String loginServer = "sz.tencent.com";  // 这里是深圳
	public static int qqNum = 834458118;                  // QQ号码
	public static String qqPassword = "<qq-password>";
	public static int qqCluster = 12345678;                 // QQ群
	
	/**
	 * Stays null if qq.xml cannot be read, because it is created only after parsing succeeds.
	 */
	public static QQLoginMgr loginMgr = null;               // QQ登录管理
	
	// 初始化配置
	static{
		// Runs on first use of the class and starts the login once; a login that fails at once is
		// logged, and sendMessage then answers 发送失败!.
		initFromConfig();
	}
	
	private synchronized static void initFromConfig(){
		try {
			SAXReader reader = new SAXReader();
			String path = GolobleConstant.classesPath ;
			System.out.println(path);
			Document doc = reader.read(new File(path+"/qq.xml"));
			Element root =  doc.getRootElement();
			Element qq = root.element("qq");
			
			loginServer = qq.elementText("loginServer");    
			// A non-numeric qqNum or qqCluster throws NumberFormatException, which neither catch
			// in this method handles.
			qqNum = Integer.valueOf(qq.elementText("qqNum"));
			qqPassword = qq.elementText("qqPW");
			qqCluster = Integer.valueOf(qq.elementText("qqCluster"));
			
			
			System.out.println("读取配置成功，可以连接到QQ服务了...");
			
			loginMgr = new QQLoginMgr();
			
			loginMgr.loginServer = loginServer;
			loginMgr.qqNum = qqNum;
			loginMgr.qqPassword = qqPassword;
			loginMgr.qqCluster = qqCluster;
			try {
				loginMgr.loginQQ();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.getLogger("eisLogger").error(e.getMessage());
			}
			 
		} catch (DocumentException e) {
			e.printStackTrace();
			 Logger.getLogger("eisLogger").error(e.getCause().getMessage());
		}
	}
	
	/**
	 * 发送信息
	 * @param qqNum
	 * @param content
	 */
	public static String sendMessage(String qqNum,String content){
		try {
			// A null loginMgr or client, or a recipient that is not an integer, is caught below as
			// failure; success means only that im_Send returned without throwing.
			loginMgr.client.im_Send(Integer.valueOf(qqNum), Util.getBytes(content));
			System.out.println("发送成功!");
			return "发送成功!"; 
		}catch(Exception e){
			System.out.println("发送失败!");
			return "发送失败!";
		}
	}
	
	public static void main(String[] args) {
	}
	
}
