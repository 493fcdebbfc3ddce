/*
 * Runs native SQL through the Hibernate session from HibernateUtilOther, and turns XML request
 * bodies into insert, update, delete, single-row select and paged select statements. Each XML
 * entry point parses the body with dom4j, resets the shared fields and walks the element tree
 * recursively. The root element gives the table name through its ID attribute, and each descendant
 * element appends one statement built from its attributes, with values bound to ? placeholders
 * through valueList. The built text then goes to executeSQL, quryGetMapList, queryPage or
 * computePageInfo. sqlBuffer, valueList, columnList, tableName and attributeIndex are instance
 * fields reused by every call, so one instance cannot serve two calls at the same time.
 */
package com.cybebex.dbOther;

import com.cybebex.db.HibernateUtilOther;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.transform.Transformers;

public class OtherXMLDAO {
	/**
	 * 1-based position of the attribute being read in the current element, reset to 0 for each
	 * element; comparing it with the attribute count picks the first attribute (the key) and the
	 * last one (no trailing comma).
	 */
	private int attributeIndex = 0;
	/**
	 * Statement text built up across the recursive walk; every descendant element appends its own
	 * statement, so a body with two rows yields two statements separated by ";\n".
	 */
	private String sqlBuffer = "";
	/**
	 * Comma-separated column names written by appendSelectSql and later used as the result aliases
	 * for quryGetMapList.
	 */
	private String columnList = "";
	/**
	 * Set from the root element's ID attribute; the root is visited before its children, so it is
	 * filled before any child statement is built.
	 */
	private String tableName = "";
	private List<Object> valueList = new ArrayList<Object>();//依次绑定到sql中?的值
	/**
	 * 分页检索的信息集合对象
	 * "pageNo" 页码
	 * "totalRows" 总行数
	 * "pageSize" 页大小
	 * "totalPages" 总页数
	 */

	/**
	 * 执行传入的增/删/改sql
	 * 
	 * @param sql
	 * @return
	 */
	public String executeSQL(String sql) {
		// Delegates with an empty value list, so no parameters are bound and the text must contain
		// no ? placeholders.
		return executeSQL(sql, new ArrayList<Object>());
	}

	/**
	 * 执行增/删/改sql，values依次绑定到sql中的?
	 */
	private String executeSQL(String sql, List<Object> values) {
		Session se = null;
		try {
			se = HibernateUtilOther.currentSession();
			// For Oracle the text is wrapped in a PL/SQL begin/end block, so the
			// semicolon-separated statements built by the append methods run as one block, e.g.
			// "begin  insert ...; insert ...; end;".
			if (HibernateUtilOther.dialect.contains("Oracle")) {
				sql = "begin " + sql + " end;";
			}
			se.getTransaction().begin();
			SQLQuery query = se.createSQLQuery(sql);
			// Hibernate SQLQuery positions start at 0, so values.get(0) fills the first ? in the
			// text; the list order must match placeholder order.
			for (int i = 0; i < values.size(); i++) {
				query.setParameter(i, values.get(i));
			}
			query.executeUpdate();
			se.getTransaction().commit();
		} catch (Exception e) {
			// Rolls back the whole batch, so none of the statements in sqlBuffer stay applied when
			// one fails.
			try {
				se.getTransaction().rollback();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage()); 
			// Callers tell success from failure by comparing the result with "1"; anything else is
			// the message of the exception's cause.
			return e.getCause().getMessage();
		}
		return "1";
	}
	
	/**
	 * 将字符串类型的sql语句和查询字段作为条件，返回一个list<map<string,?>>
	 * @param sql
	 * @param columns
	 * @return
	 */
	public List quryGetMapList(String sql,String columns)
	{
		// Delegates with no bound values, so the SQL must contain no ? placeholders.
		return quryGetMapList(sql, columns, new ArrayList<Object>());
	}

