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

	/**
	 * 报表模板的根路径，即项目物理路径。
	 */
	public static String REPORT_ROOT_PATH;
	
	public static void main(String[] args) {
		
	}
}
