package com.cybebex.msg;

import com.cybebex.core.CoreTestSupport;

import java.util.List;

/** Rows the SMS tests set up, read back and remove, with their values as parameters. */
final class SmsRows {

	private SmsRows() {
	}

	static List<?> sql(String sql, Object... values) {
		return CoreTestSupport.sql(sql, values);
	}

	/** The one value of a one-column select, or null when no row matches. */
	static Object value(String sql, Object... values) {
		List<?> rows = sql(sql, values);
		return rows.isEmpty() ? null : rows.get(0);
	}

	static int count(String table, String phone) {
		return ((Number) value("select count(*) from " + table + " where PhoneNum = ?", phone)).intValue();
	}
}
