/*
 * Converts a tree between XML text and rows of one database table, each row holding ID, pID, code,
 * name, nodeFlag and remark. Saving parses the XML, walks its elements depth-first, builds one
 * delete-plus-inserts string in the sql field, and runs it as a single native statement through
 * the current Hibernate session. Loading first reads the root row, then child rows, and hangs each
 * child under the element whose ID equals its pID in the shared tree document. The tree, sql and
 * level fields carry state between calls and are reset at the start of each operation.
 */
package com.cybebex.core;

import com.cybebex.db.HibernateUtil;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 该类用于树xml字符串与db交互
 * 
 */
public class XMLTreeDAO {

/**
 * Holds the statement text for saveTreeToDB: reset to the delete statement at the start of each
 * save, then appended to by buildInsertSql.
 */
private String sql = "";

	/**
	 * Value written into the code column by buildInsertSql. It is set to 0 at the root and
	 * incremented once per non-root element in visiting order, and never decremented. For a root
	 * with children A (which has child A1) and B, that gives root 0, A 1, A1 2, B 3.
	 */
	private int level = 0;

	private String text = "";

	/**
	 * Shared document that the three getTree methods clear and rebuild; buildTree and loadLazyTree
	 * add elements to it.
	 */
	private Document tree=DocumentHelper.createDocument();

	/**
	 * 保存树xml字符串到db
	 * 
	 * @param xml
	 * @param table
	 * @return
	 */
	public String saveTreeToDB(String xml, String table) {

		try {
			// 解析树xml字符串（不解析外部实体）
			SAXReader reader = new SAXReader();
			// Every external entity lookup gets an empty input, so DOCTYPE references are not
			// fetched while parsing.
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document document = reader.read(new StringReader(xml));
			System.out.println(document.asXML());
			// The document root becomes the first insert, with no pID; buildInsertSql then
			// recurses through its descendants.
			Element root = document.getRootElement();
			// 先删除已有树
			sql = "delete from " + table + ";  ";
			// 生成insert语句
			this.buildInsertSql(root, table);
			// The delete and all inserts run as one statement in one transaction, so a failure
			// rolls back the delete as well. The caller gets "1" or the error text.
			return executeSql(sql);

		} catch (DocumentException e) {
			e.printStackTrace();
			// On a parse error nothing is sent to the database and the parser's message is
			// returned.
			return e.getMessage();
		}

	}
	
	/**
	 * 从数据库获取树结构xml字符串
	 * 
	 * @param table
	 *            数据表名称
	 * @return 树xml字符串
	 */
	public String getTreeXMLFromDB(String table) {
		// Removes the previous root so each call starts from an empty document.
		tree.clearContent();
		// The "null" marker makes buildTree load the root row first. An empty condition adds
		// nothing to the non-root query.
		this.buildTree("null", table,"");
		System.out.println(tree.asXML());
		return tree.asXML();
	}

