/*
 * Fills the compiled contact-book template from in-memory rows with ReportListXmlExporter and
 * inspects the result. Each page comes back as compressed bytes, which unzip turns into the GBK
 * XML text of the filled print. genXMLReport returns one page by index and genXMLReportAll returns
 * every page. The paths are set once per class so the template is found under target/eis.
 */
package com.cybebex.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.util.FileOper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRRuntimeException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact book template that the build compiles into the web application (target/eis/reports)
 * filled from rows the client hands over.
 */
public class ReportListXmlExporterTest {
	/**
	 * Relative to REPORT_ROOT_PATH; the SQL exporter test uses it too.
	 */
	static final String TEMPLATE = "reports/MsgPerBook.jasper";

	@BeforeClass
	public static void paths() {
		GolobleConstant.classesPath = new File("target/classes").getAbsolutePath();
		// as Jetty's getRealPath("/") gives it: no trailing separator
		GolobleConstant.REPORT_ROOT_PATH = new File("target/eis").getAbsolutePath();
	}

	static String unzip(Object page) throws Exception {
		// FileOper decompresses a page, and the text is decoded as GBK.
		return new String(FileOper.uCompressBytes((byte[]) page), "GBK");
	}

	/**
	 * Builds n rows with perName and mPhone, numbered from 1 with zero padding. For example, row 7
	 * gives 联系人007 and a phone of 139 followed by 00000007.
	 */
	private static List contacts(int n) {
		List rows = new ArrayList();
		for (int i = 1; i <= n; i++) {
			Map row = new HashMap();
			row.put("perName", String.format("联系人%03d", i));
			row.put("mPhone", String.format("139%08d", i));
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void fillsOnePageOrEveryPage() throws Exception {
		ReportListXmlExporter exporter = new ReportListXmlExporter();
		// Page index 0 with no summary. Sixty rows do not fit on one page, so the last contact is
		// missing from the first.
		String first = unzip(exporter.genXMLReport(0, TEMPLATE, "通讯录", null, contacts(60)));
		assertTrue(first, first.contains("<jasperPrint") && first.contains("通讯录"));
		assertTrue(first.contains("联系人001") && first.contains("13900000001"));
		assertFalse(first.contains("联系人060"));

		Map summary = new HashMap();
		summary.put("printFooter", "共60人");
		List summaryData = new ArrayList();
		summaryData.add(summary);
		// The summary row supplies printFooter, which appears on the second and last page.
		List pages = new ReportListXmlExporter().genXMLReportAll(TEMPLATE, "通讯录", summaryData, contacts(60));
		assertEquals(2, pages.size());
		String last = unzip(pages.get(1));
		assertTrue(last.contains("联系人060") && last.contains("13900000060") && last.contains("共60人"));
		assertFalse(last.contains("联系人001"));
	}

	@Test
	public void refusesMissingTemplate() {
		JRRuntimeException e = assertThrows(JRRuntimeException.class,
				() -> new ReportListXmlExporter().genXMLReportAll("reports/NoSuch.jasper", "通讯录", null, contacts(1)));
		assertEquals("注意：报表文件不存在！", e.getMessage());
	}
}
