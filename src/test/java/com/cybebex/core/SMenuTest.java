/*
 * Round-trips a menu tree through SMenu: saveToDB answers "1" on success or a message otherwise,
 * and getTreeXML is compared with the saved tree by the ATTRS values of every node, in order.
 */
package com.cybebex.core;

import static com.cybebex.core.CoreTestSupport.root;
import static com.cybebex.core.CoreTestSupport.shape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The menu tree the client edits is saved to SModule and read back. */
public class SMenuTest {

	/**
	 * The root's ID is the text null, the apostrophe in one label exercises quoting, and smt-b
	 * lists flag first so the failure test can target it with one replace; SUserTest reuses this
	 * tree.
	 */
	static final String MENU = "<Node ID=\"null\" label=\"系统菜单\" modName=\"\" remark=\"根\" iconURL=\"\" flag=\"1\" menuStatus=\"0\" defDataAuthNo=\"\">"
			+ "<Node ID=\"smt-a\" label=\"用户管理\" modName=\"modApp/a.swf\" remark=\"\" iconURL=\"img/a.png\" flag=\"1\" menuStatus=\"1\" defDataAuthNo=\"D1\">"
			+ "<Node ID=\"smt-a1\" label=\"it's 权限\" modName=\"modApp/a1.swf\" remark=\"r\" iconURL=\"\" flag=\"1\" menuStatus=\"1\" defDataAuthNo=\"\"/>"
			+ "</Node>"
			+ "<Node ID=\"smt-b\" flag=\"1\" label=\"短信\" modName=\"modApp/b.swf\" remark=\"\" iconURL=\"\" menuStatus=\"0\" defDataAuthNo=\"\"/>"
			+ "</Node>";
	private static final String[] ATTRS = { "ID", "label", "modName", "remark", "iconURL", "flag", "menuStatus", "defDataAuthNo" };

	@Test
	public void savedMenuReadsBackAsTheSameTree() throws Exception {
		assertEquals("1", new SMenu().saveToDB(MENU));
		String xml = new SMenu().getTreeXML();
		assertEquals(shape(root(MENU), ATTRS), shape(root(xml), ATTRS));
		// The tree read back also holds pModuleID, the ID of the parent node: smt-a for smt-a1.
		assertEquals("smt-a", root(xml).element("Node").element("Node").attributeValue("pModuleID"));
	}

	@Test
	public void failedSaveKeepsTheOldMenu() throws Exception {
		assertEquals("1", new SMenu().saveToDB(MENU));
		// flag is numeric: the insert fails after the delete, and both are rolled back
		String answer = new SMenu().saveToDB(MENU.replace("ID=\"smt-b\" flag=\"1\"", "ID=\"smt-b\" flag=\"x\""));
		assertNotEquals("1", answer);
		assertEquals(shape(root(MENU), ATTRS), shape(root(new SMenu().getTreeXML()), ATTRS));
	}

	@Test
	public void malformedXmlAnswersWithAMessage() {
		// An unclosed root cannot be parsed; the answer is a message, not an exception.
		String answer = new SMenu().saveToDB("<Node ID=\"null\">");
		assertNotEquals("1", answer);
	}
}
