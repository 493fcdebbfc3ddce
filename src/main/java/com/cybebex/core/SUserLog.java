/*
 * Handles login checks and builds the permission menu tree for a Flex client, using native SQL
 * through Hibernate. isAuthed first asks getUserID whether a login-enabled user exists. It then
 * compares the stored password and checks the caller's MAC against the user's whitelist through
 * isTermnalAuthed, which also records the MAC in SLogSession. A successful login stores an
 * OnLineUser in the Flex session. getAuthTreeXML checks the licence or trial state, then has
 * buildAuthTree fill the shared xmlDocument field from SModule joined with SModUserPermission.
 * Each query method begins a transaction on the current Hibernate session, commits on success, and
 * on an exception rolls back, logs and returns a fallback value.
 */
package com.cybebex.core;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.db.HibernateUtil;
import com.cybebex.util.AuthReg;
import com.cybebex.util.OSHardWare;

import flex.messaging.FlexContext;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

public class SUserLog {
	/**
	 * Instance state reused across calls: getAuthTreeXML clears it before each build and
	 * buildAuthTree appends to it, so the XML returned is always from the latest build on this
	 * instance.
	 */
	private Document xmlDocument = DocumentHelper.createDocument();
	/**
	 * Sentinel returned by getUserID when no login-enabled row matches or the query throws;
	 * isAuthed tests for the same literal.
	 */
	private final String noUserID = "noThisUser";

	/**
	 * Invalidates the servlet session of the current Flex request, discarding every attribute held
	 * on it.
	 */
	public void eisLogout() {
		FlexContext.getHttpRequest().getSession().invalidate();
		System.out.print("用户退出！");
	}

