package com.cybebex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 10: table access through XMLDAO, on a table of its own in database eis. */
public class XMLDAOTest {

	static final String T = "xmldao_test";
	static final String ROWS = "<TABLE ID='" + T + "'><R k='a' v='x' n='1'/><R k='b' v='' n='2'/><R k='c' v='z' n='3'/></TABLE>";
	/** pageNo, pageSize */
	static final String PAGE = "<TABLE ID='" + T + "' pageNo='%d' pageSize='%d' sqlTotalRow='select count(*) from " + T
			+ "'><Row1 col='k, v'/><Row2 sql='select k, v from " + T + " order by k'/></TABLE>";

	private final XMLDAO dao = new XMLDAO();

	@Before
	public void createTable() {
		assertEquals("1", dao.executeSQL("drop table if exists " + T + "; create table " + T + " (k text primary key, v text, n integer, b bytea)"));
	}

	@After
	public void dropTable() {
		dao.executeSQL("drop table " + T);
	}

	static String sorted(List<?> rows) {
		List<Object> out = new ArrayList<Object>();
		for (Object row : rows) {
			out.add(new TreeMap<Object, Object>((Map<?, ?>) row));
		}
		return out.toString();
	}

	private String pages(int pageNo, int pageSize) {
		return sorted(dao.seletePageFromTab(String.format(PAGE, pageNo, pageSize))) + " "
				+ new TreeMap<Object, Object>(dao.seletePageFromTabTotalPages(String.format(PAGE, pageNo, pageSize)));
	}

	@Test
	public void rowsAreWrittenChangedDeletedReadPagedAndABlobKept() throws Exception {
		assertEquals("1", dao.insertToTab(ROWS));
		assertEquals("1", dao.updateTab("<TABLE ID='" + T + "'><R k='a' v='y' n='5'/></TABLE>"));
		assertEquals("1", dao.deleteFromTab("<TABLE ID='" + T + "'><R k='c'/></TABLE>"));
		// an empty attribute is written as one space
		assertEquals("[{k=a, n=5, v=y}, {k=b, n=2, v= }]", sorted(dao.quryGetMapList("select k, v, n from " + T + " order by k", "k, v,n")));
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' v='' n=''/></TABLE>").endsWith("<R k=\"a\" v=\"y\" n=\"5\"/></TABLE>"));
		assertEquals("[{k=b, v= }] {pageNo=2, pageSize=1, totalPages=2, totalRows=2}", pages(2, 1));

		byte[] blob = {0, 1, (byte) 0xff, '\''};
		assertEquals("1", dao.updateBlob("k", "b", T, "b", blob));
		assertArrayEquals(blob, dao.quryGetBolb("select b from " + T + " where k = 'b'", "b"));
		assertEquals(4, dao.quryGetBolbInputStream("select b from " + T + " where k = 'b'", "b").available());
	}

	@Test
	public void pageSizeZeroGivesEveryRowOnOnePageAndMaxRowsLimits() {
		dao.insertToTab(ROWS);
		assertEquals("[{k=a, v=x}, {k=b, v= }, {k=c, v=z}] {pageNo=2, pageSize=0, totalPages=1, totalRows=3}", pages(2, 0));
		assertEquals("[{k=a}, {k=b}]", sorted(dao.quryGetMapMaxList("select k from " + T + " order by k", "k", 2)));
	}

	@Test
	public void aConnectionTheDatabaseDroppedIsReplacedForTheNextCall() throws Exception {
		dao.insertToTab(ROWS);
		// the pool hands out again the connection the last call gave back
		CoreTestSupport.dropConnection("hibernate.cfg.xml", ((Map<?, ?>) dao.quryGetMapList("select pg_backend_pid() as p", "p").get(0)).get("p"));
		assertEquals("[{k=a}, {k=b}, {k=c}]", sorted(dao.quryGetMapList("select k from " + T + " order by k", "k")));
	}

	@Test
	public void failuresComeBackAsMessagesAndWriteNothing() {
		// the second row repeats the key, so the first is not kept either
		assertTrue(dao.insertToTab("<TABLE ID='" + T + "'><R k='a'/><R k='a'/></TABLE>").contains("duplicate key"));
		assertEquals("[]", sorted(dao.quryGetMapList("select k from " + T, "k")));
		assertTrue(dao.updateTab("<TABLE ID='" + T + "'><R").startsWith("Error on line 1"));
	}
}
