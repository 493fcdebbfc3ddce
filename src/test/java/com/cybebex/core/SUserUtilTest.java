/*
 * Tests SUserUtil against an organisation written once for the class: four users linked by pUserID
 * whose userCode grows by three digits per level under Q9ORG, one of them tied to a Doc_Staff
 * employee through empID. The trees come back compressed and are read with unzip.
 */
package com.cybebex.core;

import static com.cybebex.core.CoreTestSupport.shape;
import static com.cybebex.core.CoreTestSupport.sql;
import static com.cybebex.core.CoreTestSupport.unzip;
import static org.junit.Assert.assertEquals;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** The users under an organisation code come back as a compressed tree. */
public class SUserUtilTest {

	@BeforeClass
	public static void organisation() {
		sql("delete from SUser where userID like 'suu-%'");
		sql("delete from Doc_Staff where stfID = ?", "suu-e1");
		sql("insert into Doc_Staff (stfID, stfName) values (?, ?)", "suu-e1", "王五");
		String insert = "insert into SUser (userID, pUserID, userCode, userName, canLogin, empID, psw) values (?, ?, ?, ?, 'Y', ?, 'suuPsw')";
		sql(insert, "suu-r", "", "Q9ORG", "suuRoot", "");
		sql(insert, "suu-a", "suu-r", "Q9ORG001", "suuA", "suu-e1");
		sql(insert, "suu-a1", "suu-a", "Q9ORG001001", "suuA1", "");
		sql(insert, "suu-b", "suu-r", "Q9ORG002", "suuB", "");
	}

	@Test
	public void usersUnderACodeComeBackAsATree() throws Exception {
		Element root = unzip(new SUserUtil().getTreeFromDB("Q9ORG"));
		// suu-a and suu-b sit under suu-r, and suu-a1 under suu-a.
		assertEquals("suu-r|Q9ORG|[suu-a|Q9ORG001|[suu-a1|Q9ORG001001|[]]suu-b|Q9ORG002|[]]", shape(root, "ID", "userCode"));
		Element a = root.element("Node");
		// pUserName is the parent's userName and empName the staff name found through empID.
		assertEquals("suuRoot/王五", a.attributeValue("pUserName") + "/" + a.attributeValue("empName"));
		// the stored passwords stay on the server
		assertEquals("null|[null|[null|[]]null|[]]", shape(root, "psw"));
	}

	@Test
	public void noLeafTreeDropsTheLeaves() throws Exception {
		// Users with no children, suu-a1 and suu-b, are dropped; suu-a stays because it has a
		// child.
		assertEquals("suu-r|null|[suu-a|null|[]]", shape(unzip(new SUserUtil().getTreeFromDBNoLeaf("Q9ORG")), "ID", "psw"));
	}
}
