/*
 * Turns XML messages into SQL and runs native SQL through the Hibernate session from
 * HibernateUtil. Writes return "1" or an error message, and reads return lists of column maps,
 * byte arrays or page totals. Each XML method parses the text with parseXml, resets the shared sql
 * and values fields, then walks the tree recursively with a buildXxxSql or collectPageParams
 * method: the root's ID attribute supplies the table name and every deeper element adds one
 * statement or query part. The assembled text and its positional values then go to executeSQL,
 * quryGetMapList or queryPage. Each database method begins a transaction on the current session
 * and commits it, or rolls it back when it catches an error; when the dialect name contains
 * "Oracle", write statements are wrapped in a begin ... end; block.
 */
package com.cybebex.core;

import com.cybebex.db.HibernateUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Transaction;
import org.hibernate.transform.Transformers;
import org.xml.sax.SAXException;

public class XMLDAO {
	/**
	 * 1-based position of the attribute being handled. Each builder resets it to 0 for every
	 * element and compares it with the attribute count to find the first attribute (the key) and
	 * the last one (no trailing comma).
	 */
	private int attributeIndex = 0; // 当前属性序号

	/**
	 * Accumulates statement text across recursive builder calls. The public XML methods reset it
	 * to blanks before each build, and collectPageParams appends each sql attribute to it.
	 */
	private String sql = ""; // 创建sql的sql字符串
	/**
	 * Set by buildSelectSql to the comma-joined attribute names of the element it handled last,
	 * then passed to quryGetMapList as the scalar column list.
	 */
	private String columns = ""; // 查询的记录实体的字段名字符串,逗号拼接,用于select查询
	/**
	 * Taken from the root element's ID attribute. Builders visit the root before its children, so
	 * it is set before any child statement uses it.
	 */
	private String tableName = ""; // 表名
	/**
	 * Values for the ? marks in the order they appear in sql, bound by position, so builders must
	 * add them in the same order as the marks. Because this state lives in fields, one instance
	 * handles one XML call at a time.
	 */
	private List values = new ArrayList<Object>(); // 依次绑定到sql中?的值

	/* ===================== 查询记录实体、增、删、改 ======================= */
	/**
	 * 执行添加、删除、更新
	 * 
	 * @param sqlText
	 *            sql语句
	 * @return 成功返回1,否则返回错误信息
	 */
	public String executeSQL(String sqlText) {
		// Delegates with no parameters, so sqlText must contain no ? marks.
		return executeSQL(sqlText, new Object[0]);
	}

	/**
	 * 执行添加、删除、更新,params依次绑定到sql中的?
	 */
	private String executeSQL(String sqlText, Object[] params) {
		org.hibernate.Session session = null;
		try {
			session = HibernateUtil.currentSession();
			// Wrapping lets Oracle run the semicolon-terminated statements the builders produce,
			// several at once if needed, as one anonymous block.
			if (HibernateUtil.dialect.contains("Oracle")) {
				sqlText = "begin " + sqlText + " end;";
			}
			session.getTransaction().begin();
			SQLQuery query = session.createSQLQuery(sqlText);
			// Hibernate's positional parameters here start at 0, unlike the JDBC indices in
			// queryBlobJdbc, which start at 1.
			for (int i = 0; i < params.length; i++) {
				query.setParameter(i, params[i]);
			}
			query.executeUpdate();
			session.getTransaction().commit();
			// Success is the string "1"; any other return is an error message from the catch
			// below.
			return "1";
		} catch (Exception e) {
			try {
				// A failed rollback is only printed, so the original error still reaches the
				// caller.
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			// 用log4j记录错误日志
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					e.getCause().getMessage());
			// The error text is the cause's message rather than the wrapper exception's own.
			return e.getCause().getMessage();
		}
	}

	/**
	 * 查询记录实体，比如select * from A，写查询列名,get,这种方式可预防数据库字段被修改导致的程序错误
	 * 
	 * @param sqlText
	 *            sql语句
	 * @param colNames
	 *            由逗号拼接的数据表字段名
	 * @return List实体,
	 */
	public List quryGetMapList(String sqlText, String colNames) {
		return quryGetMapList(sqlText, colNames, new Object[0]);
	}