	/**
	 * sql方式从数据库获取树结构xml字符串
	 * 
	 * @param table
	 *            数据表名称
	 * @param condition
	 *            查询条件
	 * @return 树xml字符串
	 */
	public String getTreeSqlXMLFromDB(String table,String condition) {
		tree.clearContent();
		// The condition is appended verbatim after "where ID <> 'null'", so it must begin with a
		// connector such as "and".
		this.buildTree("null", table,condition);
		System.out.println(tree.asXML());
		return tree.asXML();
	}
	/**
	 * 延迟加载sql方式从数据库获取树结构xml字符串
	 * 
	 * @param table
	 *            数据表名称
	 * @param condition
	 *            查询条件
	 * @return 树xml字符串
	 */
	public String getLazeTreeSqlXMLFromDB(String table,String condition) {
		tree.clearContent();
		// Loads the root plus only its direct children. Those children carry isBranch so deeper
		// levels can be requested later.
		this.loadLazyTree("null", table,condition);
		System.out.println(tree.asXML());
		return tree.asXML();
	}
	/**
	 * 根据数据表动态生成tree xml（用于延迟加载）
	 * 
	 * @param parentID
	 * @param table
	 */
	private String loadLazyTree(String parentID,String table,String condition) {
		// xml属性
		String id = "";
		String pID = null;
		String code = null;
		String name = null;
		String nodeFlag = null;
		String state = "unchecked";
		String remark = null;
		
		Map<String, String> childdata = null;
		
		List<Map<String, String>> datas = null;
		Map<String, String> data = null;
		//1. 加载根节点
		if (parentID == "null" ) {
			// 1.A 查询数据库获取根节点信息
			String str = "";
			datas = this.getTreeRootItem(table);
			if (datas == null) return tree.asXML(); // 查询失败,不加根节点
			// If several rows match, the loop keeps the last row's values; parentID then holds the
			// root's ID for the child query below.
			for (Map map : datas) {
				parentID = String.valueOf(map.get("ID"));
				code = String.valueOf(map.get("code"));
				name = String.valueOf(map.get("name"));
				nodeFlag = String.valueOf(map.get("nodeFlag"));
				remark = String.valueOf(map.get("remark"));
			}
			System.err.println(parentID);
			// 1.B 根节点xml拼接
			Element root = tree.addElement("Node");
			root.addAttribute("ID", parentID);
			root.addAttribute("pID", pID);
			root.addAttribute("code", code);
			root.addAttribute("name", name);
			root.addAttribute("nodeFlag", nodeFlag);
			root.addAttribute("state", state);
			root.addAttribute("remark", remark);
			root.addAttribute("type", "folder");
			// The root is marked fetch true because its children are loaded in this same call.
			// Children get fetch false and isBranch from the query.
			root.addAttribute("fetch", "true");
			root.addAttribute("isBranch", "true");//是否有子树
			tree.setRootElement(root);
		} 
		// 2. 加载子节点根据父节点ID
		// 2.A 查询数据库获取所有子节点信息(限定父节点)
		datas = this.getTreeChildrenItemsBypID(table, parentID, condition);
		if (datas == null) return tree.asXML(); // 查询失败,只有根节点
		for (Map map : datas) {
			id = String.valueOf(map.get("ID"));
			pID = String.valueOf(map.get("pID"));
			code = String.valueOf(map.get("code"));
			name = String.valueOf(map.get("name"));
			nodeFlag = String.valueOf(map.get("nodeFlag"));
			remark = String.valueOf(map.get("remark"));
			String isBranch=String.valueOf(map.get("isBranch"));

			// 2.B 依次拼接（从根节点到底部），构建树xml字符串
			Element e = tree.elementByID(pID);
			// dom4j's elementByID matches the "ID" attribute. A row whose pID matches no element
			// already in the tree is not added.
			if (e != null) {
				Element node = e.addElement("Node");
				node.addAttribute("ID", id).addAttribute("pID", pID)
						.addAttribute("code", code).addAttribute("name", name)
						.addAttribute("nodeFlag", nodeFlag).addAttribute(
								"state", state).addAttribute("remark", remark).addAttribute("type", "folder").addAttribute("fetch", "false").addAttribute("isBranch", isBranch);
						
			}
		}
		return tree.asXML();
	}
	

	/**
	 * 根据数据表动态生成tree xml
	 * 
	 * @param parentID
	 * @param table
	 */
	private String buildTree(String parentID,String table,String condition) {
		// xml属性
		String id = "";
		String pID = null;
		String code = null;
		String name = null;
		String nodeFlag = null;
		String state = "unchecked";
		String remark = null;
		Map<String, String> childdata = null;
		
		List<Map<String, String>> datas = null;
		Map<String, String> data = null;
		//1. 加载根节点
		if (parentID == "null" ) {
			// 1.A 查询数据库获取根节点信息
			String str = "";
			datas = this.getTreeRootItem(table);
			if (datas == null) return tree.asXML(); // 查询失败,不加根节点
			for (Map map : datas) {
				parentID = String.valueOf(map.get("ID"));
				code = String.valueOf(map.get("code"));
				name = String.valueOf(map.get("name"));
				nodeFlag = String.valueOf(map.get("nodeFlag"));
				remark = String.valueOf(map.get("remark"));
			}
			System.err.println(parentID);
			// 1.B 根节点xml拼接
			Element root = tree.addElement("Node");
			root.addAttribute("ID", parentID);
			root.addAttribute("pID", pID);
			root.addAttribute("code", code);
			root.addAttribute("name", name);
			root.addAttribute("nodeFlag", nodeFlag);
			root.addAttribute("state", state);
			root.addAttribute("remark", remark);
			tree.setRootElement(root);
		} 
		// 2. 加载所有非根节点
		// 2.A 查询数据库获取所有子节点信息(限定具体表)
		datas = this.queryNonRootItems(table,condition);
		if (datas == null) return tree.asXML(); // 查询失败,只有根节点
		for (Map map : datas) {
			id = String.valueOf(map.get("ID"));
			pID = String.valueOf(map.get("pID"));
			code = String.valueOf(map.get("code"));
			name = String.valueOf(map.get("name"));
			nodeFlag = String.valueOf(map.get("nodeFlag"));
			remark = String.valueOf(map.get("remark"));

			// 2.B 依次拼接（从根节点到底部），构建树xml字符串
			Element e = tree.elementByID(pID);
			if (e != null) {
				Element node = e.addElement("Node");
				node.addAttribute("ID", id).addAttribute("pID", pID)
						.addAttribute("code", code).addAttribute("name", name)
						.addAttribute("nodeFlag", nodeFlag).addAttribute(
								"state", state).addAttribute("remark", remark);
			}
		}
		return tree.asXML();
	}

