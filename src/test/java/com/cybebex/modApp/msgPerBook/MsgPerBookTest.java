/*
 * Inserts one contact with a known perID, lists the contact book through qryMsgPerBook and checks
 * that row's fields, then deletes the contact after the test.
 */
package com.cybebex.modApp.msgPerBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cybebex.core.XMLDAO;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The contact book as the client lists it. */
public class MsgPerBookTest {

	private final XMLDAO dao = new XMLDAO();

	@After
	public void clean() {
		dao.executeSQL("delete from MsgPerBook where perID = 'perbooktest-1'");
	}

	@Test
	public void contactsComeBackUnselected() {
		// The leading delete clears any row left by an earlier run, so the contact exists exactly
		// once.
		assertEquals("1", dao.executeSQL("delete from MsgPerBook where perID = 'perbooktest-1'; "
				+ "insert into MsgPerBook (perID, perName, mPhone) values ('perbooktest-1', '钱七', '13900000071')"));
		Map<?, ?> found = null;
		// If the contact is not listed, found stays null and the assertion below throws.
		for (Object row : new MsgPerBook().qryMsgPerBook()) {
			if ("perbooktest-1".equals(((Map<?, ?>) row).get("perID"))) {
				found = (Map<?, ?>) row;
			}
		}
		assertEquals("钱七 13900000071 false", found.get("perName") + " " + found.get("mPhone") + " " + found.get("selected"));
		assertEquals("", found.get("workDW"));
		// regDate is filled in although the insert did not set it.
		assertNotNull(found.get("regDate"));
	}
}
