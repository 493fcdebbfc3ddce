/*
 * Keeps a user hierarchy and each user's menu permissions in the database, and exchanges both as
 * XML trees of Node elements. getTreeXML rebuilds the user tree from SUser rows and returns it
 * GBK-encoded and compressed through FileOper. saveToDB takes that form back, replaces every SUser
 * row, and reuses stored passwords for nodes that carry no psw attribute. getAuthTreeXML and
 * InsertSModUserPermission make the same round trip for SModule items, marking each node checked
 * or unchecked from SModUserPermission. Saves collect one batch of statements in the shared sql
 * field through a recursive walk; the documents, counters and sql are instance state reset at the
 * start of each public call.
 */
package com.cybebex.core;

import com.cybebex.db.HibernateUtil;
import com.cybebex.util.FileOper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class SUser {
	
	/**
	 * Running count of non-root nodes visited in the current save walk. It is not reset per
	 * parent, so the n-th node reached in document order is stored with childIndex n.
	 */
	private int childIndex = 0;
	/**
	 * Depth of the node about to be written, 0 for the root. The parent's loop sets it just before
	 * each recursive call.
	 */
	private int levelNum = 0;
	/**
	 * Three-digit sibling code of the child being visited, produced by padIndex; the root row
	 * itself is stored with "000".
	 */
	private String autoCode = "000";
	/**
	 * Statement batch built up by the save walks. Each public save assigns it fresh with a delete
	 * before appending inserts.
	 */
	private String sql = "";
	private String spareText = "";	//备用文本变量
	private String spareLabel = "";
	private Document userTree = DocumentHelper.createDocument();	//获得人员树
	private Document authTree = DocumentHelper.createDocument();	//获得菜单项授权树
	private Map<String, String> storedPsw = new HashMap<String, String>();	//库中已存的密码

	/**
	 * 保存人员树数据到数据库
	 * @param xmlBt
	 * @return
	 */
	public String saveToDB(byte[] xmlBt) {
		// Ends as "1" when executeSql commits, as the database cause message when it fails, or as
		// the parser message when the XML cannot be read.
		String rtnInfo = "";
		
		String xmlStr = "";
		try {
			// Reverses getTreeXML by decompressing first and then decoding as GBK. If either step
			// fails, xmlStr stays empty and that empty string reaches the parser.
			byte[] uCbytes = FileOper.uCompressBytes(xmlBt);	//解压传递过来的压缩字节数组
			xmlStr = new String(uCbytes, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			System.err.println("xmlBt:" + xmlBt.length);
			Document doc = DocumentHelper.parseText(xmlStr);
			System.out.println(doc.asXML());
			
			Element root = doc.getRootElement();
			
			storedPsw.clear();	//人员树不带密码，保存时沿用库中已存的密码
			// Root rows hold psw at index 4 and other rows at index 5, matching the column order
			// of queryRootUser and queryAllUsers. A later row with the same ID overwrites the
			// earlier entry.
			for(Object[] row : (List<Object[]>) queryRootUser()) {
				storedPsw.put((String) row[0], (String) row[4]);
			}
			for(Object[] row : (List<Object[]>) queryAllUsers()) {
				storedPsw.put((String) row[0], (String) row[5]);
			}
			// The whole table is emptied and rewritten from the tree, so any user absent from the
			// submitted XML is removed.
			sql = "delete from SUser;  ";
			appendUserInserts(root);
			
			rtnInfo = executeSql(sql);
		} catch (DocumentException e) {			
			e.printStackTrace();
			rtnInfo = e.getMessage();
		}
		
		return rtnInfo;
	}
	
	public byte[] getTreeXML() {	
		// A dom4j document holds a single root element, so the shared tree must be emptied before
		// each rebuild or adding the new root would fail.
		userTree.clearContent();
		buildUserTreeXML("null");	//构建完整的文档树
		System.out.println(userTree.asXML().length());
		
		String str = userTree.asXML();
		byte[] compressed = null;	
		try {
			// This GBK encoding must match the decoding in saveToDB. On any failure the method
			// returns null.
			byte[] bytes = str.getBytes("GBK");
			System.out.println("压缩前：" + bytes.length);
			
			compressed = FileOper.compressBytes(bytes);	//压缩字节数组
			System.out.println("压缩后：" + compressed.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return compressed;
	}
	
	/**
	 * 保存授权菜单数据到数据库
	 * @param xml
	 * @return
	 */
	public String InsertSModUserPermission(String xml, String userID) {
		String rtnInfo = "0"; 
		
		try {
			Document doc = DocumentHelper.parseText(xml);
			System.out.println(doc.asXML());

			Element root = doc.getRootElement();

			// Only this user's rows are replaced, with one row per node of the submitted tree, the
			// root included.
			sql = "delete from SModUserPermission where userID = '" + escapeSql(userID) + "';  ";
			appendPermissionInserts(root, userID);

			rtnInfo = executeSql(sql);
		} catch (DocumentException e) {
			e.printStackTrace();
			rtnInfo = e.getMessage();
		}

		return rtnInfo;
	}
	
	/**
	 * 得到授权类型的菜单树
	 * @return
	 */
	public String getAuthTreeXML(String userID) {
		// Same reuse rule as getTreeXML: the shared document is cleared before its single root is
		// added again.
		authTree.clearContent();
		buildAuthTreeXML("null", userID);	//构建完整的文档树
		System.out.println(authTree.asXML());
		return authTree.asXML();
	}

	/**
	 * 构建完整的人员树
	 * @return
	 */
	private String buildUserTreeXML(String rootID) {
		String userID = rootID;
		String pUserID = null;

		String userName = null;
		String fullName = null;
		String userDescription = null;
		String psw = null;
		String canLogin = null;		
		String pAutoCode = null;
		Object leaf = null;
		Object iconCls = null;
		Object state = null;

		// Reached with the literal "null". Root rows are those whose userID contains null, and
		// when there are several, the last one fills the root element. With none, the root keeps
		// ID "null" and the other fields stay null.
		if(rootID == "null") {	//头结点时
			List<Object[]> list1 = queryRootUser();
			Object[] rows1 = null;
			for(Iterator<Object[]> it1 = list1.iterator(); it1.hasNext();) {
				rows1 = it1.next();
				userID = rows1[0].toString();
				userName = text(rows1[1]);
				fullName = text(rows1[2]);
				userDescription = text(rows1[3]);			
				psw = text(rows1[4]);	
				canLogin = text(rows1[5]);
				pAutoCode = text(rows1[6]);
			}
			
			System.err.println(userID);
			// pUserID is still null here, and dom4j leaves out any attribute whose value is null,
			// so the root has no pUserID attribute. No node gets a psw attribute.
			Element root = userTree.addElement("Node");
			root.addAttribute("ID", userID);
			root.addAttribute("pUserID", pUserID);
			root.addAttribute("userName", userName);
			root.addAttribute("fullName", fullName);
			root.addAttribute("userDescription", userDescription);
			root.addAttribute("canLogin", canLogin);
			root.addAttribute("pAutoCode", pAutoCode);
			
			userTree.setRootElement(root);
		}

		// Rows arrive ordered by userCode, and each is attached under the element whose ID
		// attribute equals its pUserID, found with dom4j elementByID. A row whose parent is not
		// yet in the tree is skipped, so every parent must sort before its children.
		List<Object[]> list = queryAllUsers();
		Object[] rows = null;
		for(Iterator<Object[]> it = list.iterator(); it.hasNext();) {
			rows = it.next();
			userID = rows[0].toString();
			// text turns null columns into empty strings, so child attributes are always written,
			// unlike null values on the root.
			pUserID = text(rows[1]);
			userName = text(rows[2]);
			fullName = text(rows[3]);
			userDescription = text(rows[4]);
			psw = text(rows[5]);	
			canLogin = text(rows[6]);
			pAutoCode = text(rows[7]);
			
			Element parent = userTree.elementByID(pUserID);
			if(parent != null) {
				parent.addElement("Node").addAttribute("ID", userID)
					.addAttribute("pUserID", pUserID)
					.addAttribute("userName", userName)
					.addAttribute("fullName", fullName)
					.addAttribute("userDescription", userDescription)
					.addAttribute("canLogin", canLogin)
					.addAttribute("pAutoCode", pAutoCode);
			}
		}
		
		return userTree.asXML();
	}
	
	/**
	 * Walks the tree in document order, appending one SUser insert per node to sql. Each node's
	 * own autoCode attribute is overwritten once per child so that child can read its full code
	 * from its parent. For example, the root's second child is stored with autoCode "000001" and
	 * pAutoCode "000", and that child's first child gets "000001000" and "000001".
	 */
	private void appendUserInserts(Element node) {
		List<Element> list = node.elements();

		
		try {
			// The element with no parent is the tree root. Its counters are reset here so each
			// save starts from childIndex 0 and level 0.
			if(node.getParent() == null) {	//头结点时
				childIndex = 0;
				levelNum = 0;
				autoCode = "000";
				node.addAttribute("autoCode", autoCode);
				String rootID = node.attributeValue("ID");
				String userName = node.attributeValue("userName");
				String fullName = node.attributeValue("fullName");
				String userDescription = node.attributeValue("userDescription");
				// A psw attribute wins even when it is empty. Otherwise the stored password is
				// reused, and sqlText writes SQL NULL when neither exists.
				String psw = node.attribute("psw") != null ? node.attributeValue("psw") : storedPsw.get(rootID);
				String canLogin = node.attributeValue("canLogin");
				sql += "insert into SUser (UserID,userName,autoCode,fullName,userDescription,psw,canLogin,childIndex,levelNum) values ('" + escapeSql(rootID) + "','" + escapeSql(userName) + "','" + autoCode + "','" + escapeSql(fullName) + "','" + escapeSql(userDescription) + "'," + sqlText(psw) + ",'" + escapeSql(canLogin) + "','" + childIndex + "','" + levelNum + "');  ";
				
				System.err.println("root" + rootID);
			}
			else {
				childIndex++;
				//获得pAutoCode父节点的autoCode
				String pAutoCode = node.getParent().attributeValue("autoCode");
				String userID = node.attributeValue("ID");
				System.err.println(userID);
				String pUserID = node.getParent().attributeValue("ID");
				String userName = node.attributeValue("userName");
				System.err.println(userName);
				String fullName = node.attributeValue("fullName");
				String userDescription = node.attributeValue("userDescription");
				String psw = node.attribute("psw") != null ? node.attributeValue("psw") : storedPsw.get(userID);
				String canLogin = node.attributeValue("canLogin");
				sql += "insert into SUser (userID,pUserID,userName,pAutoCode,autoCode,fullName,userDescription,psw,canLogin,childIndex,levelNum) values ('"
					+ escapeSql(userID) + "','" + escapeSql(pUserID) + "','" + escapeSql(userName) + "','" + escapeSql(pAutoCode.substring(0, pAutoCode.length()-3)) + "','" + escapeSql(pAutoCode)
					+ "','" + escapeSql(fullName) + "','" + escapeSql(userDescription) + "'," + sqlText(psw) + ",'" + escapeSql(canLogin) + "','" + childIndex + "','" + levelNum + "');  ";
				
			}
		} catch(Exception e) {
			// A failure while building one node's insert only drops that row. list was read before
			// the try, so the node's children are still visited.
			e.printStackTrace();
		}

		if(list.size() != 0) {
			for(int i = 0; i < list.size(); i++) {
				// padIndex gives "000" for the first child and "001" for the second, so codes grow
				// by three characters per level.
				autoCode = padIndex(i);
				if(node.getParent() != null) {
					node.addAttribute("autoCode", node.getParent().attributeValue("autoCode") + autoCode);
				}
				else {
					node.addAttribute("autoCode", "000" + autoCode);
				}
				Element nd = list.get(i);
				String path = nd.getPath();
				// For the path "/Node/Node/Node" the split yields "", Node, Node, Node, so 4 - 2 =
				// 2. Root children therefore get level 1 and grandchildren level 2.
				levelNum = path.split("/").length - 2;
				appendUserInserts(nd);
			}
		}
	}
	
	/**
	 * 转义SQL字符串常量中的单引号
	 * @param value
	 * @return
	 */
	private String escapeSql(String value) {
		// Doubling quotes keeps a value inside its literal, so it's becomes 'it''s'. null passes
		// through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * SQL字符串常量，空值为null
	 * @param value
	 * @return
	 */
	private String sqlText(String value) {
		// Used for passwords so that a missing value is written as SQL NULL rather than as quoted
		// text.
		return value == null ? "null" : "'" + escapeSql(value) + "'";
	}
	
	/**
	 * 列值为空时取空串
	 * @param value
	 * @return
	 */
	private String text(Object value) {
		return value == null ? "" : value.toString();
	}
	
	/**
	 * 将整型编号在最前面补零补齐
	 * @param n
	 * @return
	 */
	private String padIndex(int n) {
		// 7 gives "007", 42 gives "042" and 123 gives "123". From 1000 up the digits are returned
		// unpadded, so a code segment stays three characters only below 1000 siblings.
		String str = "";
		if(n < 10) {
			str = "00" + String .valueOf(n);
		}
		else if(n >= 10 && n < 100) {
			str = "0" + String .valueOf(n);
		}
		else if(n >= 100 && n < 1000) {
			str = String .valueOf(n);
		}
		else {
			str = String .valueOf(n);
		}
		return str;
	}

	/**
	 * 得到根结点
	 * @return
	 */
	private List queryRootUser() {
		// This column order fixes the indexes read by saveToDB and buildUserTreeXML: psw is index
		// 4 and pAutoCode index 6. The result is null if the query fails.
		String hql3 = "select userID,userName,fullName,userDescription,psw,canLogin,pAutoCode from SUser where userID like '%null%' ";
		
		Session s3 = null;
		List<Object[]> rsList3 = null;
		try {
			s3 = HibernateUtil.currentSession();
			//开启事务
			s3.getTransaction().begin();
			SQLQuery sq3 = s3.createSQLQuery(hql3); //创建查询语句
			//定义列映射(Object[])
			sq3.addScalar("userID", Hibernate.STRING);
			sq3.addScalar("userName", Hibernate.STRING);
			sq3.addScalar("fullName", Hibernate.STRING);
			sq3.addScalar("userDescription", Hibernate.STRING);
			sq3.addScalar("psw", Hibernate.STRING);
			sq3.addScalar("canLogin", Hibernate.STRING);
			sq3.addScalar("pAutoCode", Hibernate.STRING);
			rsList3 = sq3.list(); //获取结果集
			//事务提交
			s3.getTransaction().commit();
		} catch (Exception e) {
			//回滚事务
			try {
				s3.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得root节点失败！");
		}
		return rsList3;
	}
	
	/**
	 * 从服务器查询子节点
	 * @param parentID
	 * @return
	 */
	private List queryChildUsers(String parentID) {
		// Returns the direct children of parentID ordered by userCode, in seven columns without
		// pAutoCode. Returns null on failure.
		String hql2 = "select userID,pUserID,userName,fullName,userDescription,psw,canLogin  "
				+ "from SUser where pUserID = '" + parentID + "'  order by userCode ";
		
		Session s2 = null;
		List<Object[]> rsList2 = null;
		try {
			s2 = HibernateUtil.currentSession();
			//开启事务
			s2.getTransaction().begin();
			SQLQuery sq2 = s2.createSQLQuery(hql2); //创建查询语句
			//定义列映射(Object[])
			sq2.addScalar("userID", Hibernate.STRING);
			sq2.addScalar("pUserID", Hibernate.STRING);
			sq2.addScalar("userName", Hibernate.STRING);
			sq2.addScalar("fullName", Hibernate.STRING);
			sq2.addScalar("userDescription", Hibernate.STRING);
			sq2.addScalar("psw", Hibernate.STRING);
			sq2.addScalar("canLogin", Hibernate.STRING);
			rsList2 = sq2.list(); //获取结果集
			//事务提交
			s2.getTransaction().commit();
		} catch (Exception e) {
			//回滚事务
			try {
				s2.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得子节点失败！");
		}
		return rsList2;
	}
	
	private List queryAllUsers() {
		// Returns every user except the one whose ID equals "null", with pUserID at index 1, psw
		// at index 5 and pAutoCode at index 7. Returns null on failure.
		String hql = "select userID,pUserID,userName,fullName,userDescription,psw,canLogin,pAutoCode "
				+ " from SUser where userID <> 'null'  order by userCode ";
		
		Session session = null;
		List<Object[]> rsList = null;
		try {
			session = HibernateUtil.currentSession();
			//开启事务
			session.getTransaction().begin();
			SQLQuery sq = session.createSQLQuery(hql); //创建查询语句
			//定义列映射(Object[])
			sq.addScalar("userID", Hibernate.STRING);
			sq.addScalar("pUserID", Hibernate.STRING);
			sq.addScalar("userName", Hibernate.STRING);
			sq.addScalar("fullName", Hibernate.STRING);
			sq.addScalar("userDescription", Hibernate.STRING);
			sq.addScalar("psw", Hibernate.STRING);
			sq.addScalar("canLogin", Hibernate.STRING);
			sq.addScalar("pAutoCode", Hibernate.STRING);
			rsList = sq.list(); //获取结果集
			//事务提交
			session.getTransaction().commit();
		} catch (Exception e) {
			//回滚事务
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得所有人员节点失败！");
		}
		return rsList;
	}
	
	/**
	 * 得到用户的子节点个数
	 * @param userID
	 * @return
	 */
	private int countChildUsers(String userID) {
		// Counts rows whose pUserID equals the given ID, and returns 0 when the query fails.
		String hql = "select count(*) as childrenNum from SUser where pUserID = '"
				+ userID + "' ";
		
		Session s = null;
		int count = 0;
		try {
			s = HibernateUtil.currentSession();
			//开启事务
			s.getTransaction().begin();			
			SQLQuery sq = s.createSQLQuery(hql); //创建查询语句
			//定义列映射(Object[])
			sq.addScalar("childrenNum", Hibernate.INTEGER);
			
			count = Integer.valueOf(sq.uniqueResult().toString()); //获取结果集			
						
			//事务提交
			s.getTransaction().commit();
		} catch (Exception e) {
			//回滚事务
			try {
				s.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得节点孩子个数失败！");
		}
		return count;
	}
	
	/**
	 * 得到菜单项子节点个数
	 */
	private int countChildModules(String moduleID) {
		// Same count for SModule rows under the given pModuleID, also 0 on failure.
		String hql = "select count(*) as childrenNum from SModule where pModuleID = '"
				+ moduleID + "' ";
		
		Session s = null;
		int count = 0;
		try {
			s = HibernateUtil.currentSession();
			//开启事务
			s.getTransaction().begin();			
			SQLQuery sq = s.createSQLQuery(hql); //创建查询语句
			//定义列映射(Object[])
			sq.addScalar("childrenNum", Hibernate.INTEGER);
						
			count = Integer.valueOf(sq.uniqueResult().toString()); //获取结果集			
						
			//事务提交
			s.getTransaction().commit();
		} catch (Exception e) {
			//回滚事务
			try {
				s.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得授权菜单项节点孩子个数失败！");
		}
		return count;
	}
	
	/**
	 * 在数据库中执行SQL语句
	 * @param hql
	 */
	private String executeSql(String hql) {
		// Returns "1" once the batch commits. Otherwise it rolls back and returns the message of
		// the exception's cause.
		String rtnInfo = "";
		Session s = null;
				
		try {
			s = HibernateUtil.currentSession();
			
			//注意：Oracle需要将SQL语句写在begin end;中，用BEGIN…END语句多个SQL语句用分号分隔.  
			if(HibernateUtil.dialect.contains("Oracle")) {
				hql = "begin " + hql + " end;";
			}
			
			//开启事务
			s.getTransaction().begin();
			
			// The whole batch goes through a single executeUpdate, so the delete and all inserts
			// commit or roll back together.
			SQLQuery sq = s.createSQLQuery(hql);			
			sq.executeUpdate();
			
			//事务提交
			s.getTransaction().commit();
			rtnInfo = "1";
		} catch (Exception e) {
			//回滚事务
			try {
				s.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("添加节点失败！");
			rtnInfo = e.getCause().getMessage();
		}		
		
		return rtnInfo;
	}
	
	/**
	 * 授权菜单树插入数据
	 * @param node
	 */
	private void appendPermissionInserts(Element node, String userID) {
		// Each node gets a new random key on every save, so permission IDs are not carried over
		// between saves.
		String permissionID = UUID.randomUUID().toString();
		//获得本元素下的所有子元素
		List<Element> list = node.elements();
		
		try {
			String ID = node.attributeValue("ID");
			String label = node.attributeValue("label");
			String modName = node.attributeValue("modName");
			String menuStatus = node.attributeValue("menuStatus");
			String flag = node.attributeValue("flag");
			String remark = node.attributeValue("remark");
			String isAuth = "";
			// isAuth is "1" only for state "checked", and any other value gives "0". A node
			// without a state attribute throws here, so its row is skipped while its children are
			// still processed.
			if(node.attributeValue("state").equals("checked")) {
				isAuth = "1";
			}
			else {
				isAuth = "0";
			}
			
			sql += "insert into SModUserPermission (permissionID,moduleID,userID,isAuth) values ('"
				+ permissionID + "','" + escapeSql(ID) + "','" + escapeSql(userID) + "','" + isAuth + "');  ";

		} catch(Exception e) {
			e.printStackTrace();
		}

		if(list.size() != 0) {
			for(Iterator<Element> it = list.iterator(); it.hasNext();) {
				Element nd = it.next();
				appendPermissionInserts(nd, userID);
			}
		}
	}
	
	/**
	 * 构建完整的授权类型的菜单树
	 * @return
	 */
	private String buildAuthTreeXML(String rootID, String userID) {
		String moduleID = rootID;
		String pModuleID = null;

		String label = null;
		String modName = null;
		String menuStatus = null;
		String flag = null;
		String remark = null;	
		String isAuth = null;
		Object leaf = null;
		Object iconCls = null;
		Object state = null;
		String checked = "unchecked";

		// As in buildUserTreeXML, the last root row fills the root. isAuth comes from the
		// permission subquery, and a missing row counts as not granted.
		if(rootID == "null") {	//头结点时
			List<Object[]> list1 = queryRootModules(userID);
			Object[] rows1 = null;
			for(Iterator<Object[]> it1 = list1.iterator(); it1.hasNext();) {
				rows1 = it1.next();
				moduleID = rows1[0].toString();
				label = text(rows1[1]);
				modName = text(rows1[2]);
				menuStatus = text(rows1[3]);			
				flag = text(rows1[4]);	
				remark = text(rows1[5]);
				if(rows1[6] == null) {
					isAuth = "0";
				}
				else {
					isAuth = rows1[6].toString();
				}
				
				if(isAuth.equals("1")) {
					checked = "checked";
				}
				else {
					checked = "unchecked";
				}
			}
			
			Element root = authTree.addElement("Node");
			root.addAttribute("ID", moduleID);
			root.addAttribute("pModuleID", pModuleID);
			root.addAttribute("label", label);
			root.addAttribute("modName", modName);
			root.addAttribute("menuStatus", menuStatus);
			root.addAttribute("flag", flag);
			root.addAttribute("remark", remark);
			root.addAttribute("state", checked);
			
			authTree.setRootElement(root);
		}

		// Returns all non-root modules ordered by childIndex, and each is hung under the element
		// whose ID equals its pModuleID. A module whose parent has not appeared yet is left out.
		List<Object[]> list = queryChildModules(moduleID, userID);
		Object[] rows = null;
		for(Iterator<Object[]> it = list.iterator(); it.hasNext();) {
			rows = it.next();
			moduleID = rows[0].toString();
			pModuleID = text(rows[1]);
			label = text(rows[2]);
			modName = text(rows[3]);
			menuStatus = text(rows[4]);
			flag = text(rows[5]);
			remark = text(rows[6]);
			if(rows[7] == null) {
				isAuth = "0";
			}
			else {
				isAuth = rows[7].toString();
			}
			if(isAuth.equals("1")) {
				checked = "checked";
			}
			else {
				checked = "unchecked";
			}
			
			Element parent = authTree.elementByID(pModuleID);
			if(parent != null) {
				parent.addElement("Node").addAttribute("ID", moduleID)
					.addAttribute("pModuleID", pModuleID)
					.addAttribute("label", label)
					.addAttribute("modName", modName)
					.addAttribute("menuStatus", menuStatus)
					.addAttribute("flag", flag)
					.addAttribute("remark", remark)
					.addAttribute("state", checked);
			}
		}
		
		return authTree.asXML();
	}
	
	/**
	 * 得到授权类型的根结点
	 * @return
	 */
	private List queryRootModules(String userID) {	
		// The scalar subquery gives this user's isAuth per module, or null when no permission row
		// exists. It needs at most one row per module and user, which the delete-then-insert in
		// InsertSModUserPermission keeps for the rows it writes.
		String hql3 = "select a.moduleID,a.moduleLable,a.moduleName,a.menuStatus,a.flag,a.remark, "
			+ "(select isAuth  from  SModUserPermission where moduleID = a.moduleID and userID like :userID) as isAuth " 
			+ "  from SModule a  where a.moduleID like '%null%' ";
		
		Session s3 = null;
		List<Object[]> rsList3 = null;
		try {
			s3 = HibernateUtil.currentSession();
			//开启事务
			s3.getTransaction().begin();
			SQLQuery sq3 = s3.createSQLQuery(hql3); //创建查询语句
			sq3.setString("userID", userID);
			//定义列映射(Object[])
			sq3.addScalar("moduleID", Hibernate.STRING);
			sq3.addScalar("moduleLable", Hibernate.STRING);
			sq3.addScalar("moduleName", Hibernate.STRING);
			sq3.addScalar("menuStatus", Hibernate.STRING);
			sq3.addScalar("flag", Hibernate.STRING);
			sq3.addScalar("remark", Hibernate.STRING);
			sq3.addScalar("isAuth", Hibernate.STRING);
			rsList3 = sq3.list(); //获取结果集
			//事务提交
			s3.getTransaction().commit();
		} catch (Exception e) {
			//回滚事务
			try {
				s3.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得授权root菜单项失败！");
		}
		return rsList3;
	}
	
	/**
	 * 得到授权类型的菜单项子节点
	 * @param parentID
	 * @return
	 */
	private List queryChildModules(String parentID, String userID) {	
		// These column positions fix the indexes read in buildAuthTreeXML: pModuleID at 1 and
		// isAuth at 7. Returns null on failure.
		String hql2 = "select a.moduleID,a.pModuleID,a.moduleLable,a.moduleName,a.menuStatus,a.flag,a.remark,  "
				+ "(select isAuth  from  SModUserPermission where moduleID = a.moduleID and userID like :userID) as isAuth "
				+ "  from SModule a  where a.ModuleID <> 'null' order by a.childIndex ";

		Session s2 = null;
		List<Object[]> rsList2 = null;
		try {
			s2 = HibernateUtil.currentSession();
			//开启事务
			s2.getTransaction().begin();
			SQLQuery sq2 = s2.createSQLQuery(hql2); //创建查询语句
			sq2.setString("userID", userID);
			//定义列映射(Object[])
			sq2.addScalar("moduleID", Hibernate.STRING);
			sq2.addScalar("pModuleID", Hibernate.STRING);
			sq2.addScalar("moduleLable", Hibernate.STRING);
			sq2.addScalar("moduleName", Hibernate.STRING);
			sq2.addScalar("menuStatus", Hibernate.STRING);			
			sq2.addScalar("flag", Hibernate.STRING);
			sq2.addScalar("remark", Hibernate.STRING);			
			sq2.addScalar("isAuth", Hibernate.STRING);
			rsList2 = sq2.list(); //获取结果集
			//事务提交
			s2.getTransaction().commit();
		} catch (Exception e) {
			//回滚事务
			try {
				s2.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得授权子菜单项失败！");
		}
		return rsList2;
	}
	
	/**
	 * 执行主程序入口
	 * @param args
	 */
	public static void main(String[] args) {
	}

}
