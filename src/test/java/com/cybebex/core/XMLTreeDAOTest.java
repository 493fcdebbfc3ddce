/*
 * Saves a nested Node document through XMLTreeDAO into a scratch table that each test recreates,
 * then reads it back several ways: as a whole tree, as a tree filtered by an SQL fragment, as a
 * lazy tree with fetch and isBranch flags, as the root row and as one node's children.
 * CoreTestSupport.root and shape flatten a returned tree into one string of the named attributes,
 * with children in brackets. The second test checks that a later save replaces the tree, and that
 * a save failing on a duplicate ID or on malformed XML leaves the last saved tree as it was.
 */
package com.cybebex.core;

import static com.cybebex.core.CoreTestSupport.root;
import static com.cybebex.core.CoreTestSupport.shape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A tree saved to a table of its own and read back whole, filtered and lazily. */
public class XMLTreeDAOTest {

	static final String T = "xmltree_test";
	/**
	 * The remark in double quotes holds an apostrophe, so quoting is exercised on both save and
	 * read.
	 */
	static final String TREE = "<Node ID='null' name='公司' nodeFlag='0' remark='总部'>"
			+ "<Node ID='a' name='甲部' nodeFlag='0' remark=''><Node ID='a1' name='张三' nodeFlag='1' remark=\"O'Neil\"/></Node>"
			+ "<Node ID='b' name='乙部' nodeFlag='0' remark=''/></Node>";

	private final XMLDAO sql = new XMLDAO();
	private final XMLTreeDAO dao = new XMLTreeDAO();

	@Before
	public void createTable() {
		// code holds each node's place in the saved order, which the readers order by
		assertEquals("1", sql.executeSQL("drop table if exists " + T + "; create table " + T
				+ " (ID text primary key, pID text, code integer, name text, nodeFlag text, remark text)"));
	}

	@After
	public void dropTable() {
		sql.executeSQL("drop table " + T);
	}

	@Test
	public void savedTreeReadsBackWholeFilteredAndLazily() throws Exception {
		assertEquals("1", dao.saveTreeToDB(TREE, T));
		// code counts nodes in depth-first document order: root 0, 甲部 1, its child 张三 2, then 乙部
		// 3. The root's children come back with pID null, the root's own ID attribute.
		assertEquals("公司|null|0|总部|[甲部|null|1||[张三|a|2|O'Neil|[]]乙部|null|3||[]]",
				shape(root(dao.getTreeXMLFromDB(T)), "name", "pID", "code", "remark"));
		// The filter is appended to the query as given, so it starts with " and ". Here nodeFlag
		// '0' drops the leaf 张三.
		assertEquals("公司|[甲部|[]乙部|[]]", shape(root(dao.getTreeSqlXMLFromDB(T, " and nodeFlag = '0' ")), "name"));
		// Only the root and its direct children appear. fetch is true only for the root, whose
		// children are included. isBranch is true where the table holds children, so 甲部 is a
		// branch though its child is not fetched.
		assertEquals("公司|true|true|[甲部|false|true|[]乙部|false|false|[]]", shape(root(dao.getLazeTreeSqlXMLFromDB(T, "")), "name", "fetch", "isBranch"));
		// XMLDAOTest.sorted prints each row map with its keys in order, so the comparison does not
		// depend on map order. The root row carries no pID key.
		assertEquals("[{ID=null, code=0, name=公司, nodeFlag=0, remark=总部}]", XMLDAOTest.sorted(dao.getTreeRootItem(T)));
		assertEquals("[{ID=a1, code=2, fetch=false, isBranch=false, name=张三, nodeFlag=1, pID=a, remark=O'Neil}]",
				XMLDAOTest.sorted(dao.getTreeChildrenItemsBypID(T, "a", "")));
	}

	@Test
	public void savingReplacesTheTreeUnlessItFails() throws Exception {
		dao.saveTreeToDB(TREE, T);
		assertEquals("1", dao.saveTreeToDB("<Node ID='null' name='根'><Node ID='x' name='新'/></Node>", T));
		assertEquals("根|[新|[]]", shape(root(dao.getTreeXMLFromDB(T)), "name"));
		// Two siblings with the same ID break the primary key, and the save answers with the
		// database's message instead of "1".
		assertTrue(dao.saveTreeToDB("<Node ID='null' name='根'><Node ID='y'/><Node ID='y'/></Node>", T).contains("duplicate key"));
		assertTrue(dao.saveTreeToDB("<Node ID='null'>", T).startsWith("Error on line 1"));
		// Neither failed save altered the stored rows.
		assertEquals("根|[新|[]]", shape(root(dao.getTreeXMLFromDB(T)), "name"));
	}
}
