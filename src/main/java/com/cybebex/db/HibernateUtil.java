/*
 * Keeps one Hibernate session factory, built from the default configuration, and hands out
 * sessions that have passed a test query. currentSession first probes the current session with a
 * trivial select. If that fails, it rolls back, probes a freshly opened session, and as a last
 * step rebuilds the factory through reCteateSessionFactory before returning a current session. The
 * factory and dialect are static state shared by all callers, and a rebuild replaces both.
 */
package com.cybebex.db;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateUtil {
	private static SessionFactory sessionFactory = null;
	/**
	 * currentSession checks this for the substring Oracle; if found, the probes select from dual.
	 */
	public static String dialect = "";
	// 初始normal连接池
	static {
		try {
			Configuration cfg = new Configuration().configure();
			sessionFactory = cfg.buildSessionFactory();
			dialect = cfg.getProperty("hibernate.dialect");
		} catch (HibernateException e) {
			// Throwing here aborts class initialisation, so the class cannot be used after a
			// failed first build.
			throw new RuntimeException("Exception building SessionFactory: "
					+ e.getMessage(), e);

		}
	}

	// 重建连接池
	public static synchronized void reCteateSessionFactory() {
		try {
			// The old factory is closed once the new one is built. Build errors are only
			// printed, not thrown; the old factory is kept then.
			Configuration cfg = new Configuration().configure();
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
			// The probe runs in its own committed transaction, so a dead connection shows up as a
			// HibernateException before the session is returned.
			s.getTransaction().begin();
			if (dialect.contains("Oracle"))
				s.createSQLQuery("select 1 from dual ").uniqueResult();
			else
				s.createSQLQuery("select 1 ").uniqueResult();
			s.getTransaction().commit();
			s = sessionFactory.getCurrentSession();
		} catch (HibernateException e) {
			// 重连操作；
			System.err.println("数据库断线,开始重新连接。。。");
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
			// Second attempt, run while holding the factory's lock: a separately opened session
			// runs the probe and is closed before a current session is fetched.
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
					System.err.println("openSession成功！");
				} catch (HibernateException e2) {
					// 重建连接池后再取会话
					e2.printStackTrace();
					if (s != null && s.isOpen())
						s.close();
					reCteateSessionFactory();
					// This call is outside any try, so an exception from it reaches the caller.
					s = sessionFactory.getCurrentSession();
					System.err.println("reCteateSessionFactory成功！");
				}

			}
		}
		return s;
	}

	/**
	 * The caller must pass a non-null session.
	 */
	public static void closeSession(Session session) {
		session.close();
	}
}
