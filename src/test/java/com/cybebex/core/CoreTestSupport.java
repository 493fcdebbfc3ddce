package com.cybebex.core;

import com.cybebex.db.HibernateUtil;
import com.cybebex.util.FileOper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/** Rows set up and read back with parameters, and trees compared by chosen attributes. */
public final class CoreTestSupport {

	private CoreTestSupport() {
	}

	public static List<?> sql(String sql, Object... values) {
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

	/** Ends the server process of connection pid of the database cfgFile names, as a database restart does. */
	public static void dropConnection(String cfgFile, Object pid) throws Exception {
		Configuration cfg = new Configuration().configure(cfgFile);
		try (Connection c = DriverManager.getConnection(cfg.getProperty("hibernate.connection.url"),
				cfg.getProperty("hibernate.connection.username"), cfg.getProperty("hibernate.connection.password"))) {
			PreparedStatement end = c.prepareStatement("select pg_terminate_backend(?)");
			end.setInt(1, Integer.parseInt(pid.toString()));
			end.execute();
			PreparedStatement gone = c.prepareStatement("select 1 from pg_stat_activity where pid = ?");
			gone.setInt(1, Integer.parseInt(pid.toString()));
			while (gone.executeQuery().next()) {
				Thread.sleep(50);
			}
		}
	}

	/** The GBK XML the client compresses, or the tree the server compresses. */
	static byte[] zip(String xml) throws Exception {
		return FileOper.compressBytes(xml.getBytes("GBK"));
	}

	static Element unzip(byte[] bytes) throws Exception {
		return DocumentHelper.parseText(new String(FileOper.uCompressBytes(bytes), "GBK")).getRootElement();
	}

	static Element root(String xml) throws Exception {
		return DocumentHelper.parseText(xml).getRootElement();
	}

	/** e.g. "a|b[c|d[]]": the named attributes of each node, then its children in order. */
	static String shape(Element e, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			sb.append(e.attributeValue(n)).append('|');
		}
		sb.append('[');
		for (Object child : e.elements()) {
			sb.append(shape((Element) child, names));
		}
		return sb.append(']').toString();
	}
}
