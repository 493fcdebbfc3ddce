/*
 * Exercises MsgDAO against the live database through XMLDAO. It covers three things: per-recipient
 * message cache rows, the MsgWillSend SMS queue with the msgConfig counter, and the online-user
 * list that EisFlexMsg subscriptions feed. clean runs before and after every test and deletes only
 * rows keyed by DST and PHONE, so other data in the same database is left alone. msgConfig is
 * shared and never deleted, so the counter test saves maxMsgCount first and writes it back in a
 * finally block.
 */
package com.cybebex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybebex.core.XMLDAO;
import com.cybebex.flexExt.EisFlexMsg;

import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Cached messages, queued SMS, the SMS count, and the users online for EisFlexMsg. */
public class MsgDAOTest {

	static final String DST = "msgdaotest-dst";
	static final String PHONE = "13900000172";

	private final XMLDAO dao = new XMLDAO();
	private final MsgDAO msg = new MsgDAO();

	@Before
	@After
	public void clean() {
		// Two statements go in one executeSQL call, separated by a semicolon. The constants are
		// spliced in unquoted, so they must stay free of quote characters.
		dao.executeSQL("delete from MsgPerBookCache where dstUserID = '" + DST + "'; delete from MsgWillSend where PhoneNum = '" + PHONE + "'");
	}

	/**
	 * Projects one column out of rows that come back as maps, keeping row order. A row lacking the
	 * key contributes null instead of failing.
	 */
	private static List<Object> column(List<?> rows, String name) {
		List<Object> values = new ArrayList<Object>();
		for (Object row : rows) {
			values.add(((Map<?, ?>) row).get(name));
		}
		return values;
	}

	@Test
	public void cachedMessagesAreKeptReadInOrderAndRemoved() throws Exception {
		// The DAO reports success as the string "1". The trailing quote in the body checks that a
		// quote character is stored and read back intact.
		assertEquals("1", msg.insertMsgPerBookCache("msgdaotest-1", "msgdaotest-s1", DST, "先到的'"));
		// The pauses keep the inserts apart in time. The assertion below expects the two s1 bodies
		// back in the order they were inserted.
		Thread.sleep(5);
		assertEquals("1", msg.insertMsgPerBookCache("msgdaotest-2", "msgdaotest-s2", DST, "乙"));
		Thread.sleep(5);
		assertEquals("1", msg.insertMsgPerBookCache("msgdaotest-3", "msgdaotest-s1", DST, "后到的"));

		// Wrapped in a TreeSet because only the set of the two senders is asserted, not the order
		// the query returns them in.
		assertEquals("[msgdaotest-s1, msgdaotest-s2]", new TreeSet<Object>(column(msg.selectAllCacheSrcUserID(DST), "srcUserID")).toString());
		assertEquals("[先到的', 后到的]", column(msg.selectMsgPerBookCache(DST, "msgdaotest-s1"), "body").toString());
		// Deletes by message id, so only the single s2 row goes and s1 remains the sole sender.
		assertEquals("1", msg.deleteMsgPerBookCache("msgdaotest-2"));
		assertEquals("[{srcUserID=msgdaotest-s1}]", msg.selectAllCacheSrcUserID(DST).toString());
		// Both remaining s1 rows match this recipient and sender, yet the expected answer is still
		// "1", so it signals success rather than a row count.
		assertEquals("1", msg.deleteMsgPerBookCacheBydstUserID(DST, "msgdaotest-s1"));
		assertEquals("[]", msg.selectAllCacheSrcUserID(DST).toString());
	}

	@Test
	public void smsIsQueuedAndTheCountStopsAtZero() {
		// addMsg is static and answers whether the row was queued.
		assertTrue(MsgDAO.addMsg(PHONE, "明天开会"));
		assertEquals("[{MsgText=明天开会}]", dao.quryGetMapList("select MsgText from MsgWillSend where PhoneNum = '" + PHONE + "'", "MsgText").toString());

		// The current limit is read first so the finally block can restore it. It is concatenated
		// into SQL unquoted, so it must be numeric.
		Object before = column(MsgDAO.getMsgConfig(), "maxMsgCount").get(0);
		try {
			dao.executeSQL("update msgConfig set maxMsgCount = 1");
			// Starting at 1, the first decrement takes the limit to 0. The second is still
			// answered with "1", but the map below shows the count stays at 0 instead of going
			// negative.
			assertEquals("1", MsgDAO.decMaxMsgCount());
			assertEquals("1", MsgDAO.decMaxMsgCount());
			// The TreeMap sorts the keys, so the string form does not depend on the order of the
			// map the DAO returns.
			assertEquals("{isMaxMsg=是, maxMsgCount=0, msgcfID=1}", new TreeMap<Object, Object>((Map<?, ?>) MsgDAO.getMsgConfig().get(0)).toString());
		} finally {
			dao.executeSQL("update msgConfig set maxMsgCount = " + before);
		}
	}

	@Test
	public void usersSubscribedToEisFlexMsgAreOnline() {
		CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
		subscribe.setHeader(AsyncMessage.SUBTOPIC_HEADER_NAME, "msgdaotest-user");
		EisFlexMsg adapter = new EisFlexMsg();
		// manage on a SUBSCRIBE command whose subtopic is the user id puts that user online. The
		// same message switched to UNSUBSCRIBE takes the user off again.
		adapter.manage(subscribe);
		assertTrue(msg.getOnLineUserID().contains("msgdaotest-user"));
		subscribe.setOperation(CommandMessage.UNSUBSCRIBE_OPERATION);
		adapter.manage(subscribe);
		assertFalse(msg.getOnLineUserID().contains("msgdaotest-user"));
	}
}
