/*
 * Imports rows from the first sheet of an uploaded legacy Excel workbook into database tables, one
 * of two fixed layouts per public method. Each import first checks the header row, then walks the
 * data rows from the second sheet row onward, validates the cells, builds a literal INSERT
 * statement with quotes doubled, and runs it through the shared XMLDAO. The outcome is always a
 * list holding one map with "code" ("1" for success, "0" for a stop) and a user-facing "msg". Rows
 * before a failing row stay in the database, and the message reports how many were saved.
 */
package com.cybebex.modApp.util;

import com.cybebex.core.XMLDAO;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class ExcelUtil
	{
		/**
		 * One DAO per ExcelUtil instance, used by both import methods to run each row's SQL.
		 */
		private XMLDAO xmlDao		=	new XMLDAO();
	
		/**
		 * Returns after the first problem, so at most one map is ever added to the list. i is
		 * declared outside the try so the catch blocks can report how far the import got.
		 */
		public List jyj_WorkPerToDB(byte[] excelByte, String userID,String username) {
			List list	=	new ArrayList();
			Map map		=	null;
			// i is the 0-based sheet row, and row 0 is the header, so i-1 rows are already saved
			// when row i fails. For example, a bad sex cell on sheet row 3 gives "成功导入前2行，导入
			// 第3行…".
			int i	=	1;
			Workbook wb	=	null;
			try{
				wb	=	Workbook.getWorkbook(new ByteArrayInputStream(excelByte));
				Sheet sheet	=	wb.getSheet(0);
				// Any non-"1" result is the header error message and is returned as is, before any
				// row is read.
				String check	=	checkWorkPerHeader(sheet);
				System.out.println(check);
		    	if(check!="1"){
					map		=	new HashMap();
		    		map.put("code", "0");
		    		map.put("msg", check);	
		    		list.add(map);
		    		return list;
		    	}
		    	// Stops at getRows() or at the first row whose column 0 is blank, whichever comes
		    	// first. Blank rows after data end the import as a success rather than being
		    	// skipped.
		    	for(i=1;i<sheet.getRows();i++){
		    		String uuid	=	UUID.randomUUID().toString();
		    		String perBasicCode		=	sheet.getCell(0,i).getContents().trim();//编号
		    		if(perBasicCode.isEmpty()){//为空时，停止保存
						map		=	new HashMap();
						map.put("code", "1");
			    		map.put("msg", "OK,共成功导入"+(i-1)+"行。\n");	
			    		list.add(map);
			    		return list;
					}
		    		String perName			=	sheet.getCell(1,i).getContents().trim();//姓名
		    		String sex				=	sheet.getCell(2,i).getContents().trim();//性别
		    		if(!(sex.equals("男") || sex.equals("女"))){
		    			map		=	new HashMap();
		    			map.put("code", "0");
		    			map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行性别（必填）填写错误！\n");
		    			list.add(map);
		    			return list;
		    		}
		    		
		    		// Slashes become dashes so "1990/5/3" parses as "1990-5-3". The cleaned text,
		    		// not the parsed Date, is what gets stored. SimpleDateFormat is lenient by
		    		// default, so a value like "1990-13-01" rolls over rather than failing.
		    		String birthday			=	sheet.getCell(3,i).getContents().trim().replace("/", "-");//出生日期
		    		SimpleDateFormat sdf	=	new SimpleDateFormat("yyyy-MM-dd");  
		    		try{
		    			Date bDate	=	sdf.parse(birthday); 
		    			System.out.println(bDate);
		    		}catch(ParseException e){
		    			e.printStackTrace(); 
		    			map		=	new HashMap();
		    			map.put("code", "0");
		    			map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行出生日期（必填）填写错误！\n");
		    			list.add(map);
		    			return list;
		    		}
		    		
		    		
					
		    		String marry			=	sheet.getCell(4,i).getContents().trim();//婚姻状况
		    		// Empty is allowed for marital status, household type and work place, but sex,
		    		// person type and employment status must match one listed value exactly.
		    		if(!(marry.equals("未婚") || marry.equals("已婚") || marry.equals("离异") || marry.isEmpty())){
		    			map		=	new HashMap();
		    			map.put("code", "0");
		    			map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行婚姻状况填写错误！\n");
		    			list.add(map);
		    			return list;
		    		}
		    		String huiKouStyle		=	sheet.getCell(5,i).getContents().trim();//户口性质
		    		if(!(huiKouStyle.equals("农业") || huiKouStyle.equals("城镇")|| huiKouStyle.isEmpty())){
		    			map		=	new HashMap();
		    			map.put("code", "0");
		    			map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行户籍性质填写错误！\n");
		    			list.add(map);
		    			return list;
		    		}
		    		String whDepth			=	sheet.getCell(6,i).getContents().trim();//文化程度
		    		String hjAddr			=	sheet.getCell(7,i).getContents().trim();//户籍地址
		    		String nowAddr			=	sheet.getCell(8,i).getContents().trim();//现住地址
		    		String lxCall			=	sheet.getCell(9,i).getContents().trim();//联系电话
		    		
		    		String perStyle			=	sheet.getCell(10,i).getContents().trim();//人员类别
		    		if(!(perStyle.equals("各类学校毕业未继续升学以及其他新成长未就业的劳动力") || perStyle.equals("城镇低保家庭未就业的劳动者") 
		    				|| perStyle.equals("城镇长期失业人员（含就业转失业人员）") || perStyle.equals("被征地未能就业的农转非人员") 
		    				|| perStyle.equals("城镇机关、事业单位及各类企业从业人员")  || perStyle.equals("城镇灵活就业人员")
		    				|| perStyle.equals("农村劳动力") || perStyle.equals("外来我市就业的劳动力") || perStyle.equals("个体工商从业"))){
		    			map		=	new HashMap();
		    			map.put("code", "0");
		    			map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行人员类别（必填）填写错误！\n");
		    			list.add(map);
		    			return list;
		    		}
		    		String iswork			=	sheet.getCell(11,i).getContents().trim();//是否就业
		    		if(!(iswork.equals("是") || iswork.equals("否"))){
		    			map		=	new HashMap();
		    			map.put("code", "0");
		    			map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行是否就业（必填）填写错误！\n");
		    			list.add(map);
		    			return list;
		    		}
		    		String workStyle		=	sheet.getCell(12,i).getContents().trim();//从事工种
		    		String workAddr			=	sheet.getCell(13,i).getContents().trim();//就业地
		    		if(!(workAddr.equals("市内") || workAddr.equals("市外") || workAddr.isEmpty())){
		    			map		=	new HashMap();
		    			map.put("code", "0");
		    			map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行就业地填写错误！\n");
		    			list.add(map);
		    			return list;
		    		}
		    		
		    		String peixunWork		=	sheet.getCell(14,i).getContents().trim();//需要培训工种
		    		String jnDepth			=	sheet.getCell(15,i).getContents().trim();//需要培训等级
		    		String remark			=	sheet.getCell(16,i).getContents().trim();//备注
		    		
		    		
		    		// Values are spliced into the SQL text, with each single quote doubled by
		    		// escapeSql. A fresh random UUID is the row key, so importing the same sheet
		    		// twice inserts duplicates.
		    		String sql	=	"insert into DWorkPerReg (workPerRegID,userID,userName,perBasicCode,perName,sex,birthday,marry,"
		    				+"huiKouStyle,whDepth,hjAddr,nowAddr,lxCall,perStyle,iswork,workStyle,workAddr,peixunWork,jnDepth,"
		    				+"remark) values ('"+uuid+"','"+escapeSql(userID)+"','"+escapeSql(username)+"','"+escapeSql(perBasicCode)+"','"+escapeSql(perName)+"','"+escapeSql(sex)
		    				+"','"+escapeSql(birthday)+"','"+escapeSql(marry)+"',"+"'"+escapeSql(huiKouStyle)+"','"+escapeSql(whDepth)+"','"+escapeSql(hjAddr)+"','"+escapeSql(nowAddr)+"','"+escapeSql(lxCall)
		    				+"','"+escapeSql(perStyle)+"','"+escapeSql(iswork)+"',"+"'"+escapeSql(workStyle)+"','"+escapeSql(workAddr)+"','"+escapeSql(peixunWork)+"','"+escapeSql(jnDepth)+"','"
		    				+escapeSql(remark)+"');";
		    		String act	=	xmlDao.executeSQL(sql);
			    	// A result string ending in "1" is taken as success. Any other string stops
			    	// the import and is shown to the user as the reason.
			    	if(act.endsWith("1")){
			    		continue;
			    	}else{
			    		map		=	new HashMap();
						map.put("code", "0");
						map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行( "+perBasicCode+")失败，原因是："+act+"\n");
						list.add(map);
						return list;
			    	}
		    	}
		    
		    	
			}catch(BiffException e){
				e.printStackTrace();
				map		=	new HashMap();
				map.put("code", "0");
				map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行"+" 失败，原因是："+(e.getCause() != null ? e.getCause().getMessage() : e.getMessage())+"\n");	
	    		list.add(map);
				return list;
			}catch(Exception e){
				e.printStackTrace();
				map		=	new HashMap();
				map.put("code", "0");
				map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行"+" 失败，原因是："+(e.getCause() != null ? e.getCause().getMessage() : e.getMessage())+"\n");	
	    		list.add(map);
				return list;
			}finally{
				// Runs on every early return as well, so the workbook is closed whichever way the
				// method exits.
				if(wb != null){
					wb.close();
				}
			}

			// Reached only when every row up to getRows() was inserted. Here i equals getRows(),
			// so the count is the number of data rows.
			map		=	new HashMap();
			map.put("code", "1");
    		map.put("msg", "OK,共成功导入"+(i-1)+"行。\n");	
    		list.add(map);
			return list;
		}
		
		/**
		 * Compares the first 17 header cells in order and returns the message for the first
		 * mismatch, or "1" when all match. endsWith lets a header carry a prefix, such as a
		 * required-field marker, before the expected title.
		 */
		private String checkWorkPerHeader(Sheet sheet) {
		    if(!(sheet.getCell(0,0).getContents().endsWith("身份证号"))){
		    	return "excel文件格式错误，第1列标题名称必须要是“身份证号”";
		    }
		    if(!(sheet.getCell(1,0).getContents().endsWith("姓名"))){
		    	return "excel文件格式错误，第2列标题名称必须要是“姓名”";
		    }
		    if(!(sheet.getCell(2,0).getContents().endsWith("性别"))){
		    	return "excel文件格式错误，第3列标题名称必须要是“性别”";
		    }
		    if(!(sheet.getCell(3,0).getContents().endsWith("出生日期"))){
		    	return "excel文件格式错误，第4列标题名称必须要是“出生日期”";
		    }
		    if(!(sheet.getCell(4,0).getContents().endsWith("婚姻状况"))){
		    	return "excel文件格式错误，第5列标题名称必须要是“婚姻状况”";
		    }
		    if(!(sheet.getCell(5,0).getContents().endsWith("户籍性质"))){
		    	return "excel文件格式错误，第6列标题名称必须要是“户籍性质”";
		    }
		    if(!(sheet.getCell(6,0).getContents().endsWith("文化程度"))){
		    	return "excel文件格式错误，第7列标题名称必须要是“文化程度”";
		    }
		    if(!(sheet.getCell(7,0).getContents().endsWith("户籍地址"))){
		    	return "excel文件格式错误，第8列标题名称必须要是“户籍地址”";
		    }
		    if(!(sheet.getCell(8,0).getContents().endsWith("现住地址"))){
		    	return "excel文件格式错误，第9列标题名称必须要是“现住地址”";
		    }
		    if(!(sheet.getCell(9,0).getContents().endsWith("联系电话"))){
		    	return "excel文件格式错误，第10列标题名称必须要是“联系电话”";
		    }
		    if(!(sheet.getCell(10,0).getContents().endsWith("人员类别"))){
		    	return "excel文件格式错误，第11列标题名称必须要是“人员类别”";
		    }
		    if(!(sheet.getCell(11,0).getContents().endsWith("是否就业"))){
		    	return "excel文件格式错误，第12列标题名称必须要是“是否就业”";
		    }
		    if(!(sheet.getCell(12,0).getContents().endsWith("从事工种"))){
		    	return "excel文件格式错误，第13列标题名称必须要是“从事工种”";
		    }
		    if(!(sheet.getCell(13,0).getContents().endsWith("就业地"))){
		    	return "excel文件格式错误，第14列名称必须要是“就业地”";
		    }
		    if(!(sheet.getCell(14,0).getContents().endsWith("需要培训工种"))){
		    	return "excel文件格式错误，第15列标题名称必须要是“需要培训工种”";
		    }
		    if(!(sheet.getCell(15,0).getContents().endsWith("需要培训等级"))){
		    	return "excel文件格式错误，第16列标题名称必须要是“需要培训等级”";
		    }
		    if(!(sheet.getCell(16,0).getContents().endsWith("备注"))){
		    	return "excel文件格式错误，第17列标题名称必须要是“备注”";
		    }
		    return "1";
		   }
		
		//从excel里面读取数据并保存到数据库表doc_patron 和 member_banka
		

		
		public List crm_MemberToDB(byte[] excelByte, String userID,String username) {
			List list	=	new ArrayList();
			Map map		=	null;
			int i	=	1;
			Workbook wb	=	null;
			try{
				wb		=	Workbook.getWorkbook(new ByteArrayInputStream(excelByte));
				Sheet sheet		=	wb.getSheet(0);
				String check	=	checkMemberHeader(sheet);//校验固定格式
				System.out.println(check);
		    	if(check!="1"){
					map		=	new HashMap();
		    		map.put("code", "0");
		    		map.put("msg", check);	
		    		list.add(map);
		    		return list;
		    	}
		    	
		    	for(i=1;i<sheet.getRows();i++){
		    		String uuid	=	UUID.randomUUID().toString();
		    		// The card number in column 1, not column 0, ends the import when blank.
		    		String memberCode	=	sheet.getCell(1,i).getContents().trim();//会员卡号
		    		if(memberCode.isEmpty()){//为空时，停止保存
						map		=	new HashMap();
						map.put("code", "1");
			    		map.put("msg", "OK,共成功导入"+(i-1)+"行。\n");	
			    		list.add(map);
			    		return list;
					}
		    		String cardName			=	sheet.getCell(2,i).getContents().trim();//会员卡名
		    		String patronName		=	sheet.getCell(3,i).getContents().trim();//顾客姓名
		    		String sex				=	sheet.getCell(4,i).getContents().trim();//性别
		    		String birthday			=	sheet.getCell(5,i).getContents().trim().replace("/", "-");//出生日期
		    		SimpleDateFormat sdf	=	new SimpleDateFormat("yyyy-MM-dd");  
		    		try{
		    			Date bDate	=	sdf.parse(birthday); 
		    			System.out.println(bDate);
		    		}catch(ParseException e){
		    			// An unparseable birthday does not stop the row; it is stored as
		    			// "1900-01-01" instead.
		    			birthday		=	"1900-01-01";
		    		}
		    		String mobile			=	sheet.getCell(6,i).getContents().trim();//手机
		    		String idCard			=	sheet.getCell(7,i).getContents().trim();//身份证号
		    		String balance			=	sheet.getCell(8,i).getContents().trim();//余额
		    		String points			=	sheet.getCell(9,i).getContents().trim();//积分

		    		
		    		// The same UUID is the patron key here and both the card key and the patron
		    		// link in the card row below, which ties the two inserts together.
		    		String sqlPatron	=	"insert into doc_patron (ptrid,userID,username,ptrcode,mcardname,ptrname,sex,birthday,mphone,percard,canusejine,canusejifen) values ('"+uuid+"','"+escapeSql(userID)+"','"
		    							+escapeSql(username)+"','"+escapeSql(memberCode)+"','"+escapeSql(cardName)+"','"+escapeSql(patronName)+"','"+escapeSql(sex)+"','"+escapeSql(birthday)+"','"+escapeSql(mobile)+"',"+"'"+escapeSql(idCard)+"','"+escapeSql(balance)+"','"
		    							+escapeSql(points)+"');\n";
		    		// Both inserts go to the DAO as one newline-separated string in a single
		    		// executeSQL call. Success is then judged only by the returned text ending in
		    		// "1".
		    		String sqlMember 	= 	sqlPatron + "insert into member_banka (mberid,mbercode,userid,username,"
		    							+"mcardid,zjm,ptrid,chongZhiJine,canUseJine,canUseJiFen,jsXJ) "
		    							+ "values ('"+uuid+"','"+escapeSql(memberCode)+"','"+escapeSql(userID)+"','"+escapeSql(username)+"',"
		    							+ "(select mcardid from doc_membercardbasic where mcardname = '"+escapeSql(cardName)+"'),'"+escapeSql(memberCode)+"','"+uuid+"','"
		    							+escapeSql(balance)+"','"+escapeSql(balance)+"','"+escapeSql(points)+"','"+escapeSql(balance)+"');\n";
		    		String act	=	xmlDao.executeSQL(sqlMember);
			    	if(act.endsWith("1")){
			    		continue;
			    	}else{
			    		map		=	new HashMap();
						map.put("code", "0");
						map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行( "+memberCode+")失败，原因是："+act+"\n");
						list.add(map);
						return list;
			    	}
		    	}
		    
		    	
			}catch(BiffException e){
				e.printStackTrace();
				map		=	new HashMap();
				map.put("code", "0");
				map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行"+" 失败，原因是："+(e.getCause() != null ? e.getCause().getMessage() : e.getMessage())+"\n");	
	    		list.add(map);
				return list;
			}catch(Exception e){
				e.printStackTrace();
				map		=	new HashMap();
				map.put("code", "0");
				map.put("msg", "成功导入前"+(i-1)+"行，导入 第"+i+"行"+" 失败，原因是："+(e.getCause() != null ? e.getCause().getMessage() : e.getMessage())+"\n");	
	    		list.add(map);
				return list;
			}finally{
				if(wb != null){
					wb.close();
				}
			}

			map		=	new HashMap();
			map.put("code", "1");
    		map.put("msg", "OK,共成功导入"+(i-1)+"行。\n");	
    		list.add(map);
			return list;
		}
		
		/**
		 * Works like checkWorkPerHeader for the 10 member columns. Titles are matched by suffix
		 * and checked left to right.
		 */
		private String checkMemberHeader(Sheet sheet) {
		    if(!(sheet.getCell(0,0).getContents().endsWith("所属店面"))){
		    	return "excel文件格式错误，第1列标题名称必须要是“所属店面”";
		    }
		    if(!(sheet.getCell(1,0).getContents().endsWith("会员卡号"))){
		    	return "excel文件格式错误，第2列标题名称必须要是“会员卡号”";
		    }
		    if(!(sheet.getCell(2,0).getContents().endsWith("会员卡类型"))){
		    	return "excel文件格式错误，第3列标题名称必须要是“会员卡类型”";
		    }
		    if(!(sheet.getCell(3,0).getContents().endsWith("顾客姓名"))){
		    	return "excel文件格式错误，第4列标题名称必须要是“顾客姓名”";
		    }
		    if(!(sheet.getCell(4,0).getContents().endsWith("性别"))){
		    	return "excel文件格式错误，第5列标题名称必须要是“性别”";
		    }
		    if(!(sheet.getCell(5,0).getContents().endsWith("生日"))){
		    	return "excel文件格式错误，第6列标题名称必须要是“生日”";
		    }
		    if(!(sheet.getCell(6,0).getContents().endsWith("手机"))){
		    	return "excel文件格式错误，第7列标题名称必须要是“手机”";
		    }
		    if(!(sheet.getCell(7,0).getContents().endsWith("身份证号"))){
		    	return "excel文件格式错误，第8列标题名称必须要是“身份证号”";
		    }
		    if(!(sheet.getCell(8,0).getContents().endsWith("可用余额"))){
		    	return "excel文件格式错误，第9列标题名称必须要是“可用余额”";
		    }
		    if(!(sheet.getCell(9,0).getContents().endsWith("可用积分"))){
		    	return "excel文件格式错误，第10列标题名称必须要是“可用积分”";
		    }
		    return "1";
		   }
		
		//转义SQL字符串中的单引号
		private static String escapeSql(String value) {
			// Doubles each single quote so it stays inside a SQL string literal, for example
			// "O'Neil" becomes "O''Neil". Null is returned unchanged.
			return value == null ? null : value.replace("'", "''");
		}
		
		
		/**
		 * Standalone entry point that parses one fixed date with the same pattern as the imports
		 * and prints it. No import method is called.
		 */
		public static void main(String[] args) {

	        SimpleDateFormat sdf	=	new SimpleDateFormat("yyyy-MM-dd");  
	        try {  
	            Date time=   sdf.parse("1979-11-20");  
	            
	            System.out.println(time);  
	        } catch (ParseException e) {  
	            e.printStackTrace();  
	        }  
	                  
	    }
	}
