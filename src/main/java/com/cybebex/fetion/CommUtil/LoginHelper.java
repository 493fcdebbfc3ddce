/*
 * Each factory creates an empty PortInfo or SipSysConfig, passes the server lines or config XML to
 * its Load method and returns the filled object.
 */
package com.cybebex.fetion.CommUtil;

import com.cybebex.fetion.core.PortInfo;
import com.cybebex.fetion.core.SipSysConfig;

/**
 * 描述 登陆时需用到的辅助方法类
 * */
public class LoginHelper {
	
	/**
	 * 描述：由服务器返回的各行内容生成PortInfo
	 * */
	public static PortInfo LoadPortInfo(String[] resContextLines){
		PortInfo pf=new  PortInfo();
		pf.Load(resContextLines);
		return pf;
	}
	/**
	 * 
	 * 描述：由配置xml生成SipSysConfig
	 */
	public static SipSysConfig  LoadSipSysConfig(String saxConfig){
		SipSysConfig sysca=new SipSysConfig();
		sysca.Load(saxConfig);
		return sysca;
	}
}
