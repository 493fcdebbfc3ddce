/*
 * Builds .xls workbooks in memory with jxl and feeds their bytes to ExcelUtil's two importers. One
 * imports worker records into DWorkPerReg; the other imports members into doc_patron, with a card
 * row in member_banka. The first sheet row is a header, checked column by column against WORK_HEAD
 * or MEMBER_HEAD, and data rows follow it. Each importer returns a one-row list holding a message
 * and a code, 1 for success and 0 for refusal. clean runs before and after every test and removes
 * all rows tagged with user U or with a card id starting with exceltest.
 */
package com.cybebex.modApp.util;

import static org.junit.Assert.assertEquals;

import com.cybebex.core.XMLDAO;

import java.io.ByteArrayOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** .xls files built with jxl imported into DWorkPerReg, and into doc_patron with member_banka. */
public class ExcelUtilTest {

	static final String U = "exceltest-user";
	static final String[] WORK_HEAD = {"身份证号", "姓名", "性别", "出生日期", "婚姻状况", "户籍性质", "文化程度", "户籍地址", "现住地址",
			"联系电话", "人员类别", "是否就业", "从事工种", "就业地", "需要培训工种", "需要培训等级", "备注"};
	static final String[] WORK = {"W1", "张三", "男", "1980/01/02", "已婚", "城镇", "高中", "甲", "乙", "139", "农村劳动力", "是", "木工",
			"市内", "电工", "初级", "O'Neil"};
	static final String[] MEMBER_HEAD = {"所属店面", "会员卡号", "会员卡类型", "顾客姓名", "性别", "生日", "手机", "身份证号", "可用余额", "可用积分"};
	static final String[] MEMBER = {"一店", "M1", "测试金卡", "王五", "男", "1990/5/6", "138", "110", "100", "5"};
	/**
	 * The message for an import of one row.
	 */
	static final String OK1 = "[{msg=OK,共成功导入1行。\n, code=1}]";

	private final XMLDAO dao = new XMLDAO();
	private final ExcelUtil excel = new ExcelUtil();

	@Before
	@After
	public void clean() {
		assertEquals("1", dao.executeSQL("delete from DWorkPerReg where userID = '" + U + "'; delete from doc_patron where userID = '" + U
				+ "'; delete from member_banka where userid = '" + U + "'; delete from doc_membercardbasic where mcardid like 'exceltest%'"));
	}

	static byte[] xls(String[]... rows) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the workbook to memory with one text Label per cell, sheet row r holding rows[r].
		WritableWorkbook wb = Workbook.createWorkbook(out);
		WritableSheet sheet = wb.createSheet("导入", 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		wb.write();
		// Closing after write completes the bytes in out.
		wb.close();
		return out.toByteArray();
	}

	/** the row with its cell col set to value */
	static String[] with(String[] row, int col, String value) {
		// The array is cloned so the shared row constants stay unchanged.
		String[] copy = row.clone();
		copy[col] = value;
		return copy;
	}

	private String work(String[]... rows) throws Exception {
		return excel.jyj_WorkPerToDB(xls(rows), U, "导入员").toString();
	}

	private String members(String[]... rows) throws Exception {
		return excel.crm_MemberToDB(xls(rows), U, "导入员").toString();
	}

	private String column(String sql) {
		// Every query names its result column r, and ordering by column 1 keeps the list order
		// stable.
		return dao.quryGetMapList(sql + " order by 1", "r").toString();
	}

	@Test
	public void workerRowsLandInDWorkPerReg() throws Exception {
		// The second row differs only in its ID, giving two records.
		assertEquals("[{msg=OK,共成功导入2行。\n, code=1}]", work(WORK_HEAD, WORK, with(WORK, 0, "W2")));
		// The birthday written as 1980/01/02 is stored as 1980-01-02, and the remark keeps its
		// quote.
		assertEquals("[{r=W1 张三 1980-01-02 导入员 O'Neil}, {r=W2 张三 1980-01-02 导入员 O'Neil}]", column("select perBasicCode || ' ' || perName"
				+ " || ' ' || birthday || ' ' || userName || ' ' || remark as r from DWorkPerReg where userID = '" + U + "'"));
	}