	/**
	 * 同上，values依次绑定到sql中的?
	 */
	private List quryGetMapList(String sql,String columns,List<Object> values)
	{
		Session se = null;
		List mlist = null;
		try {
			List<Object> columnList = new ArrayList<Object>();
			// The column string is split on commas and trimmed, e.g. "id, name" gives [id, name];
			// each name must match a column alias in the SQL.
			String [] culoum=columns.split(",");
			for(int i=0;i<culoum.length;i++)
			{
				columnList.add(culoum[i].trim());	
			}
			System.out.println(columnList.toString());
			se =  HibernateUtilOther.currentSession();
			se.getTransaction().begin();
			SQLQuery query  =  se.createSQLQuery(sql);
			for(int i=0;i<values.size();i++)
			{
				query.setParameter(i, values.get(i));
			}
			for(Object str: columnList)
			{
				// Every listed column is registered as a STRING scalar, so map values come back as
				// strings or null whatever the column type, and columns not listed are left out of
				// each row map.
				query.addScalar(str.toString(), Hibernate.STRING);			
			}
			// Turns each row into a Map keyed by the scalar alias, e.g. {id=5, name=Tom}.
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			mlist = query.list();
			se.getTransaction().commit();
			return mlist;
		} catch (Exception e) {
			 try {
					se.getTransaction().rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			 // On failure the list holds one String message instead of row maps, so callers must
			 // check the element type before casting to Map.
			 mlist =new ArrayList<Object>();
			 mlist.add(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			 e.printStackTrace();
			 Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()); 
		}
		return mlist;
	}
	
	/**
	 * 将字符串类型的sql语句和查询字段作为条件，返回一个list<map<string,?>>
	 * @param sql
	 * @param columns
	 * @param maxrows 最多返回的行数
	 * @return
	 */
	public List quryGetMapMaxList(String sql,String columns,int maxrows)
	{
		// Works like quryGetMapList without bound parameters, and caps the result with
		// setMaxResults, e.g. maxrows 10 returns at most the first 10 rows in the order the SQL
		// gives.
		Session se = null;
		List mlist = null;
		try {
			List<Object> columnList = new ArrayList<Object>();
			String [] culoum=columns.split(",");
			for(int i=0;i<culoum.length;i++)
			{
				columnList.add(culoum[i].trim());	
			}
			System.out.println(columnList.toString());
			se =  HibernateUtilOther.currentSession();
			se.getTransaction().begin();
			SQLQuery query  =  se.createSQLQuery(sql);
			for(Object str: columnList)
			{
				query.addScalar(str.toString(), Hibernate.STRING);			
			}
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			query.setMaxResults(maxrows);
			mlist = query.list();
			se.getTransaction().commit();
			return mlist;
		} catch (Exception e) {
			 try {
					se.getTransaction().rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			 mlist =new ArrayList<Object>();
			 mlist.add(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			 e.printStackTrace();
			 Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()); 
		}
		return mlist;
	}
	
	/**
	 * 数据库表中blob字段存储byte[]：update tabl set fel=(字节组) where por = col（col作为参数绑定）
	 * @param col
	 * @param in_b
	 * @return
	 */
	@SuppressWarnings("resource")
	public  String updateBlob(String por,String col,String tabl,String fel,byte[] in_b)
	{
	   Session se = null;
	   try {
		   // Table, blob column and key column names are joined into the text; only the byte array
		   // and the key value are bound, and the key value is bound as a string.
		   String sql="update "+tabl+" set  "+fel+" = ? where "+por+" = ?; ";
		   se =  HibernateUtilOther.currentSession();
		   String dialect = HibernateUtilOther.dialect;
		   if(dialect.contains("Oracle"))
		   {
			   sql = "begin " + sql + " end;";
		   }
		   se.getTransaction().begin();          
		   SQLQuery query  =  se.createSQLQuery(sql);
		   // The byte array fills the first ? (the set value) and col the second (the where
		   // value), matching their order in the text.
		   query.setBinary(0, in_b);//接受byte[]，并执行update
		   query.setParameter(1, col);
		   query.executeUpdate();
		   se.getTransaction().commit();
	   }catch (Exception e) {
		try {
			se.getTransaction().rollback();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		e.printStackTrace();
		Logger.getLogger("eisLogger").error(e.getCause().getMessage()); 
		return e.getCause().getMessage();
	}
	return "1";	
	}
	
	/**
	 * Builds the same statement as updateBlob but runs it on the session's JDBC connection; JDBC
	 * indices start at 1, so index 1 is the blob and index 2 the key.
	 */
	private String updateBlobWithStatement(String por,String col,String tabl,String fel,byte[] in_b)
	{
		  Session se = null;
		   try {
			   String sql="update "+tabl+" set  "+fel+" = ? where "+por+" = ?; ";
			   se =  HibernateUtilOther.currentSession();
			   String dialect = HibernateUtilOther.dialect;
			   if(dialect.contains("Oracle"))
			   {
				   sql = "begin " + sql + " end;";
			   }
			Transaction tx = se.beginTransaction();
			// The connection belongs to the session, so the statement runs inside the transaction
			// begun just above and is committed by tx.commit().
			PreparedStatement ps = se.connection().prepareStatement(sql);      
			InputStream bis = new ByteArrayInputStream(in_b);  
			
			System.out.print(bis.available());
			// For a ByteArrayInputStream available() is the number of unread bytes, here the whole
			// array, e.g. a 1024-byte array is bound with length 1024.
			ps.setBinaryStream(1, bis, bis.available());  
			ps.setString(2, col);
			ps.executeUpdate();
		  	tx.commit();
			return "1";

		}catch (Exception e) {
			try {
				se.getTransaction().rollback();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause().getMessage()); 
			return e.getCause().getMessage();
		}
	}
	
	/**
	 * 使用jdbc查询的blob
	 * @param sql
	 * @param column
	 * @return
	 */
	private byte[] queryBlobWithJdbc(String sql, String column) {
		
		// Runs the SQL without parameters over JDBC and reads the named column with getBytes; it
		// returns null when no row matches, and on SQLException returns whatever was read before
		// the error.
		Session se = HibernateUtilOther.currentSession();
		Transaction tx = se.beginTransaction();
		PreparedStatement st = null;
		ResultSet rs = null;
		byte[] blob = null;
		try {
			st = se.connection().prepareStatement(sql);
			rs = st.executeQuery();
			// Each row overwrites blob, so with several rows the value of the last one is
			// returned.
			while (rs.next()) {
				blob = rs.getBytes(column);

			}
			tx.commit();
			rs.close();
			st.close();

		} catch (SQLException e) {
			try {
				tx.rollback();
				rs.close();
				st.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			e.printStackTrace();
		}

		if (blob != null) {
			System.out.println("blob.length:" + blob.length);
		}
		return blob;
	}
	
	/**
	 * 根据sql 和请求参数获取blob转化为流，blob为空或没有记录时返回null
	 * @param sql
	 * @param columns
	 * @return
	 */
	public InputStream quryGetBolbInputStream(String sql, String columns)
	{
		byte[] data_bytes = quryGetBolb(sql, columns);
		// A null result maps to a null stream; the empty array quryGetBolb returns after an error
		// becomes an empty stream instead.
		InputStream in_putStream = data_bytes == null ? null : new ByteArrayInputStream(data_bytes);
		return in_putStream;
	}
	
	/**
	 * 根据sql 和请求参数获取blob字段转化为字节byte[]
	 * @param sql
	 * @param columns
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public   byte[] quryGetBolb(String sql, String columns)
	{
		Session se = null;
		List mlist = null;
		Blob blob= null;
		// Starts as an empty array so the error path returns zero bytes, while a null blob column
		// returns null; callers can tell the two cases apart.
		byte[] data_bytes=new byte[0];
		InputStream is = null;
		try {
			List<Object> columnList = new ArrayList<Object>();
			String [] culoum=columns.split(",");
			for(int i=0;i<culoum.length;i++)
			{
				columnList.add(culoum[i].trim());	
			}
			if(HibernateUtilOther.dialect.contains("Oracle"))
			{
				// Oracle selects the row with FOR UPDATE, which locks it until the transaction
				// below commits or rolls back.
				sql = sql + " for update ";
			}
			//使用jdbc查询postgresql
			if(HibernateUtilOther.dialect.contains("PostgreSQL"))
			{
				// The PostgreSQL path passes the raw columns string as the single column name and
				// returns before any Hibernate query runs.
				return queryBlobWithJdbc(sql, columns);
			}
			System.out.println(columnList.toString());
			se =  HibernateUtilOther.currentSession();
			se.getTransaction().begin();
			SQLQuery query  =  se.createSQLQuery(sql);
			for(Object str: columnList)
			{
				// Each listed column is registered as a BLOB scalar so the map value is a
				// java.sql.Blob.
				query.addScalar(str.toString(), Hibernate.BLOB);			
			}
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			mlist = query.list();
			// Only the first row is read; an empty result makes get(0) throw, which lands in the
			// catch and returns the empty array.
			Map<String,Blob> obj = (Map<String,Blob>) mlist.get(0);
			// The map is looked up with the whole columns string, so it finds the value only when
			// columns is one column name with no surrounding spaces, e.g. "photo" works while
			// "photo,doc" returns null.
			blob = obj.get(columns);
			if (blob == null) {
				se.getTransaction().commit();
				return null;
			}
			System.out.print("blob.length:"+blob.length());
			// Blob positions start at 1, and the length is cast to int, so the whole blob is read
			// into one array.
			data_bytes =blob.getBytes(1, (int)blob.length());
			se.getTransaction().commit();
			return data_bytes;
		} catch (Exception e) {
			 try {
					se.getTransaction().rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()); 
		}
		return data_bytes;
	}
	
	public  String insertToTab(String bodyxml) 
	{
		try 
		{
			// Parses the body, resets the shared buffer and values, builds one insert per
			// descendant element and runs them all in one executeSQL call and one transaction.
			Document document = DocumentHelper.parseText(bodyxml);
			System.out.println(document.asXML());// 打印输出结果
			Element root = document.getRootElement();// 获得XML文档的根节点
			// The fields keep their content between calls, so without this reset statements and
			// values from an earlier call would run again.
			sqlBuffer ="  ";
			valueList.clear();
			appendInsertSql(root);
			return executeSQL(sqlBuffer, valueList);
		} catch (DocumentException e) 
		{
			e.printStackTrace();
			return e.getMessage();
		}
   }
	  
	public String  updateTab(String bodyxml)
	{
		try 
		{
			// Same flow as insertToTab, building one update per descendant element.
			Document document = DocumentHelper.parseText(bodyxml);
			System.out.println(document.asXML());// 打印输出结果
			Element root = document.getRootElement();// 获得XML文档的根节点
			sqlBuffer ="  ";
			valueList.clear();
			appendUpdateSql(root);
			return executeSQL(sqlBuffer, valueList);
		} catch (DocumentException e) 
		{
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	public String deleteFromTab(String bodyxml)
	{
		try 
		{
			// Same flow as insertToTab, building one delete per descendant element.
			Document document = DocumentHelper.parseText(bodyxml);
			System.out.println(document.asXML());// 打印输出结果
			Element root = document.getRootElement();// 获得XML文档的根节点
			sqlBuffer ="  ";
			valueList.clear();
			appendDeleteSql(root);
			return executeSQL(sqlBuffer, valueList);
		} catch (DocumentException e) 
		{
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	/**
	 * Builds a select from the first descendant element's attributes, runs it, and writes the
	 * first returned row back onto that element as attributes, e.g. <r ID="t"><row id="5"
	 * name=""/></r> yields select id,name from t where id = ? bound to "5", and name="Tom" is
	 * filled in; the whole document is returned as XML.
	 */
	@SuppressWarnings("unchecked")
	public String seleteOneRowFromTab(String bodyxml)
	{
		try 
		{
			Document document = DocumentHelper.parseText(bodyxml);
			Element root = document.getRootElement();// 获得XML文档的根节点
			columnList = " ";
			sqlBuffer =" ";
			valueList.clear();
			appendSelectSql(root); 
			/**
			 * mlist是一个list，list中装了一个map，map中存放一个数据行的数据对象。
			 * map通过下面获得一个索引是changeOver的列值的处理方式是：
			 * map.get(changeOver).ToString();
			 * map.remove(key)可以删除map中的一个字段和其值
			 */
			List mlist = quryGetMapList(sqlBuffer, columnList, valueList);
			//获得表单查询返回的所有xml字段的值，基本等同于按照请求中的表单xml中的字段再次进行查询，查询列为请求中表单xml所有字段形成的列
			//查询出错时list中是错误信息，返回它；没有记录时原样返回；空值写为空串
			if (mlist.size() > 0 && !(mlist.get(0) instanceof Map))
				return mlist.get(0).toString();
			// With no rows an empty map is used, so the document comes back without changes.
			Map map  = mlist.size() > 0 ? (Map) mlist.get(0) : new HashMap();
			Element firstRootChild = (Element)root.elements().get(0);
			Set<String> set =map.keySet();
			for(String str : set)
			{
				// dom4j's addAttribute replaces an attribute that already has the same name, so
				// returned values overwrite the request's values; a null column becomes an empty
				// string.
				firstRootChild.addAttribute(str, map.get(str) == null ? "" : map.get(str).toString());
			}
			return document.asXML();
		} catch (DocumentException e) 
		{
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	/**
	 * Collects the column aliases, the sql attribute text and the paging values from the body,
	 * then runs the text as it is with no bound values; returns null if the XML cannot be parsed.
	 */
	@SuppressWarnings("unchecked")
	public List seletePageFromTab(String bodyxml)
	{
		List mlist = null;
		try {
			Document document = DocumentHelper.parseText(bodyxml);
			System.out.println(document.asXML());// 打印输出结果
			Element root = document.getRootElement();// 获得XML文档的根节点
			List<String> cululist = new ArrayList();
			Map pagemap = new HashMap();
			sqlBuffer = "  ";
			collectPageParams(root,cululist,pagemap);
			mlist = queryPage(sqlBuffer,cululist,pagemap);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return mlist;
	}
	
	/**
	 * Collects the same paging values but only runs the sqlTotalRow count query, returning pageNo,
	 * totalRows, pageSize and totalPages; null if the XML cannot be parsed.
	 */
	public Map seletePageFromTabTotalPages(String bodyxml)
	{
		Map reMap = null;
		try {
			Document document = DocumentHelper.parseText(bodyxml);
			System.out.println(document.asXML());// 打印输出结果
			Element root = document.getRootElement();// 获得XML文档的根节点
			List<String> cululist = new ArrayList();
			Map pagemap = new HashMap();
			sqlBuffer = "  ";
			collectPageParams(root,cululist,pagemap);
			reMap = computePageInfo(pagemap);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return reMap;
	}
	
	
	/**
	 * pageNo counts from 1: pageNo 3 with pageSize 20 skips 40 rows and returns up to 20. A
	 * missing pageNo or pageSize throws on toString, is caught, and the method returns null.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private List queryPage(String sql,List cululist,Map pagemap) 
	{
		Session se = null;
		List mlist=null;
		try {
			se =  HibernateUtilOther.currentSession();
			se.getTransaction().begin();
			SQLQuery query  =  se.createSQLQuery(sql);
			for(Object str: cululist)
			{
				query.addScalar(str.toString(), Hibernate.STRING);			
			}
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			/**
			 * @param startRow 整型，表示在分页查询时候实际的行号
			 * @param maxResults 需要返回的查询结果数量。
			 * 
			 */
			if (Integer.valueOf(pagemap.get("pageSize").toString()) != 0)//pageSize为0时不分页
			{
				query.setFirstResult((Integer.valueOf(pagemap.get("pageNo").toString())-1)*Integer.valueOf(pagemap.get("pageSize").toString()));
				query.setMaxResults(Integer.valueOf(pagemap.get("pageSize").toString()));
			}
			else
			{
				System.out.println("pageSize为0不分页!");
			}
			mlist = query.list();
			se.getTransaction().commit();
		} catch (Exception e) {
			 try {
					se.getTransaction().rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()); 
		}
		return mlist;
	};
	
	
	/**
	 * The count query must return one value whose text parses as an integer; if any step before
	 * the puts fails, the map is returned empty.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private Map computePageInfo(Map pagemap)
	{
		Session se = null;
		int totalPages = 0;//总页数
		int totalRows=0;//总记录数
		int pageSize = 0;   //每页显示个数
		int pageNo=0;		//当前页码
		Map reMap = new HashMap();
		try {
			se =  HibernateUtilOther.currentSession();
			se.getTransaction().begin();
			SQLQuery query  =  se.createSQLQuery(pagemap.get("sqlTotalRow").toString());
			pageNo = Integer.valueOf(pagemap.get("pageNo").toString());
			totalRows = Integer.valueOf(query.uniqueResult().toString());
			pageSize = Integer.valueOf(pagemap.get("pageSize").toString());
			if(pageSize == 0)
			{
				totalPages = 1;
				System.out.println("pageSize为0不分页!");
			}
			else
			{
				// Rounds up, e.g. 45 rows with pageSize 20 gives ceil(2.25) = 3 pages, and 0 rows
				// gives 0 pages.
				totalPages = (int) Math.ceil(Double.valueOf(Integer.toString(totalRows))/Double.valueOf(Integer.toString(pageSize)));
			}
			reMap.put("pageNo", pageNo);
			reMap.put("totalRows", totalRows);
			reMap.put("pageSize", pageSize);
			reMap.put("totalPages", totalPages);
			se.getTransaction().commit();
		} catch (Exception e) {
			 try {
					se.getTransaction().rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()); 
		}
		return reMap;
	}
	
    /**
     * Walks the tree depth-first: the root, which has no parent, sets tableName, and every other
     * element at any depth adds an insert whose columns are its attribute names, e.g. <row a="1"
     * b=""/> gives "insert into t ( a,  b ) values ( ?,  ? );" with values ["1", " "]. An
     * exception while building one element is printed and the walk still goes on into its
     * children.
     */
    private void appendInsertSql(Element root) {
    	
    	List<Element> nodes =root.elements();	     	
    	try
    	{       		
	    	 if (root.getParent() != null) //属性节点，根节点  		  
	    	 {		    		
		    		  String INSERT_colums="";	//列名
		    	      String INSERT_value="" ; 	//列值
		    	      List<Attribute> ats = root.attributes(); // 拿到root对象上的属性集合，注意它和root.elements()是不同的集合，
		    	      int alen=root.attributeCount();	     	      
		    	      attributeIndex = 0;
			    	  for (Object eachAttr : ats)  
			    	  {
			    	       attributeIndex ++;
			    	       Attribute attr = (Attribute) eachAttr; 		
			    	       String it_value="";  
						   // An empty attribute value is bound as a single space instead of an
						   // empty string.
						   if(attr.getValue().toString().length()==0)
								it_value=" ";
						   else 
								it_value=attr.getValue();
			    			   
			    	       // Only the last attribute gets no trailing comma, so the column and
			    	       // placeholder lists stay well formed.
			    	       if (attributeIndex == alen)
			    	       {
			    	    	   INSERT_colums +=" "+attr.getName()+" "; // 属性名转列名   						
			    	       }
			    	       else
			    	       {
			    	    	   INSERT_colums +=" "+attr.getName()+", ";
			    	       }
			    	            
			    	       if (attributeIndex == alen)
			    	       {
			    	    	   INSERT_value +=" ? "; 		    	       		    	      
			    	       }
			    	       else
			    	       {
			    	    	   INSERT_value +=" ?, "; 
			    	       }		    	       		    		
			    	       valueList.add(it_value);
			    	  } 
				      sqlBuffer += " insert into "+tableName+" ("+INSERT_colums+") values ("+INSERT_value+"); \n ";
			}
			else
			{		    		
				tableName = root.attributeValue("ID");
			}
	    	}catch(Exception ex){ex.printStackTrace();}
	    	  	 if (nodes.size() != 0) {  
					// 遍历所有子节点  
					for (Element element : nodes) 
					{  
						appendInsertSql(element);  
					} 
			    }   
    	}
        
        /**
         * The first attribute is the key: its name goes in the where clause and its value is bound
         * last, while the rest form the set list. E.g. <row id="5" name="" age="3"/> gives "update
         * t set name = ?,  age = ?  where id = ?;" with values [" ", "3", "5"].
         */
        private void appendUpdateSql(Element root) {
        	
        	List<Element> nodes =root.elements();	     	
	    	try
	    	{       		
		    	 if (root.getParent() != null) //属性节点，根节点  		  
		    	 {		    		
		    		      String condition0=""; String condition1="";String condition2="";
			    	      List<Attribute> ats = root.attributes(); // 拿到root对象上的属性集合，注意它和root.elements()是不同的集合，
			    	      int alen=root.attributeCount();	     	      
			    	      attributeIndex = 0;
				    	  for (Object eachAttr : ats)  
				    	  {
				    	       attributeIndex ++;
				    	       Attribute attr = (Attribute) eachAttr; 		
				    	       String it_value="";  
				    	       
							   if(attr.getValue().toString().length()==0)
									it_value=" ";
							   else 
									it_value=attr.getValue();
							   
				    	       if (attributeIndex == 1)
				    	       {		    	    	   		
					               condition1=attr.getName();
					               // The key value is taken as it is, so an empty key is bound as
					               // an empty string rather than a space.
					               condition2=attr.getValue();
				    	       }
				    	       else
				    	       {
				    	    	   if (attributeIndex == alen)
				    	    	   {
				    	    		   condition0 +=" "+attr.getName()+" "+"= ? "; 		    	       		    	      
				    	    	   }
				    	    	   else
				    	    	   {
				    	    		   condition0 +=" "+attr.getName()+" "+"= ?, "; 		    	       		    	      
				    	    	   }		    			   				    			    
				    	    	   valueList.add(it_value);
				    	       }
				    	      		    	       		    		
				    	  } 
					      // Added after all set values so it lines up with the trailing where
					      // placeholder.
					      valueList.add(condition2);
					      sqlBuffer += " update  "+tableName+" set "+condition0+" where "+condition1+" = ?;  \n ";
					}
					else
					{		    		
						tableName = root.attributeValue("ID");
					}
		    	}catch(Exception ex){ex.printStackTrace();}
		    	  	 if (nodes.size() != 0) {  
						// 遍历所有子节点  
						for (Element element : nodes) 
						{  
							appendUpdateSql(element);  
						} 
				    }   
	    	}
        
	        /**
	         * Only the first attribute shapes the statement, e.g. <row id="5" name="x"/> gives
	         * "delete from t where id = ?;" with value "5"; later attributes do not change the SQL
	         * or the bound values.
	         */
	        private void appendDeleteSql(Element root) {
	        	
	        	List<Element> nodes =root.elements();	     	
		    	try
		    	{       		
			    	 if (root.getParent() != null) //属性节点，根节点  		  
			    	 {		    		
			    		  String INSERT_colums="";							//列名
			    		  String WHERE_colum="";							//条件列名
			    	      String INSERT_value="" ; 							//条件列值
			    	      List<Attribute> ats = root.attributes(); 			// 拿到root对象上的属性集合，注意它和root.elements()是不同的集合，
			    	      int alen=root.attributeCount();	     	      
				    	  attributeIndex = 0;
				    	  for (Object eachAttr : ats)  
				    	  { 
				    	       attributeIndex ++;
				    	       Attribute attr = (Attribute) eachAttr; 		
				    	         
				    	       if (attributeIndex == 1)
				    	       {		    	    	   		
					               WHERE_colum=attr.getName();
					               INSERT_value=attr.getValue();
				    	       }
				    	       
				    	       if (attributeIndex == alen)
				    	       {
				    	    	   INSERT_colums +=" "+attr.getName(); // 属性名转列名   						
				    	       }
				    	       else
				    	       {
				    	    	   INSERT_colums +=" "+attr.getName()+", ";
				    	       }
				    	  } 
					      valueList.add(INSERT_value);
					      sqlBuffer += " delete  from  "+tableName+"  where "+WHERE_colum+" = ?; \n ";
					}
					else
					{		    		
						tableName = root.attributeValue("ID");
					}
		    	}catch(Exception ex){ex.printStackTrace();}
		    	  	 if (nodes.size() != 0) {  
						// 遍历所有子节点  
						for (Element element : nodes) 
						{  
							appendDeleteSql(element);  
						} 
				    }   
	    	}
	        
		        /**
		         * The first attribute is the condition, and all attribute names, the first
		         * included, form the select list, e.g. <row id="5" name=""/> gives "select id,name
		         * from t where id = ? " with value "5". No semicolon is added, so the text is one
		         * select.
		         */
		        private void appendSelectSql(Element root) {
		        	
		        	List<Element> nodes =root.elements();	     	
			    	try
			    	{       		
				    	 if (root.getParent() != null) //属性节点，根节点  		  
				    	 {		    		
				    		 String INSERT_colums="";	//条件列名
				    	     String INSERT_value="" ; 	//条件列值
				    	     String WHERE_valu="";		//查询列
				    	     List<Attribute> ats = root.attributes(); // 拿到root对象上的属性集合，注意它和root.elements()是不同的集合，
				    	     int alen=root.attributeCount();	     	      
				    	     attributeIndex = 0;
					    	 for (Object eachAttr : ats)  
					    	 {
					    	       attributeIndex ++;
					    	       Attribute attr = (Attribute) eachAttr; 		
					    	         
					    	       if (attributeIndex == 1)
					    	       {		    	    	   		
						               INSERT_colums=attr.getName();
						               INSERT_value=attr.getValue();						              
					    	       }
					    	       
					    	       if (attributeIndex == alen)
					    	       {
					    	    	   WHERE_valu += attr.getName(); // 属性名转列名   						
					    	       }
					    	       else
					    	       {
					    	    	   WHERE_valu += attr.getName()+",";
					    	       }
					    	       				    	       		    		
					    	  } 
					    	 // Overwrites columnList with this element's names so the query
					    	 // registers exactly the columns it selects.
					    	 columnList = WHERE_valu;
						     valueList.add(INSERT_value);
						     sqlBuffer += " select "+WHERE_valu+" from  "+tableName+"  where "+INSERT_colums+" = ? ";
						     /**
						      * columnList：要查找的数据列，用逗号隔开
						      * tableName：表名
						      * INSERT_colums = INSERT_value：查找条件值
						      */
						}
						else
						{		    			tableName = root.attributeValue("ID");
						}
			    		}catch(Exception ex){ex.printStackTrace();}
			    	  	 if (nodes.size() != 0) {  
							// 遍历所有子节点  
							for (Element element : nodes) 
							{  
								appendSelectSql(element);  
							} 
					    }   
		    		}

    /**
     * The root stores pageNo, pageSize and sqlTotalRow into pagemap as strings, null when the
     * attribute is absent. Descendants contribute a "col" attribute, split and trimmed into
     * cululist, and a "sql" attribute appended to sqlBuffer; other attributes are ignored.
     */
    private void collectPageParams(Element root,List cululist,Map pagemap) {
    	
    	List<Element> nodes =root.elements();	     	
    	try
    	{
	    	 if (root.getParent() != null) //属性节点，根节点  		  
	    	 {		    		
		    	    String INSERT_colums="";	//列名
		    	    List<Attribute> ats = root.attributes(); // 拿到root对象上的属性集合，注意它和root.elements()是不同的集合，
			    	for (Attribute attr : ats)  
			    	{
			    		if("col".equals(attr.getName()))
			    		{
			    			System.out.println(attr.getValue());
			    			String culoum[]=attr.getValue().split(",");
			    			for(int i=0;i<culoum.length;i++)
			    			{
			    				cululist.add(culoum[i].trim());	
			    			}
			    			System.out.println(cululist.toString());
			    		}
			    		if("sql".equals(attr.getName()))
			    		{
			    			// Text from each element with a sql attribute is appended in document
			    			// order with no separator.
			    			sqlBuffer = sqlBuffer + attr.getValue();
			    		}			    
			    	}
			}
			else
			{		    		
				tableName = root.attributeValue("ID");
				pagemap.put("pageNo", root.attributeValue("pageNo"));
				pagemap.put("pageSize", root.attributeValue("pageSize"));
				pagemap.put("sqlTotalRow", root.attributeValue("sqlTotalRow"));
				}
    	}catch(Exception ex){ex.printStackTrace();}
    	 if (nodes.size() != 0) 
    	 {
				for (Element element : nodes) 
				{  
					collectPageParams(element,cululist,pagemap);
				} 
		}  
    }   
    
	/**
	 * 
	 * Blob中的字节数组	
	 * @param blob
	 * @return
	 */
    private byte[]  readBlobBytes(Blob blob){
        // Reads exactly blob.length() bytes into one array; any exception while opening or reading
        // returns null.
        byte[] data = null;
        BufferedInputStream bin = null;
        try {
            bin = new BufferedInputStream(blob.getBinaryStream());
            data = new byte[(int) blob.length()];
            int len = data.length;
            int offset = 0;
            int read = 0;
            // A single read may return fewer bytes than asked, so it loops until the array is full
            // or the stream ends with -1.
            while (offset < len && (read = bin.read(data, offset, len - offset)) >= 0) {
                offset += read;
            }
        } catch (Exception e) {
            data = null;
        } finally {
            try {
                // Closing runs in finally whether or not reading succeeded; a failed close also
                // makes the result null.
                bin.close();
                bin = null;
            } catch (IOException e) {
                data = null;
            }
        }
        return data;
    }
	
	public static void main(String[] args) {
	}}
