/*
 * Builds XML renderings of a report template stored in the database and returns them compressed.
 * Each export looks up the print scheme row by psetId and reads the template bytes from its
 * printBinFile column. It fills the template with the summary map from buildParams and with the
 * detail rows through ReportDBListDataSource. It then exports XML into a StringBuffer, encodes it
 * as GBK and compresses it with FileOper. genXMLReport yields one array for a single page or the
 * whole report, genXMLReportAll yields one array per page, and genXMLReportDefaultAll resolves the
 * psetId before exporting every page.
 */
package com.cybebex.report.db;

import com.cybebex.core.XMLDAO;
import com.cybebex.util.FileOper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXmlExporter;

public class ReportDBListXmlExporter{
	/**
	 * Holds the report parameters; buildParams replaces it with the caller's first summary row, so
	 * later calls on the same instance see that map.
	 */
	private Map params = new HashMap();
    
    public ReportDBListXmlExporter(){
    	System.out.println("DB报表导出XML初始化...");
    	System.out.println("DB报表导出XML初始化成功！");
    }
    
    /**
     * Uses the first map of lst itself as the parameter map and adds printTitle and printFooter to
     * it, so the caller's map is changed; with a null or empty list the previous params value is
     * reused.
     */
    private Map buildParams(String printTitle,String printFooter,List lst){
    	if(lst!=null && lst.size()>0){
    		params = (Map)lst.get(0);
    	}else{
    		System.out.println("注意：DB报表汇总数据为null。");
    	}
    	params.put("printTitle", printTitle);
    	params.put("printFooter", printFooter);
    	return params;
    }
    