	/**
	 * Result codes: 2 when getUserID returns the sentinel, 3 on a password mismatch, 4 when the
	 * whitelist check fails, 1 on success, and 0 when anything throws. Both passwords are trimmed
	 * before comparing, so a stored "abc " matches a typed "abc".
	 */
	public int isAuthed(String userName, String psw, String mac) {
		if (getUserID(userName).equals("noThisUser")) {// 先判断此用户是否有登录和存在的权限
			return 2;
		} else {
			String sql = "select psw,whiteBill from SUser where userName = ?  ";
			String authPsw = "";
			String whiteBill;
			List list;
			Session session = null;
			try {
				session = HibernateUtil.currentSession();
				session.getTransaction().begin();
				SQLQuery query = session.createSQLQuery(sql);
				query.setString(0, userName.trim());
				query.addScalar("psw", Hibernate.STRING);
				query.addScalar("whiteBill", Hibernate.STRING);
				// ALIAS_TO_ENTITY_MAP turns each row into a Map keyed by the scalar aliases, which
				// is why the row is read back with map.get("psw").
				query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				list = query.list();
				session.getTransaction().commit();

				// An empty result makes get(0) throw, which lands in the catch block and gives 0;
				// with several rows only the first is checked.
				Map map = (Map) list.get(0);
				if (map.get("psw").toString().trim().length() == 0) {
					authPsw = "";
					System.err.println("此用户密码为空！");
				} else {
					authPsw = map.get("psw").toString().trim();
				}
				if (authPsw.trim().equals(psw.trim())) {
					// A null whiteBill column becomes "", which isTermnalAuthed treats as no MAC
					// restriction.
					whiteBill = map.get("whiteBill") == null ? "" : map.get("whiteBill").toString();
					if (isTermnalAuthed(userName, whiteBill, mac)) {
						// A fresh random key per login means each successful login adds a new
						// OnLineUser attribute rather than replacing an earlier one.
						String sessionID = java.util.UUID.randomUUID()
								.toString();
						FlexContext.getFlexSession().setAttribute(
								sessionID,
								new OnLineUser(sessionID, userName));
						return 1;
					} else {
						return 4;// mac地址不在白名单里面
					}
				} else {
					return 3;// 密码与记录的不匹配！
				}
			} catch (Exception e) {
				// Rollback has its own try so that a failure while rolling back, including a null
				// session when currentSession threw, is printed and the original error is still
				// logged.
				try {
					session.getTransaction().rollback();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				e.printStackTrace();
				Logger.getLogger("eisLogger").error(e.getMessage());
				System.out.println("登录验证失败！");
				return 0;// 验证失败
			}
		}
	}

	/**
	 * A blank whitelist returns true at once and writes nothing to SLogSession. Otherwise a null
	 * or empty MAC fails, and a non-empty MAC is recorded first and then matched.
	 */
	public Boolean isTermnalAuthed(String userName, String whiteBill, String mac) {
		if (whiteBill.trim().length() == 0) {
			return true;
		} else {
			String logMac = mac;
			if (logMac == null) {
				System.err.println("来访者mac地址为空,授信验证失败！");
				return false;
			} else if (logMac.length() == 0) {
				System.err.println("来访者mac地址长度为零,授信验证失败！");
				return false;
			} else {
				String recordID = java.util.UUID.randomUUID().toString();
				// 单引号转义，防止拼接SQL被注入
				String safeMac = logMac.replace("'", "''");
				String safeUserName = userName.replace("'", "''");
				// Deleting by logMac before inserting makes each login replace any earlier row for
				// the same MAC with the current user. Both statements go to the database in a
				// single executeSQL call.
				String sql2 = "delete from SLogSession where logMac = '"
						+ safeMac + "'; "
						+ " insert into SLogSession (ssID,logMac,logUserName) values ('"
						+ recordID + "','" + safeMac + "','" + safeUserName + "'); ";

				XMLDAO xmlDAO = new XMLDAO();
				// The row is written whether or not the MAC then passes the whitelist.
				xmlDAO.executeSQL(sql2);

				// 白名单中的mac地址以非mac字符分隔，须整个匹配
				if (!Arrays.asList(whiteBill.split("[^0-9A-Za-z:.-]+")).contains(logMac)) {
					System.err.println(logMac + "不在白名单内，授信验证失败！");
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * The name is trimmed before the lookup, and only rows with canLogin = 'Y' count. uniqueResult
	 * throws when more than one row matches; if the query throws, userID still holds the sentinel,
	 * and the catch block returns it.
	 */
	public String getUserID(String userName) {
		String sql = "select userID from SUser where userName = ? and canLogin = 'Y' ";
		Session session = null;
		String userID = noUserID;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.setString(0, userName.trim());
			query.addScalar("userID", Hibernate.STRING);
			Object temp_userID = query.uniqueResult();
			if (temp_userID == null) {
				userID = noUserID;
				System.err.println("此用户不存在或没有登录权限！");
			} else {
				userID = String.valueOf(temp_userID);
				System.err.println("此用户ID:" + userID);

			}
			session.getTransaction().commit();
			return userID;
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getMessage());
			System.out.println("取得UserID失败！");
			return userID;
		}
	}

	/**
	 * Static, so callers need no instance. The correlated subqueries add the parent user's code
	 * and name through pUserID. Returns a list of row maps, empty when nothing matches, or null
	 * when the query fails.
	 */
	public static List getUserObject(String userName) {
		String sql = "select a.userID,a.pUserID,(select userCode from SUser where userID = a.pUserID) as pUserCode,(select userName from SUser where userID = a.pUserID) as pUserName,"
				+ "a.userCode,a.userName,a.fullName,a.psw,a.autoCode,empID"
				+ " from SUser a where a.userName = ?"
				+ " and a.canLogin = 'Y' ";

		List list = null;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.setString(0, userName.trim());
			query.addScalar("userID", Hibernate.STRING);
			query.addScalar("pUserID", Hibernate.STRING);
			query.addScalar("pUserCode", Hibernate.STRING);
			query.addScalar("pUserName", Hibernate.STRING);
			query.addScalar("userCode", Hibernate.STRING);
			query.addScalar("userName", Hibernate.STRING);
			query.addScalar("fullName", Hibernate.STRING);
			query.addScalar("psw", Hibernate.STRING);
			query.addScalar("autoCode", Hibernate.STRING);
			query.addScalar("empID", Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = query.list();
			session.getTransaction().commit();
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得LoginUserObject失败！");
		}
		return list;
	}

	/**
	 * Returns maps of userID and userName for every login-enabled user, or null when the query
	 * fails.
	 */
	public List getAllUserObject() {
		String sql = "select userID,userName from SUser where  canLogin = 'Y' ";
		List list = null;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("userID", Hibernate.STRING);
			query.addScalar("userName", Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = query.list();
			session.getTransaction().commit();
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得AllUserObject失败！");
		}
		return list;
	}

	/**
	 * When osHW.isAuuth accepts the auth.k file under GolobleConstant.realPath, or when
	 * AuthReg.isPastDate returns false, the menu tree is built. Otherwise a single Node is
	 * returned whose modName sends the client to the licence registration module. An unknown user
	 * still reaches the build step, carrying the sentinel ID.
	 */
	public String getAuthTreeXML(String userName) {
		String userID = getUserID(userName.trim());// 根据用户名取得用户ID
		xmlDocument.clearContent();
		// 判断是否是正版用户
		OSHardWare osHW = new OSHardWare();
		if (osHW.isAuuth(osHW.getEnAuthFile(GolobleConstant.realPath + "/auth.k"))) {
			System.out.println("正版用户！");
		} else {
			AuthReg ar = new AuthReg();
			if (ar.isPastDate()) {
				System.out.println("试用过期！");
				xmlDocument.addElement("Node").addAttribute("label",
						"授权文件过期，请您申请新授权文件！").addAttribute("modName",
						"modApp/tool/core/AuthRegM.swf");
				return xmlDocument.asXML();
			} else {
				System.out.println("试用用户！");
			}
		}
		// The parent value "null" is what tells buildAuthTree to create the root node before
		// attaching children; its own return value is ignored here.
		buildAuthTree("null", userID);
		System.out.println(xmlDocument.asXML());
		return xmlDocument.asXML();
	}

	// 建立授权菜单的根节点及其子节点
	private String buildAuthTree(String pModuleID, String userID) {
		String moduleID = pModuleID;
		String state = "unchecked";
		String te_pModuleID = null, te_label = null, te_modName = null, te_remark = null, te_iconURL = null, te_flag = null, te_menuStatus = null;
		// The == compares references; the "null" literal passed from getAuthTreeXML is an interned
		// constant, so this branch runs for that call.
		if (moduleID == "null") {
			List list = getRootAuthModules(userID);
			Iterator it = list.iterator();
			Map map = null;
			// Each pass overwrites the same variables, so with root rows R1 then R2 (by
			// childIndex) the root element carries R2's values; with no rows, moduleID stays
			// "null".
			while (it.hasNext()) {
				map = (Map) it.next();
				moduleID = String.valueOf(map.get("moduleID"));
				te_label = String.valueOf(map.get("moduleLable"));
				te_modName = String.valueOf(map.get("moduleName"));
				te_remark = String.valueOf(map.get("remark"));
				te_iconURL = String.valueOf(map.get("iconURL"));
				te_flag = String.valueOf(map.get("flag"));
				te_menuStatus = String.valueOf(map.get("menuStatus"));
				String temp = String.valueOf(map.get("isAuth"));
				if (temp == null) {
					temp = "0";
				} else {
					temp = String.valueOf(map.get("isAuth"));
				}
				if (temp.equals("1")) {
					state = "checked";
				} else {
					state = "unchecked";
				}

			}
			Element xmlElement = xmlDocument.addElement("Node");
			xmlElement.addAttribute("ID", moduleID);// 设置ID属性值
			xmlElement.addAttribute("pModuleID", te_pModuleID);
			xmlElement.addAttribute("label", te_label);
			xmlElement.addAttribute("modName", te_modName);
			xmlElement.addAttribute("remark", te_remark);
			xmlElement.addAttribute("iconURL", te_iconURL);
			xmlElement.addAttribute("flag", te_flag);
			xmlElement.addAttribute("menuStatus", te_menuStatus);
			xmlElement.addAttribute("state", state);
			// Making this element the root is what lets elementByID find it when children are
			// attached below.
			xmlDocument.setRootElement(xmlElement);
		}

		// The query behind this call selects every authorised non-root module of the user, not
		// only the direct children of moduleID, so the nesting is built by the parent lookup in
		// the loop.
		List childrenList = getChildAuthModules(moduleID, userID);
		Iterator it = childrenList.iterator();
		Map map = null;
		while (it.hasNext()) {
			map = (Map) it.next();
			String moduleID_ = String.valueOf(map.get("moduleID"));
			String pModuleID_ = String.valueOf(map.get("pModuleID"));
			String label = String.valueOf(map.get("moduleLable"));
			String modName = String.valueOf(map.get("moduleName"));
			String remark = String.valueOf(map.get("remark"));
			String iconURL = String.valueOf(map.get("iconURL"));
			String flag = String.valueOf(map.get("flag"));
			String menuStatus = String.valueOf(map.get("menuStatus"));
			String temp = String.valueOf(map.get("isAuth"));
			if (temp == null) {
				temp = "0";
			} else {
				temp = String.valueOf(map.get("isAuth"));
			}
			if (temp.equals("1")) {
				state = "checked";
			} else {
				state = "unchecked";
			}
			// elementByID finds an element by its ID attribute. A row is attached only if its
			// parent is already in the tree, so parents must come before children in childIndex
			// order. Example: A (parent root) then B (parent A) gives root > A > B; if B came
			// first, B would be skipped.
			Element fatherNode = xmlDocument.elementByID(pModuleID_);
			if (fatherNode != null) {
				Element changeElement = fatherNode.addElement("Node");
				changeElement.addAttribute("ID", moduleID_);// 设置ID属性值
				changeElement.addAttribute("pModuleID", pModuleID_);
				changeElement.addAttribute("label", label);
				changeElement.addAttribute("modName", modName);
				changeElement.addAttribute("remark", remark);
				changeElement.addAttribute("iconURL", iconURL);
				changeElement.addAttribute("flag", flag);
				changeElement.addAttribute("menuStatus", menuStatus);
				changeElement.addAttribute("state", state);
			}
		}
		return xmlDocument.asXML();
	}

	// 取得授权菜单项孩子个数
	private int countChildModules(String pModuleID) {
		// Counts flag-1 modules whose pModuleID equals the argument; returns 0 if the query or the
		// conversion fails.
		String sql = "select count(*) as childrenNum from SModule where pModuleID = '"
				+ pModuleID + "' and flag = 1 ";
		int temp = 0;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("childrenNum", Hibernate.INTEGER);
			Object int_result = query.uniqueResult();
			String tempStr = int_result.toString();
			temp = Integer.valueOf(tempStr);
			session.getTransaction().commit();
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得授权菜单项孩子个数失败！");
		}
		return temp;
	}

	/**
	 * Root candidates are modules whose moduleID contains "null", have flag 1 and are granted to
	 * this user with isAuth '1', sorted by childIndex.
	 */
	private List getRootAuthModules(String userID) { // 此用户的正确的菜单项
		String sql = "select a.moduleID,a.moduleLable,a.moduleName,a.remark,a.iconURL,a.flag,a.menuStatus, b.isAuth  from SModule a, SModUserPermission b  "
				+ " where  a.moduleID = b.moduleID and b.userID = '"
				+ userID
				+ "'  and a.flag = 1 and b.isAuth = '1' and a.moduleID like '%null%' order by a.childIndex ";
		List list = null;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("moduleID", Hibernate.STRING);
			query.addScalar("moduleLable", Hibernate.STRING);
			query.addScalar("moduleName", Hibernate.STRING);
			query.addScalar("remark", Hibernate.STRING);
			query.addScalar("iconURL", Hibernate.STRING);
			query.addScalar("flag", Hibernate.STRING);
			query.addScalar("menuStatus", Hibernate.STRING);
			query.addScalar("isAuth", Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = query.list();
			session.getTransaction().commit();
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得授权root菜单项失败！");
		}
		return list;
	}

	private List getChildAuthModules(String pModuleID, String userID) {
		// Same permission filter as the root query, but drops only the module whose ID is exactly
		// 'null'; rows are sorted by childIndex so that parents precede children in buildAuthTree.
		String sql = "select a.moduleID,a.pModuleID,a.moduleLable,a.moduleName,a.remark,a.iconURL,a.flag,a.menuStatus, b.isAuth  from SModule a, SModUserPermission b  "
				+ " where  a.moduleID = b.moduleID and b.userID = '"
				+ userID
				+ "' and a.flag = 1  and b.isAuth = '1' and a.ModuleID  "
				+ " <> 'null'  order by a.childIndex ";
		List list = null;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("moduleID", Hibernate.STRING);
			query.addScalar("pModuleID", Hibernate.STRING);
			query.addScalar("moduleLable", Hibernate.STRING);
			query.addScalar("moduleName", Hibernate.STRING);
			query.addScalar("remark", Hibernate.STRING);
			query.addScalar("iconURL", Hibernate.STRING);
			query.addScalar("flag", Hibernate.STRING);
			query.addScalar("menuStatus", Hibernate.STRING);
			query.addScalar("isAuth", Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = query.list();
			session.getTransaction().commit();
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得授权孩子菜单项失败！");
		}
		return list;
	}

	/**
	 * Returns every SRemoteConfig row as a map of cfgID, cfgName and cfgValue, or null when the
	 * query fails.
	 */
	public List getAllRemoteConfig() {
		String sql = "select cfgID,cfgName,cfgValue from SRemoteConfig ";
		List list = null;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("cfgID", Hibernate.STRING);
			query.addScalar("cfgName", Hibernate.STRING);
			query.addScalar("cfgValue", Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = query.list();
			session.getTransaction().commit();
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得所有服务端配置信息失败！");
		}
		return list;
	}

	public static void main(String[] args) {
	}
}
