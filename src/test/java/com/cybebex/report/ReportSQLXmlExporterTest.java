/*
 * Fills the contact-book template through ReportSQLXmlExporter, which takes queries instead of
 * rows. It receives a summary query with its field and a detail query with a comma-separated field
 * list. rows runs once per class and inserts two MsgPerBook entries with the rptsql- prefix. It
 * deletes earlier ones first, so every run starts from the same two.
 */
package com.cybebex.report;

import static org.junit.Assert.assertTrue;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.db.HibernateUtil;

import java.io.File;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact book template filled from the summary and detail SQL the client sends.
 */
public class ReportSQLXmlExporterTest {

	@BeforeClass
	public static void rows() {
		GolobleConstant.classesPath = new File("target/classes").getAbsolutePath();
		GolobleConstant.REPORT_ROOT_PATH = new File("target/eis").getAbsolutePath();
		Session s = HibernateUtil.currentSession();
		s.beginTransaction();
		// Removes rows left by an earlier run; the like pattern touches only this test's ids.
		s.createSQLQuery("delete from MsgPerBook where perID like ?").setString(0, "rptsql-%").executeUpdate();
		String[][] rows = { { "rptsql-1", "报表甲", "13811110001" }, { "rptsql-2", "报表乙", "13811110002" } };
		for (String[] r : rows) {
			s.createSQLQuery("insert into MsgPerBook (perID, perName, mPhone) values (?, ?, ?)")
					.setString(0, r[0]).setString(1, r[1]).setString(2, r[2]).executeUpdate();
		}
		// Committed so the exporter's own queries can see the rows.
		s.getTransaction().commit();
	}

	@Test
	public void fillsFromSummaryAndDetailSql() throws Exception {
		// The summary query joins text and count with ||, giving 合计2 for the two rows. The field
		// lists name which columns go to the template.
		byte[] page = new ReportSQLXmlExporter().genXMLReport(0, ReportListXmlExporterTest.TEMPLATE, "SQL通讯录",
				"select '合计' || count(*) as printFooter from MsgPerBook where perID like 'rptsql-%'", "printFooter",
				"select perName, mPhone from MsgPerBook where perID like 'rptsql-%' order by perID", "perName,mPhone");
		String xml = ReportListXmlExporterTest.unzip(page);
		assertTrue(xml, xml.contains("SQL通讯录") && xml.contains("报表甲") && xml.contains("13811110001"));
		assertTrue(xml.contains("报表乙") && xml.contains("13811110002"));
		assertTrue(xml.contains("合计2"));
	}

	@Test
	public void emptySummaryLeavesTheFooterBlank() throws Exception {
		// This summary query matches no row, so there is no printFooter value and the footer text
		// must be absent. The detail rows still fill the page.
		byte[] page = new ReportSQLXmlExporter().genXMLReport(0, ReportListXmlExporterTest.TEMPLATE, "SQL通讯录",
				"select '合计' as printFooter from MsgPerBook where perID like 'rptsql-none%'", "printFooter",
				"select perName, mPhone from MsgPerBook where perID like 'rptsql-%' order by perID", "perName,mPhone");
		String xml = ReportListXmlExporterTest.unzip(page);
		assertTrue(xml, xml.contains("SQL通讯录") && xml.contains("报表甲") && !xml.contains("合计"));
	}
}
