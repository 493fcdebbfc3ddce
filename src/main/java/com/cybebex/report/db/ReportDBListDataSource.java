/*
 * Feeds detail rows to a JasperReports fill, where each row is a Map from field name to value;
 * next moves a cursor that getFieldValue reads, so next must be called before any field is read.
 */
package com.cybebex.report.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class ReportDBListDataSource implements JRDataSource
{
	private int rowIndex = -1;
	private List rows = new ArrayList();	
	
	public ReportDBListDataSource(List mList)
	{
		System.out.println("DB报表数据源(detail)初始化...");
		rows = mList;
		System.out.println("DB报表数据源(detail)初始化成功！");
	}

	public Object getFieldValue(JRField field)
	{
		Object obj = null;
		String strFieldName = field.getName();
		obj = ((Map)rows.get(rowIndex)).get(strFieldName);	
        // An empty string becomes "-"; a null value stays null, because String.valueOf gives
        // "null" for it.
        if(String.valueOf(obj).equals("")){
        	obj = "-";
        }
		return obj;
	}

	public boolean next()
	{
		rowIndex++;
		if(rows != null){
			return rowIndex < rows.size();
		}else{
			System.out.println("注意：DB报表明细(detail)数据为null。");
			return false;
		}
	}

	public static void main(String[] args)
	{

	}
}
