/*
 * Stores a menu tree in the SModule table and rebuilds it as XML. saveToDB parses a tree of nested
 * elements, and appendInsertSql walks it depth-first to append one INSERT per element after a
 * DELETE of every row; executeSql then runs the whole script in one transaction. getTreeXML goes
 * the other way: buildTree takes the root row, then attaches every other row to the node whose ID
 * attribute matches the row's parent id. The instance fields sqlBuffer, childIndex and tree are
 * reused across calls, so calls on one instance must not overlap.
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
 * 系统菜单构建类，保存树形菜单到数据库，树的查询操作
 *
 */
public class SMenu {
		
	/**
	 * Accumulates the delete-and-insert script for one saveToDB call; it is reset at the start of
	 * each save.
	 */
	private String sqlBuffer = "";
	/**
	 * A running counter over the whole tree, not per parent. The root gets 0 and each later
	 * element the next number in depth-first pre-order: root R with children A (holding A1) and B
	 * gives R=0, A=1, A1=2, B=3.
	 */
	private int childIndex = 0;
	private String currentId = "";
	
	//创建一个文档
	private Document tree = DocumentHelper.createDocument();
	
	public SMenu(){
	}
	
	public String saveToDB(String xml){
		try {
			SAXReader reader = new SAXReader();
			//不解析外部实体
			reader.setEntityResolver(new EntityResolver() {
				// Any external entity the input refers to is read as empty text instead of being
				// fetched.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = reader.read(new StringReader(xml));
			System.out.println(doc.asXML());
			Element root = doc.getRootElement();
			// Every existing row is deleted first, so the saved XML replaces the whole menu rather
			// than merging into it.
			sqlBuffer = "delete from SModule;  ";
			this.appendInsertSql(root);
			// Returns "1" on success and otherwise the error message, so callers tell the two
			// apart by that text.
			return this.executeSql(sqlBuffer);
		} catch (DocumentException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	/**
	 * 获取Tree的XML
	 * @return
	 */
	public String getTreeXML(){
		// The document is reused, so its earlier content is removed to keep a second call from
		// holding two roots.
		this.tree.clearContent();
		//从null(根结点)开始构建树
		this.buildTree("null");
		System.out.println(this.tree.asXML());
		return this.tree.asXML();
	}
	
	/**
	 * 开始构建树，在树中转载菜单数据
	 * @param id 菜单ID
	 * @return 树的XML
	 */
	private String buildTree(String id){
		String parentId = null;
		String label = null;
		String modName = null;
		String remark = null;
		String state = "unchecked";
		String iconUrl = null;
		String flag = null;
		String menuStatus = null;
		String defDataAuthNo = null;
		List childList = null;
		
		//构建根结点
		if(id == "null"){
			//载入根结点数据
			childList = this.loadRootModules();
			if(childList == null) return this.tree.asXML(); //查询失败,不加根结点
			// If several root rows match, the loop keeps the last row's values; with none, the
			// root node is still added with ID "null".
			for(Iterator i=childList.iterator();i.hasNext();){			
				Map map=(Map)i.next();
				id = String.valueOf(map.get("moduleID")); //根结点的ID
				label = String.valueOf(map.get("moduleLable"));
				modName = String.valueOf(map.get("moduleName"));
				remark = String.valueOf(map.get("remark"));
				iconUrl = String.valueOf(map.get("iconURL"));
				flag = String.valueOf(map.get("flag"));
				menuStatus = String.valueOf(map.get("menuStatus"));
				defDataAuthNo = String.valueOf(map.get("defDataAuthNo"));
			}
			System.err.println(id);
			// Every node built here gets state "unchecked", whatever was saved.
			Element root = this.tree.addElement("Node"); //Element根结点
			root.addAttribute("ID", id).addAttribute("pModuleID", parentId).addAttribute("label", label)
			.addAttribute("modName", modName).addAttribute("remark", remark)
			.addAttribute("state", state).addAttribute("iconURL", iconUrl)
			.addAttribute("flag", flag).addAttribute("menuStatus", menuStatus)
			.addAttribute("defDataAuthNo", defDataAuthNo);
			this.tree.setRootElement(root);
		}
		
		Element node = null;
		//查找根结点ID下的子结点ID列表childList
		childList = this.loadChildModules(id);
		if(childList == null) return this.tree.asXML(); //查询失败,只有根结点
		for(Iterator i=childList.iterator();i.hasNext();){
			Map map=(Map)i.next();
			String childId = String.valueOf(map.get("moduleID"));
			String childParentId = String.valueOf(map.get("pModuleID"));
			String childLabel = String.valueOf(map.get("moduleLable"));
			String childModName = String.valueOf(map.get("moduleName"));
			String childRemark = String.valueOf(map.get("remark"));
			String childIconUrl = String.valueOf(map.get("iconURL"));
			String childFlag = String.valueOf(map.get("flag"));
			String childMenuStatus = String.valueOf(map.get("menuStatus"));
			String childDefDataAuthNo = String.valueOf(map.get("defDataAuthNo"));
			//查找需要添加结点的父结点
			//因为是无序的，所以只能采取如下方式，添加余下的结点。
			node = this.tree.elementByID(childParentId);
			if(node != null){
				Element childNode = node.addElement("Node");
				childNode.addAttribute("ID", childId).addAttribute("pModuleID", childParentId).addAttribute("label", childLabel)
				   .addAttribute("modName", childModName).addAttribute("remark", childRemark)
				   .addAttribute("state", state).addAttribute("iconURL", childIconUrl)
				   .addAttribute("flag", childFlag).addAttribute("menuStatus", childMenuStatus)
				   .addAttribute("defDataAuthNo", childDefDataAuthNo);
			 }
		}
		return this.tree.asXML();
	}
	
	/**
	 * 递归生成保存树形菜单的插入SQL
	 * @param parent
	 */
	private void appendInsertSql(Element parent){
		String id  = null;
		String parentId  = null;
		String label  = null;
		String modName  = null;
		String remark  = null;
		String iconUrl = null;
		String flag = null;
		String menuStatus = null;
		String defDataAuthNo = null;
		List children = parent.elements();
		try{
			// Only the document's root element has no parent; it restarts the counter and is
			// inserted without a pModuleID column.
			if(parent.getParent() == null){//根
				this.childIndex = 0;
				id  = parent.attributeValue("ID");
				label  = parent.attributeValue("label");
				modName  = parent.attributeValue("modName");
				remark  = parent.attributeValue("remark");
				iconUrl = parent.attributeValue("iconURL");
				flag = parent.attributeValue("flag");
				menuStatus = parent.attributeValue("menuStatus");
				defDataAuthNo = parent.attributeValue("defDataAuthNo");
				// Absent attributes stay null through escapeSql and are concatenated as the text
				// null, so they are stored as the string 'null'.
				sqlBuffer += "insert into SModule (moduleID,moduleLable,moduleName,remark,childIndex," +
						"iconURL,flag,menuStatus,defDataAuthNo) values ('" + escapeSql(id) + "','" + escapeSql(label) + "','" + escapeSql(modName) + "','" +
						escapeSql(remark) + "','" +this.childIndex +"','"+ escapeSql(iconUrl) + "','" +escapeSql(flag)+"','"+escapeSql(menuStatus)+"','"+escapeSql(defDataAuthNo)+"');  ";
			}else{
				// Incremented before use, so the first non-root element gets 1.
				this.childIndex++;
				id = parent.attributeValue("ID");
				System.err.println(id);
				// The parent id comes from the enclosing element, not from a pModuleID attribute
				// in the input.
				parentId  = parent.getParent().attributeValue("ID");
				label = parent.attributeValue("label");
				System.err.println(label);
				modName = parent.attributeValue("modName");
				remark = parent.attributeValue("remark");
				iconUrl = parent.attributeValue("iconURL");
				flag = parent.attributeValue("flag");
				menuStatus = parent.attributeValue("menuStatus");
				defDataAuthNo = parent.attributeValue("defDataAuthNo");
				sqlBuffer += "insert into SModule (moduleID,pModuleID,moduleLable,moduleName,remark,childIndex," +
						 "iconURL,flag,menuStatus,defDataAuthNo)" +
						 " values ('" + escapeSql(id) + "','" +escapeSql(parentId)+"','" + escapeSql(label) + "','" + escapeSql(modName) + "','" +
						 escapeSql(remark) + "','" +this.childIndex + "'," + "'" +escapeSql(iconUrl)+"',"+
						 " '" +escapeSql(flag)+"','"+escapeSql(menuStatus)+"','"+escapeSql(defDataAuthNo)+"');  ";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Children are visited in document order after their parent's INSERT, which gives the
		// pre-order numbering.
		if(children.size() != 0){
			for (Iterator i = children.iterator(); i.hasNext();) {
				Element child = (Element) i.next();
				appendInsertSql(child);
			}
		}
	}

	/**
	 * 转义SQL字符串中的单引号，null保持不变
	 */
	private String escapeSql(String value){
		// Doubles each single quote so that a value can sit inside a quoted SQL literal; for
		// example, it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 加载含有根结点数据的List,在buildTree(String id)中调用。
	 * @return List
	 */
	private List loadRootModules(){
		// Root rows are recognised by a moduleID containing "null" anywhere, not by an empty
		// parent.
		String sql = "select moduleID,moduleLable,moduleName,remark,iconURL,flag,menuStatus,defDataAuthNo" ;
		sql += " from SModule where moduleID like '%null%' ";
		
		List list = null;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			//开启事务
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("moduleID",Hibernate.STRING);		
			query.addScalar("moduleLable",Hibernate.STRING);
			query.addScalar("moduleName",Hibernate.STRING);
			query.addScalar("remark",Hibernate.STRING);
			query.addScalar("iconURL",Hibernate.STRING);
			query.addScalar("flag",Hibernate.STRING);
			query.addScalar("menuStatus",Hibernate.STRING);
			query.addScalar("defDataAuthNo",Hibernate.STRING);
			// Each row becomes a Map keyed by the scalar aliases above, which buildTree reads by
			// those names.
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list =  query.list();
			//提交事务
			session.getTransaction().commit();

		} catch (Exception e) {
			// 事务回滚
			try{
			session.getTransaction().rollback();
			}catch(Exception ex){
			ex.printStackTrace();	
			} 
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());
			System.out.println("取得root菜单项失败！");
		} 
		// null when the query or commit fails; buildTree then returns without adding nodes.
		return list;
	}
	
	/**
	 * 加载不含根结点数据的List,在buildTree(String id)中调用。
	 * @return List
	 */
	private List loadChildModules(String id){
		String sql = "select moduleID,pModuleID,moduleLable,moduleName,remark," +
				"iconURL,flag,menuStatus,defDataAuthNo ";
		// The root is excluded only by an exact match, while loadRootModules matches 'null'
		// anywhere in the id, so an id such as xnull can appear in both lists.
		sql += " from SModule where ModuleID  <> 'null' ";
		sql += " order by childIndex ";
		
		List list = null;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			//开启事务
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("moduleID",Hibernate.STRING);		
			query.addScalar("pModuleID",Hibernate.STRING);
			query.addScalar("moduleLable",Hibernate.STRING);
			query.addScalar("moduleName",Hibernate.STRING);
			query.addScalar("remark",Hibernate.STRING);
			query.addScalar("iconURL",Hibernate.STRING);
			query.addScalar("flag",Hibernate.STRING);
			query.addScalar("menuStatus",Hibernate.STRING);
			query.addScalar("defDataAuthNo",Hibernate.STRING);
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			list =  query.list();
			//提交事务
			session.getTransaction().commit();

		} catch (Exception e) {
			// 事务回滚
			try{
			session.getTransaction().rollback();
			}catch(Exception ex){
			ex.printStackTrace();	
			} 
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());System.out.println("取得孩子菜单项失败！");
		} 
		return list;
	}
	
	/**
	 * Counts the rows whose pModuleID equals parentId; a failure leaves the result at 0, so 0 can
	 * mean either no children or an error.
	 */
	private int countChildren(String parentId){
		String sql = "select count(*) as childrenNum from SModule " +
				"where pModuleID = '" + escapeSql(parentId) + "' ";
		
		int childrenNum = 0;
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			//开启事务
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sql);
			query.addScalar("childrenNum",Hibernate.INTEGER);
			
			// uniqueResult gives the single count value, read back through its string form.
			childrenNum = Integer.valueOf(query.uniqueResult().toString());
			//提交事务
			session.getTransaction().commit();

		} catch (Exception e) {
			// 事务回滚
			try{
			session.getTransaction().rollback();
			}catch(Exception ex){
			ex.printStackTrace();	
			} 
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage());System.out.println("取得菜单项孩子个数失败！");
		} 
		return childrenNum;
	}
	
	private String executeSql(String sql){
		Session session = null;
		try {
			session = HibernateUtil.currentSession();
			// On Oracle, the semicolon-separated statements are wrapped in an anonymous begin ...
			// end block so that one executeUpdate call runs them all; other dialects get the
			// script as is.
			if(HibernateUtil.dialect.contains("Oracle")){
				sql = "begin " + sql + " end;";
			}
			//开启事务
			session.getTransaction().begin();
			session.createSQLQuery(sql).executeUpdate();
			//提交事务
			session.getTransaction().commit();
		} catch (Exception e) {
			// 事务回滚
			try{
			// The rollback covers the whole script, delete included, because it ran in the one
			// transaction begun above.
			session.getTransaction().rollback();
			}catch(Exception ex){
			ex.printStackTrace();	
			} 
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			System.out.println("添加菜单项失败！");
			// Returns the cause's message when there is one and otherwise the exception's own,
			// never "1", so saveToDB's caller sees the failure.
			return e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
		} 
		return "1";
	}
	
	public static void main(String[] args) {		
		
	}
}
