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
	 * ContextListener.contextInitialized sets it; all config file paths are built on it. Outside
	 * the container (a main method) it is the class folder that holds eis.xml.
	 */
	public static String classesPath = GolobleConstant.class.getResource("/eis.xml") == null ? null
			: new java.io.File(GolobleConstant.class.getResource("/eis.xml").getPath()).getParent();

	/**
	 * 报表模板的根路径，即项目物理路径。
	 */
	public static String REPORT_ROOT_PATH;
	
	public static void main(String[] args) {
		
	}
}
