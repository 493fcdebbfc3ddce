/*
 * Same XML report export as the list-based exporter, except that summary and detail rows come from
 * SQL queries run through XMLDAO. The summary query's first row becomes the parameters, and the
 * detail query runs when EisReportSQLDataSource is built. The result is the GBK-encoded,
 * compressed XML of one page or all pages.
 */
package com.cybebex.report;

import com.cybebex.auto.GolobleConstant;
import com.cybebex.core.XMLDAO;
import com.cybebex.util.FileOper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXmlExporter;

public class ReportSQLXmlExporter {
	/**
	 * Kept between calls, so a skipped or empty summary query reuses the previous call's
	 * parameters.
	 */
	private Map parameters = new HashMap();

	public ReportSQLXmlExporter() {
		System.out.println("报表导出XML初始化...");

		System.out.println("报表导出XML初始化成功！");
	}
	public Map genParameters(String reportName ,String summarySql,String summaryParams){
		List summaryData = null;
		XMLDAO xmldao = new XMLDAO();

		//报表参数 key:value
		if (summarySql.length()>0 && summaryParams.length()>0) {
			summaryData = xmldao.quryGetMapList(summarySql, summaryParams);
			// An empty result keeps the current map, so on a first call only ReportTitle and
			// BaseDir are set.
			if (summaryData.size() > 0)
				parameters = (Map)summaryData.get(0);
		}else{
			System.out.println("注意：报表汇总数据为null。");
		}
		parameters.put("ReportTitle",reportName);

		return parameters;
	}
	public byte[] genXMLReport (int pageIndex,String reportPath,String reportName ,String summarySql,String summaryParams,String detailSql,String detailParams){

		int realPageIndex = -1;
		int realStartIndex= -1;
		int realEndIndex  = -1;
		StringBuffer pageContent = new StringBuffer();

		reportPath = new File(GolobleConstant.REPORT_ROOT_PATH, reportPath).getPath();
		File reportFile = new File(reportPath);
		if(!reportFile.exists()){
			throw new JRRuntimeException("注意：报表文件不存在！");
		}

		Map parameters = genParameters(reportName,summarySql,summaryParams);
		parameters.put("BaseDir",reportFile.getParentFile());


		JasperPrint jasperPrint = null;
		JRXmlExporter exporterXml = null;
		try {
			jasperPrint = JasperFillManager.fillReport(reportPath,parameters, new EisReportSQLDataSource(detailSql,detailParams));
			realPageIndex = pageIndex;

			// A pageIndex of 0 or more exports that page only, e.g. 3 exports page index 3; a
			// negative value exports all pages.
			if (realPageIndex>=0){
				realStartIndex = realPageIndex;
				realEndIndex   = realPageIndex;
			}

			exporterXml = new JRXmlExporter();
			exporterXml.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);

			if(realStartIndex>=0){
				exporterXml.setParameter(JRExporterParameter.START_PAGE_INDEX, new Integer(realStartIndex));
			}
			if(realEndIndex>=0){
				exporterXml.setParameter(JRExporterParameter.END_PAGE_INDEX, new Integer(realEndIndex));
			}
			exporterXml.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, pageContent);
			exporterXml.exportReport();
			System.out.println("报表文件内容：\n"+pageContent);
		} catch (JRException e) {
			// After a JRException the empty or partial buffer is still compressed and returned.
			e.printStackTrace();
		}
		try {
			return FileOper.compressBytes(pageContent.toString().getBytes("GBK"));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static void main(String[]args){
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Same unchecked rethrow as in the list exporter.
		throw (T) thrown;
	}
}