    /**
     * 读取模板，填充数据，导出XML
     */
    public byte[] genXMLReport(int intPageSel,String psetId,List rptDataAll,List rptDataShow){
    	try{
    	// -1 means no page bound. An intPageSel of 2 sets both to 2, so only page index 2 is
    	// exported, while a negative intPageSel leaves both at -1 and every page is exported.
    	int intBegin = -1;
        int intEnd = -1;
    	StringBuffer _sb = new StringBuffer();
    	String sqlBin = "select psetID,psetCode,modName,modChnName,printTitle,printFooter,printBinFile from sprintschemeset where psetid = ? ";
        XMLDAO dao = new XMLDAO();
        List modInfo = dao.quryGetMapList(sqlBin,"psetID,psetCode,modName,modChnName,printTitle,printFooter",new Object[]{psetId});
        if(modInfo.size()==0){
        	throw new JRRuntimeException("注意：DB报表不存在！");
        }
        InputStream is = new ByteArrayInputStream(dao.quryGetBolb(sqlBin,"printBinFile",new Object[]{psetId}));
        Map mReport = (Map)modInfo.get(0);
        buildParams(mReport.get("printTitle").toString(), mReport.get("printFooter").toString(), rptDataAll);
        System.out.println("printTitle:"+mReport.get("printTitle").toString());
        System.out.println("printFooter:"+mReport.get("printFooter").toString());
    	try{
	        JasperPrint jasperPrint = JasperFillManager.fillReport(is, params, new ReportDBListDataSource(rptDataShow));                
	        if (intPageSel >= 0)
			{
				intEnd = intBegin = intPageSel;
			}
	        JRXmlExporter jrXMLExporter = new JRXmlExporter();
	    	jrXMLExporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
	    	if (intBegin >= 0)
			{
				jrXMLExporter.setParameter(JRExporterParameter.START_PAGE_INDEX, new Integer(intBegin));
			}
	    	if (intEnd >= 0)
			{
				jrXMLExporter.setParameter(JRExporterParameter.END_PAGE_INDEX, new Integer(intEnd));
			}	    	
	    	jrXMLExporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, _sb);
			jrXMLExporter.exportReport();
			System.out.println("DB压缩前报表文件内容：\n"+_sb);
	    	
        }catch (JRException e) {
    		// If filling or export fails, the error is printed and the bytes of whatever the
    		// buffer holds, possibly nothing, are still compressed and returned.
    		e.printStackTrace();
        }
		return FileOper.compressBytes(_sb.toString().getBytes("GBK"));
    	}catch (Throwable t) {
    		// Rethrows checked exceptions, such as an unsupported encoding from getBytes,
    		// unchanged and without declaring them.
    		throw sneakyThrow(t);
    	}
    }
    
    public List genXMLReportAll(String psetId,List rptDataAll,List rptDataShow){
    	try{
    	List listReturn = new ArrayList();
    	String sqlBin = "select psetID,psetCode,modName,modChnName,printTitle,printFooter,printBinFile from sprintschemeset where psetid = ? ";
        XMLDAO dao = new XMLDAO();
        List modInfo = dao.quryGetMapList(sqlBin,"psetID,psetCode,modName,modChnName,printTitle,printFooter",new Object[]{psetId});
        if(modInfo.size()==0){
        	throw new JRRuntimeException("注意：DB报表不存在！");
        }
        InputStream is = new ByteArrayInputStream(dao.quryGetBolb(sqlBin,"printBinFile",new Object[]{psetId}));
        Map mReport = (Map)modInfo.get(0);
        buildParams(mReport.get("printTitle").toString(), mReport.get("printFooter").toString(), rptDataAll);
        System.out.println("printTitle:"+mReport.get("printTitle").toString());
        System.out.println("printFooter:"+mReport.get("printFooter").toString());
    	try{
	        JasperPrint jasperPrint = JasperFillManager.fillReport(is, params, new ReportDBListDataSource(rptDataShow));      
	        JRXmlExporter jrXMLExporter = new JRXmlExporter();
	    	jrXMLExporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
	    	// Entry i of the returned list holds page i; for example, a three-page print gives
	    	// three arrays.
	    	int iPageTotal = jasperPrint.getPages().size();		    	
	    	for(int iPage=0;iPage<iPageTotal;iPage++){	    	
	    		// A fresh buffer for each page keeps each page's XML separate while the same
	    		// exporter is reused.
	    		StringBuffer _sb = new StringBuffer();
	    		jrXMLExporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
	    		jrXMLExporter.setParameter(JRExporterParameter.START_PAGE_INDEX, new Integer(iPage));
	    		jrXMLExporter.setParameter(JRExporterParameter.END_PAGE_INDEX, new Integer(iPage));	    		
		    	jrXMLExporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, _sb);
		    	jrXMLExporter.exportReport();
		    	byte[] bytePage = FileOper.compressBytes(_sb.toString().getBytes("GBK"));
		    	listReturn.add(bytePage);
		    	System.out.println("DB压缩前报表页文件("+iPage+")内容：\n"+_sb.length()+"压缩后:"+bytePage.length+"原始:"+_sb.toString().getBytes("GBK").length);
	    	}
        }catch (JRException e) {
    		// On a fill or export error, the pages exported so far are still returned.
    		e.printStackTrace();
        }
		return listReturn;
    	}catch (Throwable t) {
    		throw sneakyThrow(t);
    	}
    }
    
    /**
     * 默认DB报表导出(all)
     */
    public List genXMLReportDefaultAll(String modName,List rptDataAll,List rptDataShow){
    	String sqlBin = "select psetID from sprintschemeset where modName = ? and isDefault = '是' ";
        XMLDAO dao = new XMLDAO();
        List modInfo = dao.quryGetMapList(sqlBin,"psetID",new Object[]{modName});
        if(modInfo.size()==0){
        	throw new JRRuntimeException("注意：默认DB报表不存在或者为设置！");
        }
        // Takes the first matching scheme if several rows qualify.
        String psetId = ((Map)modInfo.get(0)).get("psetID").toString();
    	return genXMLReportAll(psetId,rptDataAll,rptDataShow);
    }

	public static void main(String[] args) {		
	}

	// Rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the throwable escape without a throws clause; callers write
		// throw sneakyThrow(t) so the compiler treats the path as ending there.
		throw (T) thrown;
	}
}
