/*
 * Builds an XML tree of SUser rows rooted at one user code and returns it as compressed GBK bytes.
 * A public tree method first loads the root user by exact code and makes it the root "Node" of the
 * instance's dom4j document. It then loads users whose code starts with that code, sorted by code,
 * and nests each one under the element whose ID attribute equals its pUserID. The document is
 * created once per instance and filled by the first tree call, so each tree needs a new SUserUtil.
 * The query helpers run native SQL in a begin/commit pair on Hibernate's current session and
 * return null on failure.
 */
package com.cybebex.core;

import com.cybebex.db.HibernateUtil;
import com.cybebex.util.FileOper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;

public class SUserUtil {
	
	/**
	 * Charset used to turn the XML string into bytes before compression, so whoever reads the
	 * result must decode with the same charset.
	 */
	public static final String CHARSET = "GBK";
	/**
	 * Holds the one tree this instance builds; the tree methods add their root element to it, and
	 * elementByID searches it to find each row's parent node.
	 */
	private Document doc = null;
	
	/**
	 * Creates the empty document that the first tree call fills.
	 */
	public SUserUtil(){
		doc = DocumentHelper.createDocument();
	}
	
	/**
	 * 取得对应机构以及对应机构的下级机构，去除叶子节点的数据。
	 * @param rootCode
	 * @return
	 */
	public byte[] getTreeFromDBNoLeaf(String rootCode){
		// code starts as the requested root code and is replaced by the trimmed code read from the
		// database, which then drives the child query.
		String code = rootCode;
		String userID = null;
		String pUserID = null;
		String pUserName = null;
		String userName = null;
		String canLogin = null;
		String psw = null;
		String remark = null;
		String stfID = null;
		String stfName = null;
		List<Map> listParentUsers = null;
		List<Map> listChildUsers = null;
		
		// One row is expected per code; with several rows the loop keeps the last row's values,
		// and with none every field stays null and code keeps rootCode.
		listParentUsers = queryUserByCode(code);
		for(Map parent : listParentUsers){
			// String.valueOf turns a missing map value into the text "null", so an absent column
			// shows up as the attribute value "null".
			userID = String.valueOf(parent.get("userID"));
			pUserID = String.valueOf(parent.get("pUserID"));
			pUserName = String.valueOf(parent.get("pUserName"));
			// Trimmed because this code becomes the LIKE prefix in the child query, where trailing
			// blanks would become part of the prefix.
			code = String.valueOf(parent.get("userCode")).trim();
			userName = String.valueOf(parent.get("userName"));
			canLogin = String.valueOf(parent.get("canLogin"));
			psw = String.valueOf(parent.get("psw"));
			remark = String.valueOf(parent.get("remark"));
			stfID = String.valueOf(parent.get("empID"));
			stfName = String.valueOf(parent.get("empName"));
		}
		
		System.err.println(code);
		// The ID attribute is what dom4j's elementByID looks up, so it must carry userID for child
		// rows to find this node.
		Element root = doc.addElement("Node");
		root.addAttribute("ID", userID).
			addAttribute("pUserID", pUserID).
			addAttribute("pUserName",pUserName).
			addAttribute("userCode", code).
			addAttribute("userName", userName).
			addAttribute("canLogin",canLogin).
			addAttribute("remark",remark).
			addAttribute("empID",stfID).
			addAttribute("empName",stfName);
		doc.setRootElement(root);
		
		// Only users that some row names as its parent come back here, so users with no children
		// of their own never get a node.
		listChildUsers = queryChildUsersWithParents(code);
		for(Map mp : listChildUsers){
			userID = String.valueOf(mp.get("userID"));
			pUserID = String.valueOf(mp.get("pUserID"));
			code = String.valueOf(mp.get("userCode"));
			userName = String.valueOf(mp.get("userName"));
			pUserName = String.valueOf(mp.get("pUserName"));
			canLogin = String.valueOf(mp.get("canLogin"));
			psw = String.valueOf(mp.get("psw"));
			remark = String.valueOf(mp.get("remark"));
			stfID = String.valueOf(mp.get("empID"));
			stfName = String.valueOf(mp.get("empName"));
			// Rows arrive sorted by userCode, so when codes extend their parent's code a parent
			// row is attached before its children. A row whose pUserID names no element in the
			// document yet is dropped.
			Element element = doc.elementByID(pUserID);
			Element userNode = null;
			if(element!=null){
				userNode = element.addElement("Node");
				userNode.addAttribute("ID", userID).
				addAttribute("pUserID", pUserID).
				addAttribute("userCode", code).
				addAttribute("userName", userName).
				addAttribute("pUserName",pUserName).
				addAttribute("canLogin",canLogin).
				addAttribute("remark",remark).
				addAttribute("empID",stfID).
				addAttribute("empName",stfName);
			}
		}
		// asXML serialises the whole document, root included, as one string.
		String s = doc.asXML();
		byte[] bs = null;
		try {
			// Any exception from encoding or compression is printed and bs stays null, so callers
			// get null rather than an exception.
			byte[] bytes = s.getBytes(CHARSET);
			System.out.println("压缩前：" + bytes.length);
			// The prints on either side give the byte count before and after compression.
			bs = FileOper.compressBytes(bytes);
			System.out.println("压缩后：" + bs.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bs;
	}
	
	/**
	 * 取得对应机构以及对应机构的下级机构，以树状形式存放XML文档并压缩。
	 * @param rootCode
	 * @return
	 */
	public byte[] getTreeFromDB(String rootCode){
		String code = rootCode;
		String userID = null;
		String pUserID = null;
		String pUserName = null;
		String userName = null;
		String canLogin = null;
		String psw = null;
		String whiteBill = null;
		String remark = null;
		String stfID = null;
		String stfName = null;
		List<Map> listParentUsers = null;
		List<Map> listChildUsers = null;
		
		listParentUsers = queryUserByCode(code);
		for(Map parent : listParentUsers){
			userID = String.valueOf(parent.get("userID"));
			pUserID = String.valueOf(parent.get("pUserID"));
			pUserName = String.valueOf(parent.get("pUserName"));
			// As in the no-leaf variant, the trimmed code is the prefix for the child query.
			code = String.valueOf(parent.get("userCode")).trim();
			userName = String.valueOf(parent.get("userName"));
			canLogin = String.valueOf(parent.get("canLogin"));
			psw = String.valueOf(parent.get("psw"));
			// whiteBill is selected by queryUserByCode and queryChildUsers but not by
			// queryChildUsersWithParents, so only this variant emits it.
			whiteBill = String.valueOf(parent.get("whiteBill"));
			remark = String.valueOf(parent.get("remark"));
			stfID = String.valueOf(parent.get("empID"));
			stfName = String.valueOf(parent.get("empName"));
		}
		
		Element root = doc.addElement("Node");
		root.addAttribute("ID", userID).
			addAttribute("pUserID", pUserID).
			addAttribute("pUserName",pUserName).
			addAttribute("userCode", code).
			addAttribute("userName", userName).
			addAttribute("canLogin",canLogin).
			addAttribute("whiteBill",whiteBill).
			addAttribute("remark",remark).
			addAttribute("empID",stfID).
			addAttribute("empName",stfName);
		doc.setRootElement(root);
		
		// Returns every user under the code prefix, including users with no children, ordered by
		// code.
		listChildUsers = queryChildUsers(code);
		for(Map mp : listChildUsers){
			userID = String.valueOf(mp.get("userID"));
			pUserID = String.valueOf(mp.get("pUserID"));
			code = String.valueOf(mp.get("userCode"));
			userName = String.valueOf(mp.get("userName"));
			pUserName = String.valueOf(mp.get("pUserName"));
			canLogin = String.valueOf(mp.get("canLogin"));
			psw = String.valueOf(mp.get("psw"));
			whiteBill = String.valueOf(mp.get("whiteBill"));
			remark = String.valueOf(mp.get("remark"));
			stfID = String.valueOf(mp.get("empID"));
			stfName = String.valueOf(mp.get("empName"));
			// Same attach rule: a row is nested only when an element whose ID equals its pUserID
			// already exists.
			Element element = doc.elementByID(pUserID);
			Element userNode = null;
			if(element!=null){
				userNode = element.addElement("Node");
				userNode.addAttribute("ID", userID).
				addAttribute("userCode", code).
				addAttribute("userName", userName).
				addAttribute("pUserID", pUserID).
				addAttribute("pUserName",pUserName).
				addAttribute("canLogin",canLogin).
				addAttribute("whiteBill",whiteBill).
				addAttribute("remark",remark).
				addAttribute("empID",stfID).
				addAttribute("empName",stfName);
			}
		}
		String s = doc.asXML();
		byte[] bs = null;
		try {
			byte[] bytes = s.getBytes(CHARSET);
			System.out.println("压缩前：" + bytes.length);
			bs = FileOper.compressBytes(bytes);
			System.out.println("压缩后：" + bs.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bs;
	}
	
	/**
	 * 根据用户编码获得一个用户的详细信息。
	 * @param userCode--用户编码
	 * @return 
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private List queryUserByCode(String userCode){
		//首先在java中先构建sql语句
		String sql = "select a.userID,a.userCode,a.pUserID,"
				+ "(select userName from SUser where userID = a.pUserID) as pUserName,"
				+ "a.userName,a.canLogin,a.psw,a.whiteBill,a.remark,a.empID,"
				+ "(select stfName from Doc_Staff where stfID = a.empID) as empName "
				+ "from SUser a where a.userCode = ? ";
		//使用session操作对应的数据表
		org.hibernate.Session session = null;
		//最后返回sql语句执行的结果，其中必须是list类型。
		List list = null;
		//利用try..catch捕获异常，日志中会记录异常信息
		try {
			// The query runs on the session HibernateUtil hands out, inside its own begin/commit
			// pair.
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery q = session.createSQLQuery(sql);
			// The code is bound as a parameter and compared with equals, so it must match the
			// stored code exactly.
			q.setString(0, userCode);
			// Each addScalar reads a column alias as a String; these aliases become the map keys
			// the tree methods read, so a renamed alias must be renamed there too.
			q.addScalar("userID",Hibernate.STRING);
			q.addScalar("pUserID",Hibernate.STRING);
			q.addScalar("pUserName",Hibernate.STRING);
			q.addScalar("userCode", Hibernate.STRING);
			q.addScalar("userName",Hibernate.STRING);
			q.addScalar("canLogin",Hibernate.STRING);
			q.addScalar("psw", Hibernate.STRING);
			q.addScalar("whiteBill",Hibernate.STRING);
			q.addScalar("remark",Hibernate.STRING);
			q.addScalar("empID",Hibernate.STRING);
			q.addScalar("empName",Hibernate.STRING);
			
			// ALIAS_TO_ENTITY_MAP turns each result row into a Map from alias to value instead of
			// an Object array.
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = q.list();
			session.getTransaction().commit();
		}catch (Exception e) {
			try{
				session.getTransaction().rollback();
			}catch (Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getMessage());
			System.out.println("取得指定root节点失败！");
		}
		return list;
	}
	
	/**
	 * 取得指定编码下的所有下级用户（不含自身），按用户编码排序。
	 * @param parentCode--父类编码
	 * @return 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	private List queryChildUsers(String parentCode){
		// The two subselects fill pUserName from the parent's row and empName from Doc_Staff by
		// empID; each is null when no matching row exists.
		String sql = 
			"select a.userID,a.pUserID,a.userCode,a.userName, " +
			"canLogin,psw,a.whiteBill,remark, (select userName from " +
			"SUser where userID = a.pUserID) as pUserName," +
			"empID,(select stfName from Doc_Staff where stfID = a.empID) as empName " +
			" from SUser a where a.userCode like  " +
			 "?  " +
			 "and a.userCode != ? " +
			 "order by a.userCode ";
		org.hibernate.Session session = null;
		List list = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery q = session.createSQLQuery(sql);
			// Prefix match: for parentCode "01" the pattern is "01%", which matches "0101" and
			// "010203", while the second parameter excludes "01" itself.
			q.setString(0, parentCode + "%");
			q.setString(1, parentCode);
			
			q.addScalar("userID",Hibernate.STRING);
			q.addScalar("pUserID",Hibernate.STRING);
			q.addScalar("userCode", Hibernate.STRING);
			q.addScalar("userName",Hibernate.STRING);
			q.addScalar("pUserName",Hibernate.STRING);
			q.addScalar("canLogin",Hibernate.STRING);
			q.addScalar("psw", Hibernate.STRING);
			q.addScalar("whiteBill",Hibernate.STRING);
			q.addScalar("remark",Hibernate.STRING);
			q.addScalar("empID",Hibernate.STRING);
			q.addScalar("empName",Hibernate.STRING);
			
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = q.list();
			// Committed only after list() has read all rows; a failure before this point goes to
			// the rollback below.
			session.getTransaction().commit();
		}catch (Exception e) {
			try{
				session.getTransaction().rollback();
			}catch (Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getMessage());
			System.out.println("取得所有机构节点失败！");
		}
		return list;
	}
	
	/**
	 * 取得某一组织机构下所有非叶子节点的下级机构数据（不含自身）。
	 * @param parentCode--父类编码
	 * @return 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	private List queryChildUsersWithParents(String parentCode){
		// Like queryChildUsers but without whiteBill, and "userID in (select pUserID from SUser)"
		// keeps only users that some row names as its parent.
		String sql = 
			"select a.userID,a.pUserID,a.userCode,a.userName," +
			"canLogin,psw,remark, " +
			" (select userName from " +
			"SUser where userID = a.pUserID) as pUserName," +
			"empID," +
			"(select stfName from Doc_Staff where stfID = a.empID)" +
			" as empName " +
			" from SUser a where a.userCode like  " +
			 "?  " +
			 "and a.userCode != ?  " +
			 "and a.userID in (select pUserID from SUser ) " +
			 " order by a.userCode ";
		org.hibernate.Session session = null;
		List list = null;
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();
			SQLQuery q = session.createSQLQuery(sql);
			// Same binding as queryChildUsers: a prefix pattern with a trailing "%" plus an
			// exclusion of the prefix code itself.
			q.setString(0, parentCode + "%");
			q.setString(1, parentCode);
			
			q.addScalar("userID",Hibernate.STRING);
			q.addScalar("pUserID",Hibernate.STRING);
			q.addScalar("userCode", Hibernate.STRING);
			q.addScalar("userName",Hibernate.STRING);
			q.addScalar("pUserName",Hibernate.STRING);
			q.addScalar("canLogin",Hibernate.STRING);
			q.addScalar("psw", Hibernate.STRING);
			q.addScalar("remark",Hibernate.STRING);
			q.addScalar("empID",Hibernate.STRING);
			q.addScalar("empName",Hibernate.STRING);
			
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list = q.list();
			session.getTransaction().commit();
		}catch (Exception e) {
			try{
				session.getTransaction().rollback();
			}catch (Exception e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getMessage());
			System.out.println("取得所有机构节点失败！");
		}
		return list;
	}
	
	/**
	 * Runs the query for users that are a parent of another row under one fixed code and discards
	 * the result.
	 */
	public static void main(String[] args) {
		SUserUtil su = new SUserUtil();
		su.queryChildUsersWithParents("CEE39BC2-8DF1-8711-34CE-BBC0A814E424");
	}
}