	/**
	 * 取得树的根节点信息，即没有父节点（默认）
	 * @param table
	 * @return root List<Map>
	 */
	public List getTreeRootItem(String table) {
		// The root is taken to be the row whose ID contains the text null. Rows inserted without
		// an ID attribute store the literal 'null'.
		String sql = "select ID,code,name,nodeFlag,remark from " + table
				+ " where ID like '%null%' ";
		List data = null;
		Session s = null;
		try {
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(sql);
			query.addScalar("ID", Hibernate.STRING);
			query.addScalar("code", Hibernate.STRING);
			query.addScalar("name", Hibernate.STRING);
			query.addScalar("nodeFlag", Hibernate.STRING);
			query.addScalar("remark", Hibernate.STRING);
			// ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the scalar aliases, which is
			// what the builders read with map.get("ID") and similar calls.
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			data = query.list();
			s.getTransaction().commit();
			return data;
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception rbe) {
				rbe.printStackTrace();
			}
			e.printStackTrace();
			Logger eisLogger = Logger.getLogger("eisLogger");
			eisLogger.error(e.getCause().getMessage());
			System.out.println("取得root节点失败！");
			// Returns null on failure, which the tree builders check before iterating.
			return data;
		} 
	}
	/**
	 * 取得树的指定节点的所有孩子节点
	 * @param table
	 * @param pID
	 * @param condition
	 * @return 孩子节点 List<Map>
	 */
	public List getTreeChildrenItemsBypID(String table,String pID,String condition) {
		
		// The condition is trimmed and appended after the pID filter, before the ordering. It must
		// not be null, because trim is called on it.
		String con=condition.trim();
		// The correlated subquery counts rows whose pID equals this row's id, yielding isBranch
		// 'true' when the node has at least one child. fetch is the constant 'false'.
		String sql = "select ID,pID,code,name,nodeFlag,remark,'false' as fetch, case when (select count(*) from "
				+ table
				+ " where pID = a.id) >0 then 'true' else 'false' end as isBranch "
				+ "  from "
				+ table
				+ " a where pID = '"
				+ escapeSql(pID)
				+ "' "
				+ con
				+" order by code "
				;
		
		List data = null;
		Session s = null;
		try {
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(sql);
			query.addScalar("ID", Hibernate.STRING);
			query.addScalar("pID", Hibernate.STRING);
			query.addScalar("code", Hibernate.STRING);
			query.addScalar("name", Hibernate.STRING);
			query.addScalar("nodeFlag", Hibernate.STRING);
			query.addScalar("remark", Hibernate.STRING);
			query.addScalar("isBranch", Hibernate.STRING);
			query.addScalar("fetch", Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			data = query.list();
			s.getTransaction().commit();
			return data;
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception rbe) {
				rbe.printStackTrace();
			}
			e.printStackTrace();
			Logger eisLogger = Logger.getLogger("eisLogger");
			eisLogger.error(e.getCause().getMessage());
			System.out.println("取得指定节点的孩子节点失败！");
			return data;
		} 
	}
	/**
	 * 取得树的所有孩子节点（非根）
	 * @param table
	 * @param condition
	 * @return 孩子节点 List<Map>
	 */
	private List queryNonRootItems(String table,String condition) {
		
		String con=condition.trim();
		// Returns the whole table except a row whose ID is exactly 'null', ordered by code so that
		// parents tend to precede children for buildTree.
		String sql = "select ID,pID,code,name,nodeFlag,remark  from " + table
				+ " where ID <> 'null' "+con+" order by code ";
		List data = null;
		Session s = null;
		try {
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(sql);
			query.addScalar("ID", Hibernate.STRING);
			query.addScalar("pID", Hibernate.STRING);
			query.addScalar("code", Hibernate.STRING);
			query.addScalar("name", Hibernate.STRING);
			query.addScalar("nodeFlag", Hibernate.STRING);
			query.addScalar("remark", Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			data = query.list();
			s.getTransaction().commit();
			return data;
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception rbe) {
				rbe.printStackTrace();
			}
			e.printStackTrace();
			Logger eisLogger = Logger.getLogger("eisLogger");
			eisLogger.error(e.getCause().getMessage());
			System.out.println("取得所有孩子节点（非根）失败！");
			return data;
		} 
	}

	/**
	 * 获取指定节点的子节点个数
	 * @param pID
	 * @param table
	 * @return 子节点个数 int
	 */
	private int countChildren(String pID, String table) {
		// Counts rows whose pID equals the given ID. The pID value's quotes are escaped before it
		// is embedded.
		String sql = "select count(*) as childrenNum from " + table
				+ " where pID = '" + escapeSql(pID) + "' ";
		int num = 0;
		Session s = null;
		try {
			s = HibernateUtil.currentSession();
			s.getTransaction().begin();
			SQLQuery query = s.createSQLQuery(sql);
			query.addScalar("childrenNum", Hibernate.INTEGER);
			// uniqueResult expects the single count row. On any failure num stays 0, so callers
			// cannot tell an error from a leaf.
			num = Integer.valueOf(query.uniqueResult().toString());
			s.getTransaction().commit();
			return num;
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception rbe) {
				rbe.printStackTrace();
			}
			e.printStackTrace();
			Logger eisLogger = Logger.getLogger("eisLogger");
			eisLogger.error(e.getCause().getMessage());
			System.out.println("取得树节点孩子个数失败！");
			return num;
		} 
	}

	/**
	 * 动态生成树xml字符串对应的insert语句
	 * 
	 * @param ele
	 * @param table
	 */
	private void buildInsertSql(Element ele, String table) {
		List cNodes = ele.elements();
		try {
			// Only the document root has no parent. Its insert omits pID and restarts level at 0.
			if (ele.getParent() == null) {
				level = 0;
				String id = escapeSql(ele.attributeValue("ID"));
				String label = escapeSql(ele.attributeValue("name"));
				String nodeFlag = escapeSql(ele.attributeValue("nodeFlag"));
				String remark = escapeSql(ele.attributeValue("remark"));
				// Each statement ends with "; ", so consecutive inserts concatenate into one batch
				// after the delete.
				sql = sql
						+ "insert into "
						+ table
						+ " (ID,name,code,nodeFlag,remark) values ('"
						+ id
						+ "','"
						+ label
						+ "','"
						+ level
						+ "','"
						+ nodeFlag
						+ "','"
						+ remark
						+ "');  ";
			} else {
				// Increments before writing, so the first element after the root gets code 1.
				level++;
				String id = ele.attributeValue("ID");
				System.err.println(id);
				String pid = ele.getParent().attributeValue("ID");
				String label = ele.attributeValue("name");
				String nodeFlag = ele.attributeValue("nodeFlag");
				String remark = ele.attributeValue("remark");
				System.err.println(label);
				sql = sql
						+ "insert into "
						+ table
						+ " (ID,pID,name,code,nodeFlag,remark) values ('"
						+ escapeSql(id)
						+ "','"
						+ escapeSql(pid)
						+ "','"
						+ escapeSql(label)
						+ "','"
						+ level
						+ "','"
						+ escapeSql(nodeFlag) + "','" + escapeSql(remark) + "');  ";
			}
		} catch (Exception e) {
			// An exception while building one element's insert is printed and that insert skipped;
			// its children are still visited below.
			e.printStackTrace();
		}
		if (cNodes.size() != 0) {
			// Pre-order recursion: each element's insert is appended before those of its children,
			// in document order.
			for (Iterator i = cNodes.iterator(); i.hasNext();) {
				Element element = (Element) i.next();
				this.buildInsertSql(element, table);
			}
		} else {
			return;
		}
	}

	/**
	 * 转义sql字符串字面量中的单引号，null保持不变
	 */
	private static String escapeSql(String value) {
		// Doubles single quotes, so O'Neil becomes O''Neil. A null passes through and, once
		// concatenated between quotes, is stored as the text 'null'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 执行sql语句，成功返回"1"，否则返回错误信息
	 * @param sqlexe
	 * @return
	 */
	private String executeSql(String sqlexe) {
		String str = "";
		Session s = null;
		try {
			s = HibernateUtil.currentSession();
			// On Oracle the semicolon-separated statements are wrapped in a begin...end block so
			// they run as one anonymous block.
			if (HibernateUtil.dialect.contains("Oracle")) {
				// Oracle下多条语句需包在匿名块中执行
				sqlexe = "begin " + sqlexe + " end;";
			}
			s.getTransaction().begin();
			SQLQuery sqlQuery = s.createSQLQuery(sqlexe);
			int n = sqlQuery.executeUpdate();
			s.getTransaction().commit();
			// "1" signals success to saveTreeToDB's caller; any other return value is an error
			// message.
			str = "1";
		} catch (Exception exe) {
			try {
				s.getTransaction().rollback();
			} catch (Exception rbe) {
				rbe.printStackTrace();
			}
			exe.printStackTrace();

			Logger eisLogger = Logger.getLogger("eisLogger");
			// Logs and returns the cause's message when there is one, otherwise the exception's
			// own message.
			eisLogger.error(exe.getCause() != null ? exe.getCause().getMessage() : exe.getMessage());
			System.out.println("保存树失败！");
			return exe.getCause() != null ? exe.getCause().getMessage() : exe.getMessage();
		} 
		return str;
	}
	

	public static void main(String args[]) {
	}

}