	@Test
	public void membersLandInDocPatronWithTheirCardInMemberBanka() throws Exception {
		// The card type name in MEMBER must match a row here, and its id exceltest-card ends up in
		// member_banka.
		dao.executeSQL("insert into doc_membercardbasic (mcardid, mcardname) values ('exceltest-card', '测试金卡')");
		assertEquals("[{msg=OK,共成功导入2行。\n, code=1}]", members(MEMBER_HEAD, MEMBER, with(MEMBER, 5, "不详")));
		// a birthday that is no date is stored as 1900-01-01
		assertEquals("[{r=M1 1900-01-01 exceltest-card 100}, {r=M1 1990-5-6 exceltest-card 100}]", column("select p.ptrcode || ' ' || p.birthday"
				+ " || ' ' || m.mcardid || ' ' || m.canUseJine as r from doc_patron p join member_banka m on m.ptrid = p.ptrid where p.userID = '" + U + "'"));
	}

	@Test
	public void aWrongHeaderOrFileIsRefused() throws Exception {
		// Messages count columns from 1, so changing index 5 is reported as column 6.
		assertEquals("[{msg=excel文件格式错误，第6列标题名称必须要是“户籍性质”, code=0}]", work(with(WORK_HEAD, 5, "户口"), WORK));
		assertEquals("[{msg=excel文件格式错误，第10列标题名称必须要是“可用积分”, code=0}]", members(with(MEMBER_HEAD, 9, "积分"), MEMBER));
		// Bytes that are no workbook fail before any row and are reported as a failure of the
		// first row.
		assertEquals("[{msg=成功导入前0行，导入 第1行 失败，原因是：Unable to recognize OLE stream\n, code=0}]",
				excel.jyj_WorkPerToDB("不是表格".getBytes("UTF-8"), U, "导入员").toString());
		assertEquals("[]", column("select perName as r from DWorkPerReg where userID = '" + U + "'"));
	}

	@Test
	public void importsStopAtABlankCodeOrAWrongRowKeepingTheRowsBefore() throws Exception {
		// Each entry holds a column index, a bad value and the label the message names. Every bad
		// row sits second among three data rows.
		String[][] checks = {{"2", "X", "性别（必填）"}, {"3", "不详", "出生日期（必填）"}, {"4", "丧偶", "婚姻状况"}, {"5", "外地", "户籍性质"},
				{"10", "学生", "人员类别（必填）"}, {"11", "", "是否就业（必填）"}, {"13", "国外", "就业地"}};
		for (String[] check : checks) {
			String[] bad = with(WORK, Integer.parseInt(check[0]), check[1]);
			// The import stops at the bad row, so each run keeps only the first row and never
			// reads the third.
			assertEquals("[{msg=成功导入前1行，导入 第2行" + check[2] + "填写错误！\n, code=0}]", work(WORK_HEAD, WORK, bad, WORK));
		}
		// One row survives from each of the seven runs.
		assertEquals("[{r=" + checks.length + "}]", column("select count(*) as r from DWorkPerReg where userID = '" + U + "'"));
		// A blank ID ends the import as if the sheet ended there, so one row is counted and
		// success is reported.
		assertEquals(OK1, work(WORK_HEAD, WORK, with(WORK, 0, ""), WORK));

		// two card types of one name: the database refuses the row
		dao.executeSQL("insert into doc_membercardbasic (mcardid, mcardname) values ('exceltest-1', '测试银卡'), ('exceltest-2', '测试银卡')");
		// The card type is looked up by name. With two matches the subquery fails, and the member
		// row before it stays stored.
		assertEquals("[{msg=成功导入前1行，导入 第2行( M1)失败，原因是：ERROR: more than one row returned by a subquery used as an expression\n, code=0}]",
				members(MEMBER_HEAD, MEMBER, with(MEMBER, 2, "测试银卡"), MEMBER));
		assertEquals("[{r=M1}]", column("select ptrcode as r from doc_patron where userID = '" + U + "'"));
		// A code of one space also counts as blank.
		assertEquals(OK1, members(MEMBER_HEAD, MEMBER, with(MEMBER, 1, " "), MEMBER));
	}
}
