/*
 * Starts the application's background work when the web application starts and stops it when it
 * shuts down. contextInitialized copies the context path, real path and class-folder path into
 * GolobleConstant's static fields, configures log4j from that folder, then reads eis.xml. Only
 * when its active flag is "true" does it create two timers: one runs the SMS sender chosen by the
 * tunnel setting and the other runs GenMsgTask. contextDestroyed cancels whichever timers were
 * created. Every configuration read parses its XML file afresh from classesPath, so classesPath
 * must be set before any of them runs.
 */
package com.cybebex.auto;

import com.cybebex.fetion.FetionTCPClientSrv;
import com.cybebex.msg.GenMsgTask;
import com.cybebex.msg.MsgTask;
import com.cybebex.msg.SMSHttp;
import com.cybebex.msg.SmsEIS;

import java.io.File;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * ContextListener是程序入口，监听器，服务启动完成后执行该类初始化的定时器。
 * 短信发送定时器和任务生成定时器。
 *
 */
public class ContextListener implements ServletContextListener {
	
	/**
	 * Both stay null when SMS is inactive, which is why contextDestroyed checks them before
	 * cancelling.
	 */
	private Timer smsTimer = null;
	private Timer taskTimer = null;
	
	public void contextInitialized(ServletContextEvent cse) {  
		//取得工程的参数   
		GolobleConstant.contextPath = cse.getServletContext().getContextPath(); //工程名
		GolobleConstant.realPath = cse.getServletContext().getRealPath("/");      //项目物理路径，
		//eis的类物理路径。
		GolobleConstant.classesPath = cse.getServletContext().getRealPath("/WEB-INF/classes/");
		// Report files are looked up under the same physical root as the web application.
		GolobleConstant.REPORT_ROOT_PATH = GolobleConstant.realPath;
		
		//log4j的配置信息
		PropertyConfigurator.configure(GolobleConstant.classesPath + "/log4j.properties");
		
		// 读取QQ和GTalk的启用配置，结果未使用
		this.qqIsActive();
		this.gtalkIsActive();
		
		//是否启动定时发送短信。从eis.xml里面读入。
		if (this.smsIsActive()) {
			// Passing true makes the timer thread a daemon, so it does not by itself keep the JVM
			// running; the task timer below is made the same way.
			smsTimer = new Timer(true);
			cse.getServletContext().log("短信发送定时器已启动");
			// Each getSMSTunnel call reads eis.xml again. Only "http", "modem" and "fetion" schedule
			// a task; any other value leaves smsTimer with nothing to run.
			// The SMS tasks first run after 2 minutes (120000 ms) and then repeat every 2
			// minutes.
			if ("fetion".equals(this.getSMSTunnel())) {
				smsTimer.schedule(new FetionTCPClientSrv(), 120000, 120000);
			}
			if ("http".equals(this.getSMSTunnel())) {
				//实例化短信发送的定时器，调用SMSHttp，执行，间隔120000，延迟120000
				smsTimer.schedule(new SMSHttp(), 120000, 120000);
			}
			if ("modem".equals(this.getSMSTunnel())) {
				smsTimer.schedule(new MsgTask(cse.getServletContext(), new SmsEIS()), 120000, 120000);
			}
			
			cse.getServletContext().log("短信发送定时器已经添加调度表");
			
			taskTimer = new Timer(true);
			cse.getServletContext().log("任务生成定时器已启动");
			// GenMsgTask first runs 5 minutes (300000 ms) after start and then every 10 minutes
			// (600000 ms), whichever SMS tunnel was chosen.
			taskTimer.schedule(new GenMsgTask(), 300000, 600000);
			cse.getServletContext().log("任务生成定时器已经添加调度表");
		}
	}  
	
	public void contextDestroyed(ServletContextEvent cse){ 
		if (smsTimer != null) {
			smsTimer.cancel();
		}
		if (taskTimer != null) {
			taskTimer.cancel();
		}
		cse.getServletContext().log("定时器销毁");  
	}
	
	/**
	 * Returns true only when the root's <active> child text is exactly "true". A missing file, a
	 * parse error or a missing <active> element all end in the catch and give false; in the last
	 * case elementText gives null, so equals throws. gtalkIsActive and smsIsActive follow the same
	 * steps on their own files.
	 */
	public Boolean qqIsActive() {
		
		try {
			SAXReader sax = new SAXReader();
			String path = GolobleConstant.classesPath;
			System.out.println(path);
			//读入qq.xml文件
			Document doc = sax.read(new File(path + "/qq.xml"));
			Element root = doc.getRootElement();
			String isActive = root.elementText("active");
			if (isActive.equals("true")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		
		return false;
	}
	
	public Boolean gtalkIsActive() {
		
		try {
			SAXReader sax = new SAXReader();
			String path = GolobleConstant.classesPath;
			System.out.println(path);
			Document doc = sax.read(new File(path + "/gtalk.xml"));
			Element root = doc.getRootElement();
			String isActive = root.elementText("active");
			if (isActive.equals("true")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		
		return false;
	}
	
	public Boolean smsIsActive() {
		
		try {
			SAXReader sax = new SAXReader();
			String path = GolobleConstant.classesPath;
			System.out.println(path);
			//读入eis.xml
			Document doc = sax.read(new File(path + "/eis.xml"));
			Element root = doc.getRootElement();
			//读入短信有效标记
			String isActive = root.elementText("active");
			if (isActive.equals("true")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		
		return false;
	}
	
	public String getSMSTunnel() {
		String tunnel = "http";
		try{
			SAXReader sax = new SAXReader();
			String path = GolobleConstant.classesPath;
			System.out.println(path);
			Document doc = sax.read(new File(path + "/eis.xml"));
			Element root = doc.getRootElement();
			//读入发送短信的方式http?或modem
			tunnel = root.elementText("tunnel");
			return tunnel;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		return tunnel;
	}
	
	public static void main(String[] args) {		
		
	}
}
