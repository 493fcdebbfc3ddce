/*
 * Tests SUser with the user tree sent as GBK XML compressed by zip, as the client sends it, and
 * read back through unzip, comparing trees by chosen attributes with shape. It also checks that
 * passwords are not sent back and survive later saves, that null columns still give a tree, and
 * that menu check states are stored for each user separately.
 */
package com.cybebex.core;

import static com.cybebex.core.CoreTestSupport.root;
import static com.cybebex.core.CoreTestSupport.shape;
import static com.cybebex.core.CoreTestSupport.unzip;
import static com.cybebex.core.CoreTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.dom4j.Element;
import org.junit.Test;

/** The user tree, compressed as the client sends it, and the users' menu permissions. */
public class SUserTest {

	/**
	 * The root's ID is the text null; sut-b has an apostrophe in fullName and an empty password.
	 */
	private static final String USERS = "<Node ID=\"null\" userName=\"总部\" fullName=\"总部\" userDescription=\"\" psw=\"\" canLogin=\"N\">"
			+ "<Node ID=\"sut-a\" userName=\"sutA\" fullName=\"张三\" userDescription=\"经理\" psw=\"a1\" canLogin=\"Y\">"
			+ "<Node ID=\"sut-a1\" userName=\"sutA1\" fullName=\"李四\" userDescription=\"\" psw=\"b2\" canLogin=\"Y\"/>"
			+ "</Node>"
			+ "<Node ID=\"sut-b\" userName=\"sutB\" fullName=\"O'Neil\" userDescription=\"\" psw=\"\" canLogin=\"N\"/>"
			+ "</Node>";

	@Test
	public void savedUserTreeReadsBack() throws Exception {
		assertEquals("1", new SUser().saveToDB(zip(USERS)));
		Element read = unzip(new SUser().getTreeXML());
		String[] attrs = { "ID", "userName", "fullName", "userDescription", "canLogin" };
		assertEquals(shape(root(USERS), attrs), shape(read, attrs));
		// pAutoCode is the parent's code: 000 for the root, 000000 for its first child
		assertEquals("|[000|[000000|[]]000|[]]", shape(read, "pAutoCode"));
		// the passwords stay on the server: the tree brings none back, and saving it keeps them
		assertEquals("null|[null|[null|[]]null|[]]", shape(read, "psw"));
		// Only sut-a gets a psw attribute; the read tree carries none elsewhere.
		read.element("Node").addAttribute("psw", "a2");
		CoreTestSupport.sql("update SUser set psw = null where userID = ?", "sut-b");
		assertEquals("1", new SUser().saveToDB(zip(read.asXML())));
		// Ordered by userID: the root keeps its empty password, sut-a takes the new a2, sut-a1
		// keeps b2 from the first save and sut-b keeps the null set just before, so a missing psw
		// attribute leaves the stored value untouched.
		assertEquals("[, a2, b2, <null>]", CoreTestSupport.sql("select coalesce(psw, '<null>') from SUser where userID in (?, ?, ?, ?) order by userID",
				"null", "sut-a", "sut-a1", "sut-b").toString());
	}

	@Test
	public void nullColumnsStillBuildTheTrees() throws Exception {
		assertEquals("1", new SUser().saveToDB(zip(USERS)));
		CoreTestSupport.sql("update SUser set userDescription = null, fullName = null where userID = ?", "sut-a1");
		CoreTestSupport.sql("update SUser set pAutoCode = null where userID = ?", "null");
		// Null columns read back as empty attributes: sut-a1's null description becomes "".
		assertEquals("|[经理|[|[]]|[]]", shape(unzip(new SUser().getTreeXML()), "userDescription"));
		assertEquals("1", new SMenu().saveToDB(SMenuTest.MENU));
		CoreTestSupport.sql("update SModule set remark = null, flag = null where moduleID in (?, ?)", "null", "smt-a1");
		// The root's remark and smt-a1's remark r were set to null, so every node reads an empty
		// remark.
		assertEquals("|[|[|[]]|[]]", shape(root(new SUser().getAuthTreeXML("sut-p1")), "remark"));
	}

	@Test
	public void uncompressedBytesAnswerWithAMessage() throws Exception {
		// Plain GBK bytes are not zlib data, so saving answers a message instead of "1".
		assertNotEquals("1", new SUser().saveToDB(USERS.getBytes("GBK")));
	}

	@Test
	public void checkedStatesReadBackPerUser() throws Exception {
		assertEquals("1", new SMenu().saveToDB(SMenuTest.MENU));
		CoreTestSupport.sql("delete from SModUserPermission where userID in (?, ?)", "sut-p1", "sut-p2");
		String tree = new SUser().getAuthTreeXML("sut-p1");
		assertEquals("unchecked|[unchecked|[unchecked|[]]unchecked|[]]", shape(root(tree), "state"));
		Element t = root(tree);
		t.addAttribute("state", "checked");
		// Checks the root and smt-a1, the first child of the first menu node, leaving smt-a and
		// smt-b unchecked.
		t.element("Node").element("Node").addAttribute("state", "checked");
		assertEquals("1", new SUser().InsertSModUserPermission(t.asXML(), "sut-p1"));
		assertEquals("1", new SUser().InsertSModUserPermission(tree, "sut-p2"));
		// smt-a reads back unchecked though its child is checked: each node keeps the state it was
		// sent with.
		assertEquals("checked|[unchecked|[checked|[]]unchecked|[]]", shape(root(new SUser().getAuthTreeXML("sut-p1")), "state"));
		// sut-p2 saved the untouched tree, so its states stay all unchecked whatever sut-p1 holds.
		assertEquals(shape(root(tree), "state"), shape(root(new SUser().getAuthTreeXML("sut-p2")), "state"));
	}
}
