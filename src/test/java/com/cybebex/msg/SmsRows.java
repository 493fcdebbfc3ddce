package com.cybebex.msg;

import com.cybebex.db.HibernateUtil;

import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;

/** Rows the SMS tests set up, read back and remove, with their values as parameters. */
final class SmsRows {

	private SmsRows() {
	}

	static List<?> sql(String sql, Object... values) {
		Session s = HibernateUtil.currentSession();
		s.getTransaction().begin();
		SQLQuery q = s.createSQLQuery(sql);
		for (int i = 0; i < values.length; i++) {
			q.setParameter(i, values[i]);
		}
		List<?> rows = sql.trim().startsWith("select") ? q.list() : null;
		if (rows == null) {
			q.executeUpdate();
		}
		s.getTransaction().commit();
		return rows;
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
