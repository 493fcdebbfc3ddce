/*
 * Creates tasks of each kind that are due now, plus tasks that are not, with TaskIDs starting gmt-
 * and phone numbers starting 1390018. It then runs GenMsgTask and counts what landed in
 * MsgWillSend. SmsRows provides the statement, count and single-value helpers. cleanUp deletes the
 * tagged rows from every task table, MsgTaskcurrDayCompleted and MsgWillSend. Running the task
 * twice and still finding one row per number is how once a day is checked.
 */
package com.cybebex.msg;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

/**
 * The task timer puts the SMS of each kind of task whose hour has come into MsgWillSend,
 * once a day.
 */
public class GenMsgTaskTest {
	/**
	 * Both are read once at class load, so every task in a test refers to the same day.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	private static final Calendar NOW = Calendar.getInstance();

	@After
	public void cleanUp() {
		for (String table : new String[] { "MsgTianTaskHZ", "MsgZhouTaskHZ", "MsgYueTaskHZ", "MsgJiangeTaskHZ",
				"MsgFixDateTaskHZ", "MsgTaskMX", "MsgTaskcurrDayCompleted" }) {
			SmsRows.sql("delete from " + table + " where TaskID like ?", "gmt-%");
		}
		SmsRows.sql("delete from MsgWillSend where PhoneNum like ?", "1390018%");
	}

	private static void member(String taskID, String phone) {
		SmsRows.sql("insert into MsgTaskMX (TaskID, PhoneNum) values (?, ?)", taskID, phone);
	}

	private static void daily(String taskID, int sendTime, String sqlMsg, String... phones) {
		// SendTime is an hour of the day. 0 is due at any hour, and the not-due test relies on 24
		// not being due.
		SmsRows.sql("insert into MsgTianTaskHZ (TaskID, TextMsg, SQLMsg, SendTime, begdate, enddate) values (?, ?, ?, ?, ?, ?)",
				taskID, "每日提醒", sqlMsg, sendTime, Date.valueOf(TODAY), Date.valueOf(TODAY));
		for (String phone : phones) {
			member(taskID, phone);
		}
	}

	/** A weekly, monthly or every-n-days task: SendDate is the weekday, the day of the month or n. */
	private static void periodic(String table, String taskID, int sendDate, LocalDate begdate, String phone) {
		// An enddate of tomorrow keeps today inside the task's range.
		SmsRows.sql("insert into " + table + " (TaskID, TextMsg, SendDate, SendTime, begdate, enddate) values (?, ?, ?, 0, ?, ?)",
				taskID, "提醒" + taskID, sendDate, Date.valueOf(begdate), Date.valueOf(TODAY.plusDays(1)));
		member(taskID, phone);
	}

	private static void fixedDate(String taskID, LocalDate sendDate, String phone) {
		SmsRows.sql("insert into MsgFixDateTaskHZ (TaskID, TextMsg, SendDate, SendTime) values (?, ?, ?, 0)",
				taskID, "一次性提醒", Date.valueOf(sendDate));
		member(taskID, phone);
	}

	@Test
	public void eachKindOfDueTaskIsQueuedOnceADay() {
		daily("gmt-day", 0, "select '（含SQL）' as msg", "13900180001", "13900180002");
		periodic("MsgZhouTaskHZ", "gmt-week", NOW.get(Calendar.DAY_OF_WEEK), TODAY, "13900180003");
		periodic("MsgYueTaskHZ", "gmt-month", NOW.get(Calendar.DAY_OF_MONTH), TODAY, "13900180004");
		// 52 weeks since begdate, which lies in the previous year unless today is the year's last day
		periodic("MsgJiangeTaskHZ", "gmt-every7", 7, TODAY.minusDays(364), "13900180005");
		fixedDate("gmt-fix", TODAY, "13900180006");
		daily("gmt-day-norow", 0, "select 'x' as msg where false", "13900180007");
		new GenMsgTask().run();
		// The second run must add nothing.
		new GenMsgTask().run();
		for (int i = 1; i <= 7; i++) {
			assertEquals("1390018000" + i, 1, SmsRows.count("MsgWillSend", "1390018000" + i));
		}
		assertEquals("每日提醒（含SQL）", SmsRows.value("select MsgText from MsgWillSend where PhoneNum = ?", "13900180001"));
		// a stored query that finds no row adds nothing to the text
		assertEquals("每日提醒", SmsRows.value("select MsgText from MsgWillSend where PhoneNum = ?", "13900180007"));
		// Once a fixed-date task is queued, its members are removed from MsgTaskMX.
		assertEquals(0, SmsRows.count("MsgTaskMX", "13900180006"));
	}

	@Test
	public void aKindThatFailsLeavesTheLaterKindsQueued() {
		daily("gmt-day-nophone", 0, "");
		// Because this member has no phone, queuing the daily kind fails, and the fixed-date task
		// created after it must still be queued.
		SmsRows.sql("insert into MsgTaskMX (TaskID) values (?)", "gmt-day-nophone"); // a member without a phone number
		fixedDate("gmt-fix-after", TODAY, "13900180021");
		new GenMsgTask().run();
		assertEquals(1, SmsRows.count("MsgWillSend", "13900180021"));
	}

	@Test
	public void tasksNotDueAreNotQueued() {
		daily("gmt-day-late", 24, "", "13900180011");
		// % 7 + 1 gives the next weekday in Calendar's 1 to 7 numbering, so Saturday, 7, becomes
		// Sunday, 1.
		periodic("MsgZhouTaskHZ", "gmt-week-other", NOW.get(Calendar.DAY_OF_WEEK) % 7 + 1, TODAY, "13900180012");
		// % 28 + 1 always gives a day other than today: the 27th gives 28, the 28th gives 1 and
		// the 31st gives 4.
		periodic("MsgYueTaskHZ", "gmt-month-other", NOW.get(Calendar.DAY_OF_MONTH) % 28 + 1, TODAY, "13900180013");
		periodic("MsgJiangeTaskHZ", "gmt-every7-off", 7, TODAY.minusDays(363), "13900180014");
		// A fixed date of tomorrow is not yet due.
		fixedDate("gmt-fix-later", TODAY.plusDays(1), "13900180015");
		new GenMsgTask().run();
		// The pattern covers the five not-due numbers ending 11 to 15.
		assertEquals(0, ((Number) SmsRows.value("select count(*) from MsgWillSend where PhoneNum like ?", "1390018001%")).intValue());
	}
}