	/**
	 * 同上,params依次绑定sql里的?参数
	 */
	public List quryGetMapList(String sqlText, String colNames, Object[] params) {
		org.hibernate.Session session = null;
		List results = null;
		try {
			/* 如果TNS方式连接数据库区分大写小写，这里使用该方法必须是大写字段,大写，逗号分隔的序列数组 */
			List listColNames = new ArrayList<String>();
			// Splitting on commas and trimming turns "ID , NAME" into [ID, NAME]; each name must
			// match a result column alias exactly, including case.
			String[] strColNames = colNames.split(",");
			for (int i = 0; i < strColNames.length; i++) {
				listColNames.add(strColNames[i].trim());
			}
			System.out.println(listColNames.toString());

			session = HibernateUtil.currentSession();
			session.getTransaction().begin();

			SQLQuery sqlQuery = session.createSQLQuery(sqlText);
			for (int i = 0; i < params.length; i++) {
				sqlQuery.setParameter(i, params[i]);
			}

			for (Object temp : listColNames) {
				// Every listed column is read as a String, and only listed columns appear in the
				// result maps.
				sqlQuery.addScalar(temp.toString(), Hibernate.STRING);
			}

			// Each row becomes a Map keyed by those aliases, for example {ID=5, NAME=x}.
			sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			results = sqlQuery.list();

			session.getTransaction().commit();
			return results;
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// On failure the list holds one String message instead of maps, so callers must check
			// the type of the first element, as seleteOneRowFromTab does.
			results = new ArrayList<Object>();
			results.add(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			e.printStackTrace();
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			return results;
		}
	}
	
	/**
	 * 查询记录实体，比如select * from A，写查询列名,get,这种方式可预防数据库字段被修改导致的程序错误
	 * 
	 * @param sqlText
	 *            sql语句
	 * @param colNames
	 *            由逗号拼接的数据表字段名
	 * @return List实体,
	 * @remark 有可控的限制查询结果数
	 */
	public List quryGetMapMaxList(String sqlText, String colNames, int maxRows) {
		org.hibernate.Session session = null;
		List results = null;
		try {
			/* 如果TNS方式连接数据库区分大写小写，这里使用该方法必须是大写字段,大写，逗号分隔的序列数组 */
			List listColNames = new ArrayList<String>();
			String[] strColNames = colNames.split(",");
			for (int i = 0; i < strColNames.length; i++) {
				listColNames.add(strColNames[i].trim());
			}
			System.out.println(listColNames.toString());

			session = HibernateUtil.currentSession();
			session.getTransaction().begin();

			// Unlike quryGetMapList, no parameters are bound here, so sqlText must be complete.
			SQLQuery sqlQuery = session.createSQLQuery(sqlText);

			for (Object temp : listColNames) {
				sqlQuery.addScalar(temp.toString(), Hibernate.STRING);
			}

			sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			// Caps the rows Hibernate returns; 10 yields at most the first 10 rows of the result.
			sqlQuery.setMaxResults(maxRows);
			results = sqlQuery.list();

			session.getTransaction().commit();
			return results;
		} catch (Exception e) {
			try {
				session.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			results = new ArrayList<Object>();
			results.add(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			e.printStackTrace();
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			return results;
		}
	}

	/**
	 * 更新一个blob字段
	 * 
	 * @param keyColumn
	 *            主键列名,where参数左边
	 * @param keyValue
	 *            主键列值,作为参数绑定
	 * @param table
	 *            表名
	 * @param blobColumn
	 *            blob的列名
	 * @param blob
	 *            blob内容
	 * @return String:1或错误信息
	 */
	public String updateBlob(String keyColumn, String keyValue, String table,
			String blobColumn, byte[] blob) {
		String sql = "";
		org.hibernate.Session s = null;

		try {
			// 拼接sql语句
			sql = "update " + table + " set  " + blobColumn + " = ? where "
					+ keyColumn + " = ?; ";
			// Table and column names are spliced into the text while the two values are bound, so
			// table, blobColumn and keyColumn must be plain identifiers.
			s = HibernateUtil.currentSession();
			// 判断数据库种类,ORACLE数据库外面要包括begin end;
			if (HibernateUtil.dialect.contains("Oracle")) {
				sql = "begin " + sql + " end;";
			}
			s.getTransaction().begin();
			SQLQuery q = s.createSQLQuery(sql);
			// 用setBinary绑定blob参数,再绑定主键值
			q.setBinary(0, blob);
			// Index 0 is the blob (first ?) and index 1 the key (second ?), matching their order
			// in the text.
			q.setParameter(1, keyValue);

			// 开始修改blob...
			q.executeUpdate();
			s.getTransaction().commit();
			return "1";
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					e.getCause().getMessage());
			return e.getCause().getMessage();
		}

	}

	/**
	 * 用JDBC的PreparedStatement更新一个blob字段
	 * 
	 * @param keyColumn
	 *            主键列名
	 * @param keyValue
	 *            主键列值
	 * @param table
	 *            表名
	 * @param blobColumn
	 *            blob列名
	 * @param blob
	 *            blob内容
	 * @return String:1或错误信息
	 */
	private String updateBlobPrepared(String keyColumn, String keyValue,
			String table, String blobColumn, byte[] blob) {
		String sql = "";
		org.hibernate.Session s = null;
		try {
			sql = "update " + table + " set  " + blobColumn + " = ? where "
					+ keyColumn + " = ?; ";
			/* 判断数据库种类 */
			s = HibernateUtil.currentSession();
			if (HibernateUtil.dialect.contains("Oracle")) {
				sql = "begin " + sql + " end;";
			}
			Transaction trans = s.beginTransaction();
			// Works on the session's JDBC connection, so indices start at 1; the statement runs
			// inside the transaction begun above.
			java.sql.PreparedStatement pstm = s.connection().prepareStatement(
					sql);
			java.io.InputStream stream = new ByteArrayInputStream(blob);
			System.out.print(stream.available());
			// For a ByteArrayInputStream, available() is the number of unread bytes, here the full
			// blob length, which is passed as the stream length.
			pstm.setBinaryStream(1, stream, stream.available());
			pstm.setString(2, keyValue);
			pstm.executeUpdate();

			trans.commit();
			return "1";
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			// 用log4j记录错误日志
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					e.getCause().getMessage());
			return e.getCause().getMessage();
		}

	}

	/**
	 * 用JDBC查询blob字段
	 * 
	 * @param sqlText
	 *            sql语句
	 * @param blobColumn
	 *            blob的列名字
	 * @return byte
	 */
	private byte[] queryBlobJdbc(String sqlText, String blobColumn, Object[] params) {
		org.hibernate.Session session = HibernateUtil.currentSession();
		Transaction trans = session.beginTransaction();
		java.sql.PreparedStatement pstm = null;
		java.sql.ResultSet rs = null;
		byte[] result = null;
		try {
			// Raw JDBC, so the i-th param binds to index i+1.
			pstm = session.connection().prepareStatement(sqlText);
			for (int i = 0; i < params.length; i++) {
				pstm.setObject(i + 1, params[i]);
			}
			rs = pstm.executeQuery();
			// When several rows match, each overwrites result, leaving the last row's bytes; with
			// no rows result stays null.
			while (rs.next()) {
				// The column is looked up by label, so quryGetBolb's whole colNames string must
				// name exactly one column.
				result = rs.getBytes(blobColumn);
			}
			// Commits before the result set and statement are closed.
			trans.commit();
			rs.close();
			pstm.close();
		} catch (java.sql.SQLException e) {
			try {
				// Only SQLException is caught here; other exceptions propagate to the caller.
				trans.rollback();
				rs.close();
				pstm.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		if (result != null)
			System.out.println("blob.length:" + result.length);
		return result;
	}

	/**
	 * 查询blob字段,以java流返回
	 * 
	 * @param sqlText
	 *            sql语句
	 * @param colNames
	 *            blob的列名字
	 * @return InputStream,blob为空或没有记录时为null
	 */
	public InputStream quryGetBolbInputStream(String sqlText, String colNames) {
		byte[] blob = quryGetBolb(sqlText, colNames);
		// A null array gives a null stream; any array, even an empty one, gives a stream over it.
		InputStream stream = blob == null ? null : new ByteArrayInputStream(blob);
		return stream;
	}

	/**
	 * 查询blob字段,以byte[]返回
	 * 
	 * @param sqlText
	 *            sql语句
	 * @param colNames
	 *            列名
	 * @return byte
	 */
	public byte[] quryGetBolb(String sqlText, String colNames) {
		return quryGetBolb(sqlText, colNames, new Object[0]);
	}

	/**
	 * 同上,params依次绑定sql里的?参数
	 */
	public byte[] quryGetBolb(String sqlText, String colNames, Object[] params) {
		org.hibernate.Session session = null;
		List results = null;
		java.sql.ResultSet result = null;
		// Starts as an empty array and is what the catch returns, so errors yield zero bytes
		// rather than null.
		byte[] blob = new byte[0];
		InputStream stream = null;
		try {
			/* 如果TNS方式连接数据库区分大写小写，这里使用该方法必须是大写字段,大写，逗号分隔的序列数组 */
			List listColNames = new ArrayList<String>();
			String[] strColNames = colNames.split(",");
			for (int i = 0; i < strColNames.length; i++) {
				listColNames.add(strColNames[i].trim());
			}

			/* ORACLE下sql加上for update */
			if (HibernateUtil.dialect.contains("Oracle")) {
				// Under Oracle the query gets a for update clause, locking the selected rows until
				// the commit below.
				sqlText += " for update ";
			}
			/* PostgreSQL下用JDBC读取blob */
			if (HibernateUtil.dialect.contains("PostgreSQL")) {
				// PostgreSQL reads go to queryBlobJdbc with the same params; the parsed column
				// list is not used on that path.
				return queryBlobJdbc(sqlText, colNames, params);
			}

			System.out.println(listColNames.toString());

			session = HibernateUtil.currentSession();
			session.getTransaction().begin();

			SQLQuery sqlQuery = session.createSQLQuery(sqlText);
			for (int i = 0; i < params.length; i++) {
				sqlQuery.setParameter(i, params[i]);
			}

			for (Object temp : listColNames) {
				// Each listed column is mapped as a Blob.
				sqlQuery.addScalar(temp.toString(), Hibernate.BLOB);
			}

			sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

			results = sqlQuery.list();
			// Only the first row is read; with no rows get(0) throws and the catch returns the
			// empty array.
			Map m = (Map) results.get(0);
			// The key is colNames as given, so it must be one column name matching the alias
			// exactly, for example "CONTENT" and not "CONTENT, NAME".
			Blob b = (Blob) m.get(colNames);
			if (b == null) {
				// A null blob still commits before returning null.
				session.getTransaction().commit();
				return null;
			}
			System.out.print("blob.length:" + b.length());
			// Blob positions start at 1; the length is cast to int and the whole content is read
			// into one array.
			blob = b.getBytes(1, (int) b.length());

			session.getTransaction().commit();
			return blob;
		} catch (Exception ex) {
			try {
				session.getTransaction().rollback();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
			// 用log4j记录错误日志
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			return blob;
		}
	}

	/**
	 * 解析xml字符串,不加载外部实体和外部DTD
	 * 
	 * @param xml
	 *            xml字符串
	 * @return Document
	 */
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// Turns off external general and parameter entities and external DTD loading, so such
			// references are not fetched from outside the given string.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// If the parser does not support a feature, the error is only printed and parsing
			// still goes ahead.
			e.printStackTrace();
		}
		return reader.read(new StringReader(xml));
	}

	/* ========= 报文插表 ========== */
	/* 报文中表名 多条记录等待添加 */

	/**
	 * xml中批量增加记录
	 * 
	 * @param xml
	 *            三层结构,第一层表名,第二层记录,第三层字段
	 * @return String
	 */
	public String insertToTab(String xml) {
		Document doc = null;
		try {
			doc = parseXml(xml);
			System.out.println(doc.asXML());
			Element root = doc.getRootElement();
			// Resets the shared fields before building; otherwise leftovers from an earlier call
			// would be prepended to this statement and its values.
			this.sql = "  ";
			this.values.clear();
			buildInsertSql(root);
			// All statements built from the tree run in one executeSQL call, and so in one
			// transaction.
			return executeSQL(this.sql, this.values.toArray());
		} catch (DocumentException e) {
			e.printStackTrace();
			// Parse errors come back as the parser's message, through the same string channel as
			// database errors.
			return e.getMessage();
		}
	}

	/**
	 * Parses the XML, builds one UPDATE per non-root element with buildUpdateSql, and runs them
	 * together, returning "1" or an error message.
	 */
	public String updateTab(String xml) {
		Document doc = null;
		try {
			doc = parseXml(xml);
			System.out.println(doc.asXML());
			Element root = doc.getRootElement();
			this.sql = "  ";
			this.values.clear();
			buildUpdateSql(root);
			return executeSQL(this.sql, this.values.toArray());
		} catch (DocumentException e) {
			e.printStackTrace();
			return e.getMessage();
		}

	}

	/**
	 * Parses the XML, builds one DELETE per non-root element with buildDeleteSql, and runs them
	 * together, returning "1" or an error message.
	 */
	public String deleteFromTab(String xml) {
		Document doc = null;
		try {
			doc = parseXml(xml);
			System.out.println(doc.asXML());
			Element root = doc.getRootElement();
			this.sql = "  ";
			this.values.clear();
			buildDeleteSql(root);
			return executeSQL(this.sql, this.values.toArray());
		} catch (DocumentException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/* =============查询API返回xml,注意xml与其他方法不兼容============== */
	/**
	 * 已知表名和主键的值查询一条记录,两层结构:<br>
	 * 第一层的ID属性为表名,第二层第一个属性为主键及其值,其余属性为要查询的字段。<br>
	 * 查询结果作为属性写回第二层的第一个元素,空值写为空串;没有记录时原样返回,查询出错时返回错误信息。
	 * 
	 * @param xml
	 *            参考说明格式
	 * @return String
	 */
	public String seleteOneRowFromTab(String xml) {
		Document doc = null;
		try {
			doc = parseXml(xml);
			Element root = doc.getRootElement();
			// columns and sql are reset to a blank, so the builder's output starts fresh.
			this.columns = " ";
			this.sql = " ";
			this.values.clear();
			buildSelectSql(root);
			// columns such as "id,name" becomes the scalar list, so every requested attribute, the
			// key included, comes back as a string.
			List rows = quryGetMapList(this.sql, this.columns, this.values.toArray());
			// A first element that is not a Map is the error message placed there by
			// quryGetMapList.
			if (rows.size() > 0 && !(rows.get(0) instanceof Map))
				return rows.get(0).toString();
			// With no row the map is empty, so no attribute is added and the document returns as
			// parsed.
			Map map = rows.size() > 0 ? (Map) rows.get(0) : new HashMap();
			// Results go to the root's first child, which is the element the query was built from
			// when there is a single row element.
			Element firstRootChild = (Element) root.elements().get(0);
			Set<String> keyset = map.keySet();
			for (String key : keyset) {
				// dom4j's addAttribute replaces an attribute of the same name, so requested
				// attributes are overwritten with stored values and nulls become empty strings.
				firstRootChild.addAttribute(key, map.get(key) == null ? "" : map.get(key).toString());
			}
			return doc.asXML();
		} catch (DocumentException e) {
			e.printStackTrace();
			return e.getMessage();
		}

	}

	/*-----------------查询API返回List记录实体------------------*/
	/* 分页查询 比如查询表A所有内容在xml高数下面实现 ,两层结构 第一层分页规则 */
	/**
	 * 分页查询 比如查询表A所有内容在xml高数下面实现 ,两层结构 第一层分页规则 <br>
	 * String pageXML =" <?xml version=\"1.0\" encoding=\"GB2312\"?>\n"+
	 * " <TABLE ID=\"bfo_bmmodulewfitems\"  pageNo=\"1\" pageSize=\"5\" sqlTotalRow=\"select count(*) from bfo_bmmodulewfitems\"  >\n"
	 * + "<Row1  col=\"KEYVALUE , procType\"   /> \n"+
	 * "<Row2 sql=\" where WFCode = '1' and procType = '2'\" /> \n" + "</TABLE>";
	 * <br>
	 * 其中sqlTotalRow是键值表的总记录数sql,pageNo从1开始。<br>
	 * IDE format后
	 * <pre class="code">
	 * String pageXML = &quot; &lt;?xml version=\&quot;1.0\&quot;  encoding=\&quot;GB2312\&quot;?&gt;\n&quot;
	 * 			+ &quot; &lt;TABLE ID=\&quot;bfo_bmmodulewfitems\&quot;   pageNo=\&quot;1\&quot;  pageSize=\&quot;5\&quot;  sqlTotalRow=\&quot;select count(*) from bfo_bmmodulewfitems\&quot;  &gt;\n&quot;
	 * 			+ &quot;&lt;Row1  col=\&quot;KEYVALUE , procType\&quot;  /&gt; \n&quot;
	 * 			+ &quot;&lt;Row2 sql=\&quot; where WFCode = '1' and procType = '3' \&quot; /&gt; \n&quot;
	 * 			+ &quot;&lt;/TABLE&gt;&quot;;
	 * 
	 * @param xml
	 *            参考说明格式
	 * @return List实体,
	 */
	public List seletePageFromTab(String xml) {
		Document doc = null;
		java.util.List res = null;
		try {
			doc = parseXml(xml);
			System.out.println(doc.asXML());
			Element root = doc.getRootElement();
			List colNames = new ArrayList<String>();
			Map rules = new HashMap<String, String>();
			this.sql = "  ";
			// Collects column names from every col attribute and appends every sql attribute to
			// this.sql in document order; the root's pageNo, pageSize and sqlTotalRow go into
			// rules.
			collectPageParams(root, colNames, rules);
			// The statement run is exactly the concatenated sql attribute text.
			res = queryPage(this.sql, colNames, rules);
			return res;
		} catch (DocumentException e) {
			e.printStackTrace();
			// On a parse error res is still null.
			return res;
		}
	}

	/**
	 * 分页查询 比如查询表A所有内容在xml高数下面实现 ,两层结构 第一层分页规则 <br>
	 * String pageXML =" <?xml version=\"1.0\" encoding=\"GB2312\"?>\n"+
	 * " <TABLE ID=\"bfo_bmmodulewfitems\"  pageNo=\"1\" pageSize=\"5\" sqlTotalRow=\"select count(*) from bfo_bmmodulewfitems\"  >\n"
	 * + "<Row1  col=\"KEYVALUE , procType\"   /> \n"+
	 * "<Row2 sql=\" where WFCode = '1' and procType = '2'\" /> \n" + "</TABLE>";
	 * <br>
	 * 其中sqlTotalRow是键值表的总记录数sql,pageNo从1开始。<br>
	 * IDE format后
	 * <pre class="code">
	 * String pageXML = &quot; &lt;?xml version=\&quot;1.0\&quot;  encoding=\&quot;GB2312\&quot;?&gt;\n&quot;
	 * 			+ &quot; &lt;TABLE ID=\&quot;bfo_bmmodulewfitems\&quot;   pageNo=\&quot;1\&quot;  pageSize=\&quot;5\&quot;  sqlTotalRow=\&quot;select count(*) from bfo_bmmodulewfitems\&quot;  &gt;\n&quot;
	 * 			+ &quot;&lt;Row1  col=\&quot;KEYVALUE , procType\&quot;  /&gt; \n&quot;
	 * 			+ &quot;&lt;Row2 sql=\&quot; where WFCode = '1' and procType = '3' \&quot; /&gt; \n&quot;
	 * 			+ &quot;&lt;/TABLE&gt;&quot;;
	 * 
	 * @param xml
	 *            参考说明格式
	 * @return Map map.get("pageNo"),map.get("totalRows"),
	 *         map.get("pageSize"),map.get("totalPages")
	 */
	public Map seletePageFromTabTotalPages(String xml) {
		Document doc = null;
		Map returnMap = null;
		try {
			doc = parseXml(xml);
			System.out.println(doc.asXML());
			Element root = doc.getRootElement();
			List colNames = new ArrayList<String>();
			Map rules = new HashMap<String, String>();
			this.sql = "  ";
			collectPageParams(root, colNames, rules);
			// Only the count query in sqlTotalRow runs; computePageInfo reads rules alone, not the
			// collected columns or sql.
			returnMap = computePageInfo(rules);
			return returnMap;
		} catch (DocumentException e) {
			e.printStackTrace();
			// On a parse error the result is null.
			return returnMap;
		}
	}

	/**
	 * 执行指定页数的查询，第几页，多少行
	 * 
	 * @param sqlText
	 *            sql语句
	 * @param colNames
	 *            列名
	 * @param map
	 *            分页信息，map.get("pageNo")从1递增
	 * @return 返回list
	 */
	private List queryPage(String sqlText, List colNames, Map map) {
		org.hibernate.Session session = null;
		List results = null;
		try {
			/* TNS连接里面大小写重要,所以colNames需要和数据库大小写一样 */

			session = HibernateUtil.currentSession();
			session.getTransaction().begin();

			SQLQuery sqlQuery = session.createSQLQuery(sqlText);

			for (Object temp : colNames) {
				// Every paged column is read as a String, keyed by its alias in each row map.
				sqlQuery.addScalar(temp.toString(), Hibernate.STRING);
			}

			sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

			/* pageSize为0时不分页 */
			if (Integer.valueOf(map.get("pageSize").toString()) != 0) {
				// pageNo counts from 1: pageNo 3 with pageSize 5 skips (3-1)*5 = 10 rows and
				// returns rows 11 to 15.
				sqlQuery.setFirstResult((Integer.valueOf(map.get("pageNo")
						.toString()) - 1)
						* Integer.valueOf(map.get("pageSize").toString()));
				sqlQuery.setMaxResults(Integer.valueOf(map.get("pageSize")
						.toString()));
			} else {
				System.out.println("pageSize为0不分页!");
			}

			results = sqlQuery.list();

			session.getTransaction().commit();
			return results;
		} catch (Exception ex) {
			try {
				session.getTransaction().rollback();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
			// 用log4j记录错误日志
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			// Null when building or running the query fails before list() returns.
			return results;
		}
	}

	/**
	 * 根据分页信息返回页码、总行数、每页行数和总页数
	 * 
	 * @param map
	 *            分页信息
	 * @return map.get("pageNo"),map.get("totalRows"),
	 *         map.get("pageSize"),map.get("totalPages")
	 */
	private Map computePageInfo(Map map) {
		org.hibernate.Session session = null;
		int pageNo, nStart, nEnd, pageTotal = 0, recordTotal = 0;
		Map retMap = new HashMap();
		try {
			session = HibernateUtil.currentSession();
			session.getTransaction().begin();

			SQLQuery sqlQuery = session.createSQLQuery(map.get("sqlTotalRow")
					.toString());
			pageNo = Integer.valueOf(map.get("pageNo").toString());
			// The count query must return one value whose string form parses as an int.
			recordTotal = Integer.valueOf(sqlQuery.uniqueResult().toString());
			int pageSize = Integer.valueOf(map.get("pageSize").toString());
			if (pageSize == 0) {
				// pageSize 0 means everything is on a single page.
				pageTotal = 1;
				System.out.println("pageSize为0不分页!");
			} else {
				// Rounds up: 12 rows with pageSize 5 gives ceil(12.0 / 5.0) = ceil(2.4) = 3 pages,
				// while 10 rows gives exactly 2.
				pageTotal = (int) Math.ceil(Double.valueOf(Integer
						.toString(recordTotal))
						/ Double.valueOf(Integer.toString(pageSize)));
			}

			// The map is filled only after every value is computed, so a failure before this point
			// returns an empty map.
			retMap.put("pageNo", pageNo);
			retMap.put("totalRows", recordTotal);
			retMap.put("pageSize", pageSize);
			retMap.put("totalPages", pageTotal);

			session.getTransaction().commit();
		} catch (Exception ex) {
			try {
				session.getTransaction().rollback();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
			// 用log4j记录错误日志
			org.apache.log4j.Logger.getLogger("eisLogger").error(
					ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
		}
		return retMap;
	}

	// ======内部拼接sql的基本功能================//
	/*---------------------批量增加记录API内部使用------------------*/

	/**
	 * 私有方法，用于循环创建sql语句,根据标签层次，一次循环获取不同的sql语句。
	 * 
	 * @param ele
	 *            xml标签元素
	 */
	private void buildInsertSql(Element ele) {
		// Handles the element before its children, so the root sets tableName first; every deeper
		// element, at any depth, adds one INSERT built from its attributes.
		List elements = ele.elements();
		try {
			if (ele.getParent() != null) {
				String close = "";
				String columnValue = "";
				List listAttribute = ele.attributes();
				int maxAttributeNum = ele.attributeCount();

				this.attributeIndex = 0;
				for (Object obj : listAttribute) {
					this.attributeIndex++;
					Attribute attr = (Attribute) obj;
					String fieldValue = " ";
					// An empty attribute value is stored as a single space.
					if (attr.getValue().toString().length() == 0) {
						fieldValue = " ";
					} else {
						fieldValue = attr.getValue();
					}
					/* ========拼接insert语句并进行一次循环处理================= */
					// 组装列名
					if (this.attributeIndex == maxAttributeNum) {
						close += " " + attr.getName() + " ";
					} else {
						close += " " + attr.getName() + ", ";
					}
					// 组装值,值作为参数绑定
					if (this.attributeIndex == maxAttributeNum) {
						columnValue += " ? ";
					} else {
						columnValue += " ?, ";
					}
					// One value per ?, added in attribute order, which matches the order of the
					// marks.
					this.values.add(fieldValue);
				}
				this.sql += " insert into " + this.tableName + " (" + close
						+ ") values (" + columnValue + "); \n ";
			} else {
				this.tableName = ele.attributeValue("ID");
			}

		} catch (Exception e) {
			// An error for one element is printed and skipped; its children are still visited.
			e.printStackTrace();
		}
		if (elements.size() != 0) {
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Element elem = (Element) it.next();
				buildInsertSql(elem);
			}
		}
	}

	private void buildUpdateSql(Element ele) {
		List elements = ele.elements();

		try {
			if (ele.getParent() != null) {
				String close = "";
				String keyField = "";
				String keyValue = "";
				List listAttribute = ele.attributes();
				int maxAttributeNum = ele.attributeCount();

				this.attributeIndex = 0;
				for (Object obj : listAttribute) {
					this.attributeIndex++;
					Attribute attr = (Attribute) obj;
					String fieldValue = " ";
					if (attr.getValue().toString().length() == 0) {
						fieldValue = " ";
					} else {
						fieldValue = attr.getValue();
					}
					/* ========拼接update语句并进行一次循环处理================= */
					// 第一个属性为主键,其余组装为set子句
					if (this.attributeIndex == 1) {
						keyField = attr.getName();
						// The key value is kept as is, without the single-space substitution.
						keyValue = attr.getValue();
					} else if (this.attributeIndex == maxAttributeNum) {
						close += " " + attr.getName() + " = ? ";
						this.values.add(fieldValue);
					} else {
						close += " " + attr.getName() + " = ?, ";
						this.values.add(fieldValue);
					}
				}
				// The key is added after the SET values because its ? comes last in the statement.
				this.values.add(keyValue);
				this.sql += " update  " + this.tableName + " set " + close
						+ " where " + keyField + " = ?;  \n ";
			} else {
				this.tableName = ele.attributeValue("ID");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (elements.size() != 0) {
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Element elem = (Element) it.next();
				buildUpdateSql(elem);
			}
		}
	}

	private void buildDeleteSql(Element ele) {
		List elements = ele.elements();
		try {
			if (ele.getParent() != null) {
				String close = "";
				String keyField = "";
				String keyValue = "";
				List listAttribute = ele.attributes();
				int maxAttributeNum = ele.attributeCount();

				this.attributeIndex = 0;
				for (Object obj : listAttribute) {
					this.attributeIndex++;
					Attribute attr = (Attribute) obj;
					/* ========拼接delete语句并进行一次循环处理================= */
					// 第一个属性为主键
					if (this.attributeIndex == 1) {
						keyField = attr.getName();
						keyValue = attr.getValue();
						continue;
					} else if (this.attributeIndex == maxAttributeNum) {
						close += " " + attr.getName();
					} else {
						close += " " + attr.getName() + ", ";
					}
				}
				this.values.add(keyValue);
				this.sql += " delete  from  " + this.tableName + "  where "
						+ keyField + " = ?; \n ";
			} else {
				this.tableName = ele.attributeValue("ID");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (elements.size() != 0) {
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Element elem = (Element) it.next();
				buildDeleteSql(elem);
			}
		}
	}

	/*-------------查询记录API内部使用------------------*/

	/**
	 * 私有方法，用于循环创建sql语句,根据标签层次，一次循环获取不同的sql语句。
	 * 
	 * @param ele
	 *            xml标签元素
	 */

	private void buildSelectSql(Element ele) {
		List elements = ele.elements();
		try {
			if (ele.getParent() != null) {
				String close = "";
				String keyField = "";
				String keyValue = "";
				List listAttribute = ele.attributes();
				int maxAttributeNum = ele.attributeCount();

				this.attributeIndex = 0;
				for (Object obj : listAttribute) {
					this.attributeIndex++;
					Attribute attr = (Attribute) obj;
					/* ========拼接select语句并进行一次循环处理================= */
					// 第一个属性为主键
					if (this.attributeIndex == 1) {
						keyField = attr.getName();
						keyValue = attr.getValue();
					}
					// 组装列名
					if (this.attributeIndex == maxAttributeNum) {
						// Names are joined without spaces: id="5" name="" gives " select id,name
						// from  T  where id = ? " and columns "id,name".
						close += attr.getName();
					} else {
						close += attr.getName() + ",";
					}
				}
				// Overwritten for each element, so columns reflects the last element visited.
				this.columns = close;
				this.values.add(keyValue);
				this.sql += " select " + close + " from  " + this.tableName
						+ "  where " + keyField + " = ? ";
			} else {
				this.tableName = ele.attributeValue("ID");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (elements.size() != 0) {
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Element elem = (Element) it.next();
				buildSelectSql(elem);
			}
		}
	}

	// -------------分页方法内部调用------------//
	private void collectPageParams(Element ele, List colNames, Map rules) {

		List elements = ele.elements();
		try {
			if (ele.getParent() != null /* 不加这个，最外面的ID也会输出到sql语句里面去 */) {
				String close = "";
				List listAttribute = ele.attributes();
				int maxAttributeNum = ele.attributeCount();
				for (Object obj : listAttribute) {
					Attribute attr = (Attribute) obj;
					/* ========收集列名和查询条件================= */
					if ("col".equals(attr.getName())) {
						System.out.println(attr.getValue());
						String[] strColNames = attr.getValue().split(",");
						for (int i = 0; i < strColNames.length; i++) {
							colNames.add(strColNames[i].trim());
						}
						System.out.println(colNames.toString());
					}
					if ("sql".equals(attr.getName())) {
						// No separator is added, so each sql attribute must carry its own leading
						// space.
						this.sql += attr.getValue();
					}
				}
			} else {
				this.tableName = ele.attributeValue("ID");
				// Stored as strings, or null when absent; queryPage and computePageInfo parse
				// them.
				rules.put("pageNo", ele.attributeValue("pageNo"));
				rules.put("pageSize", ele.attributeValue("pageSize"));
				rules.put("sqlTotalRow", ele.attributeValue("sqlTotalRow"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (elements.size() != 0) {
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Element elem = (Element) it.next();
				collectPageParams(elem, colNames, rules);
			}
		}
	}

	private byte[] readBlob(java.sql.Blob b) {
		BufferedInputStream input = null;
		byte[] bs = null;
		try {
			input = new BufferedInputStream(b.getBinaryStream());
			// The array is sized from the blob length, cast to int.
			bs = new byte[(int) b.length()];
			int len = bs.length;
			int offset = 0;
			int read = 0;
			// A read may return fewer bytes than asked, so the loop continues from offset until
			// the array is full or the stream ends with -1.
			while (offset < len && (read = input.read(bs, offset, len
					- offset)) >= 0) {
				offset += read;
			}
			return bs;
		} catch (Exception ex) {
			// A failure while reading yields null, and the finally block still closes the stream.
			return null;
		} finally {
			try {
				input.close();
				input = null;
			} catch (IOException e) {
				// A failing close also returns null, overriding the return above.
				return null;
			}
		}
	}

	public static void main(String[] args) {
	}
}
