/*
 * JasperReports data source that runs the detail query once in its constructor, then serves the
 * resulting row maps by field name, like the list-based source.
 */
package com.cybebex.report;

import com.cybebex.core.XMLDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class EisReportSQLDataSource implements JRDataSource {

	private int rowIndex = -1;
	public String sql = "";
	public String params = "";
	private List rowCache = new ArrayList();
	private List rows = new ArrayList();

	public EisReportSQLDataSource(String sql,String params) {

		System.out.println("报表数据源(detail)初始化...");
		this.sql = sql;
		this.params = params;
		XMLDAO xmldao = new XMLDAO();
		// An empty SQL string leaves rows empty, so next returns false at once; a null sql throws.
		if (sql.length()>0) {
			this.rows = xmldao.quryGetMapList(sql, params);
		}
		System.out.println("报表数据源(detail)初始化成功！");
	}

	public Object getFieldValue(JRField field) {
		String fieldName = field.getName();
		Object value = ((Map)rows.get(rowIndex)).get(fieldName);
		// Empty strings become "-"; nulls pass through.
		if(String.valueOf(value).equals("")){
			value = "-";
		}
		return value;
	}

	public boolean next() {
		rowIndex += 1;
		// Guards against a null result from the query.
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
