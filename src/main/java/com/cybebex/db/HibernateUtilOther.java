/*
 * Mirrors the default-database helper for a second database, configured from
 * hibernateother.cfg.xml. currentSession probes the current session with a select 1. On failure,
 * it rolls back and probes a newly opened session. If that also fails, it rebuilds the shared
 * factory and then returns a current session. The static factory and dialect are replaced together
 * on each rebuild, and both probes read the dialect to choose the query form.
 */
package com.cybebex.db;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateUtilOther {
	private static SessionFactory sessionFactory = null;
	public static String dialect = "";
	// 初始normal连接池
	static {
		try {
			System.out.println("其它数据库的连接配置开始了。。。。。");
			// Loaded by resource name, so this factory is configured independently of the default
			// configuration.
			Configuration cfg = new Configuration().configure("hibernateother.cfg.xml");
			sessionFactory = cfg.buildSessionFactory();
			dialect = cfg.getProperty("hibernate.dialect");
			System.out.println(dialect);
		} catch (HibernateException e) {
			throw new RuntimeException("Exception building SessionFactory: "
					+ e.getMessage(), e);

		}
	}

	// 重建连接池
	public static synchronized void reCteateSessionFactory() {
		try {
			// The new factory is built before the old one is closed. If the build throws, the
			// exception is only printed and the old factory stays in use.
			Configuration cfg = new Configuration().configure("hibernateother.cfg.xml");
			SessionFactory oldFactory = sessionFactory;
			sessionFactory = cfg.buildSessionFactory();
			dialect = cfg.getProperty("hibernate.dialect");
			if (oldFactory != null)
				oldFactory.close();
		} catch (HibernateException e) {
			e.printStackTrace();
		}
	}

	public static Session currentSession() {
		Session s = null;
		try {// 使用normal连接池,尝试两次连库
			s = sessionFactory.getCurrentSession();
			s.getTransaction().begin();
			// A dialect containing Oracle needs the from dual form, since a select without a table
			// is not accepted there.
			if (dialect.contains("Oracle"))
				s.createSQLQuery("select 1 from dual ").uniqueResult();
			else
				s.createSQLQuery("select 1 ").uniqueResult();
			s.getTransaction().commit();
			s = sessionFactory.getCurrentSession();
		} catch (HibernateException e) {
			// 重连操作；
			System.err.println("Other数据库断线,开始重新连接。。。");
			e.printStackTrace();
			Logger.getLogger("eisLogger").error(
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			// 回滚断线的会话，结束其事务并解除绑定
			try {
				if (s != null && s.getTransaction().isActive())
					s.getTransaction().rollback();
			} catch (HibernateException e3) {
				e3.printStackTrace();
			}
			synchronized (sessionFactory) {
				try {
					s = sessionFactory.openSession();
					s.getTransaction().begin();
					if (dialect.contains("Oracle")) {
						s.createSQLQuery("select 2 from dual ").uniqueResult();
					} else
						s.createSQLQuery("select 2 ").uniqueResult();
					s.getTransaction().commit();
					s.close();
					s = sessionFactory.getCurrentSession();
					System.err.println("Other openSession成功！");
				} catch (HibernateException e2) {
					// 重建连接池后再取会话
					e2.printStackTrace();
					if (s != null && s.isOpen())
						s.close();
					// This is reached only after both probes have failed. Any exception from the
					// getCurrentSession call that follows propagates to the caller.
					reCteateSessionFactory();
					s = sessionFactory.getCurrentSession();
					System.err.println("Other reCteateSessionFactory成功！");
				}

			}
		}
		return s;
	}

	public static void closeSession(Session session) {
		session.close();
	}
}
