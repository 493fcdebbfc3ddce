/*
 * Stores the compiled template in sprintschemeset rows and fills it through
 * ReportDBListXmlExporter, either by psetID or as a module's default. upload runs once and clears
 * earlier rptdb- rows. It then inserts a default and a non-default set for module rptdbMod and
 * writes the template bytes into both through XMLDAO.updateBlob. It also inserts a third row whose
 * id and module name contain a quote, with the bytes bound directly. Results come back compressed
 * and are read as GBK text.
 */
package com.cybebex.report.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.core.XMLDAO;
import com.cybebex.db.HibernateUtil;
import com.cybebex.util.FileOper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRRuntimeException;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The compiled contact book template uploaded into sprintschemeset.printBinFile, filled by psetID
 * and as its module's default.
 */
public class ReportDBListXmlExporterTest {

	@BeforeClass
	public static void upload() throws Exception {
		GolobleConstant.classesPath = new File("target/classes").getAbsolutePath();
		Session s = HibernateUtil.currentSession();
		s.beginTransaction();
		s.createSQLQuery("delete from sprintschemeset where psetID like ?").setString(0, "rptdb-%").executeUpdate();
		// rptdb-1 is the default of rptdbMod and rptdb-2 is not, so a lookup by module default
		// must pick rptdb-1.
		String[][] sets = { { "rptdb-2", "非默认通讯录", "否" }, { "rptdb-1", "存储通讯录", "是" } };
		for (String[] r : sets) {
			s.createSQLQuery("insert into sprintschemeset (psetID, modName, printTitle, printFooter, isDefault) "
					+ "values (?, 'rptdbMod', ?, 'DB页脚', ?)").setString(0, r[0]).setString(1, r[1]).setString(2, r[2])
					.executeUpdate();
		}
		// The template compiled by the build; the read fails if the build has not produced it.
		byte[] jasper = Files.readAllBytes(new File("target/eis/reports/MsgPerBook.jasper").toPath());
		// Quotes are doubled inside the SQL literals, so the stored id and module name each hold
		// one quote.
		s.createSQLQuery("insert into sprintschemeset (psetID, modName, printTitle, printFooter, isDefault, printBinFile) "
				+ "values ('rptdb-o''3', 'rptdb O''Mod', '引号通讯录', 'DB页脚', '是', ?)").setBinary(0, jasper).executeUpdate();
		s.getTransaction().commit();
		for (String[] r : sets) {
			// updateBlob answers "1" when it has stored the bytes under the given key.
			assertEquals("1", new XMLDAO().updateBlob("psetID", r[0], "sprintschemeset", "printBinFile", jasper));
		}
	}

	private static String unzip(Object page) throws Exception {
		return new String(FileOper.uCompressBytes((byte[]) page), "GBK");
	}

	private static List contacts() {
		Map row = new HashMap();
		row.put("perName", "DB联系人");
		row.put("mPhone", "13722220001");
		List rows = new ArrayList();
		rows.add(row);
		return rows;
	}

	@Test
	public void fillsStoredTemplateByPsetId() throws Exception {
		// The summary is null, so the title and footer come from the stored row.
		String xml = unzip(new ReportDBListXmlExporter().genXMLReport(0, "rptdb-1", null, contacts()));
		assertTrue(xml, xml.contains("存储通讯录") && xml.contains("DB页脚"));
		assertTrue(xml.contains("DB联系人") && xml.contains("13722220001"));
	}

	@Test
	public void fillsModulesDefault() throws Exception {
		// Only the module's default set is used: one row yields one page, and the non-default
		// title must be absent.
		List pages = new ReportDBListXmlExporter().genXMLReportDefaultAll("rptdbMod", null, contacts());
		assertEquals(1, pages.size());
		String xml = unzip(pages.get(0));
		assertTrue(xml, xml.contains("存储通讯录") && xml.contains("DB联系人"));
		assertFalse(xml.contains("非默认通讯录"));
	}

	@Test
	public void idsAndModuleNamesWithAQuoteFindTheirReport() throws Exception {
		ReportDBListXmlExporter exporter = new ReportDBListXmlExporter();
		// The lookup must find the row even though both the id and the module name contain a
		// quote.
		assertTrue(unzip(exporter.genXMLReport(0, "rptdb-o'3", null, contacts())).contains("引号通讯录"));
		List pages = exporter.genXMLReportDefaultAll("rptdb O'Mod", null, contacts());
		assertTrue(unzip(pages.get(0)).contains("引号通讯录"));
	}

	@Test
	public void emptySummaryLeavesTheStoredTitleAndFooter() throws Exception {
		// An empty summary list behaves like none, so the stored title and footer remain.
		List pages = new ReportDBListXmlExporter().genXMLReportAll("rptdb-1", new ArrayList(), contacts());
		String xml = unzip(pages.get(0));
		assertTrue(xml, xml.contains("存储通讯录") && xml.contains("DB页脚") && xml.contains("DB联系人"));
	}

	@Test
	public void refusesUnknownReport() {
		ReportDBListXmlExporter exporter = new ReportDBListXmlExporter();
		// An unknown id and a module without a default each end in a JRRuntimeException with its
		// own message.
		assertEquals("注意：DB报表不存在！", assertThrows(JRRuntimeException.class,
				() -> exporter.genXMLReport(0, "rptdb-none", null, contacts())).getMessage());
		assertEquals("注意：默认DB报表不存在或者为设置！", assertThrows(JRRuntimeException.class,
				() -> exporter.genXMLReportDefaultAll("rptdbNoMod", null, contacts())).getMessage());
	}
}
