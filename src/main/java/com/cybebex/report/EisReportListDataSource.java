/*
 * JasperReports data source over a list of maps, one map per detail row, read by field name.
 */
package com.cybebex.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class EisReportListDataSource implements JRDataSource {

	private int rowIndex = -1;
	private List rows = new ArrayList();


	public EisReportListDataSource(List rows) {

		System.out.println("报表数据源(detail)初始化...");
		this.rows = rows;
		System.out.println("报表数据源(detail)初始化成功！");
	}

	public Object getFieldValue(JRField field) {
		String fieldName = field.getName();
		// Field names must match map keys; an empty-string value is printed as "-", while a null
		// stays null.
		Object value = ((Map)rows.get(rowIndex)).get(fieldName);
		if(String.valueOf(value).equals("")){
			value = "-";
		}
		return value;
	}

	public boolean next() {
		rowIndex += 1;
		// A null list ends the report at once instead of failing.
		if(rows!=null){
			if (rowIndex < rows.size()) {
				return true;
			}else{
				return false;
			}
		}else{
			System.out.println("注意：报表明细(detail)数据为null。");
			return false;
		}
	}

	public static void main(String[]args){
	}
}
