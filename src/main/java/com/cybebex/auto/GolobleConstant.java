package com.cybebex.auto;

/**
 * 全局变量，用于注入服务器参数的相关变量。
 *
 */
public class GolobleConstant {
	/**
	 * 工程名称
	 */
	public static String contextPath, realPath;
	
	/**
	 * Null until ContextListener.contextInitialized sets it; all config file paths are built on
	 * it.
	 */
	public static String classesPath;
	
	public static void main(String[] args) {
		
	}
}
