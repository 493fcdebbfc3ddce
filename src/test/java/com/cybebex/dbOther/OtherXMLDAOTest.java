package com.cybebex.dbOther;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybebex.core.CoreTestSupport;
import com.cybebex.core.XMLDAO;

import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 11: table access through OtherXMLDAO, on a table of its own in database eis_other. */
public class OtherXMLDAOTest {

	static final String T = "otherxmldao_test";
	/** pageNo, pageSize */
	static final String PAGE = "<TABLE ID='" + T + "' pageNo='%d' pageSize='%d' sqlTotalRow='select count(*) from " + T
			+ "'><Row1 col='k, v'/><Row2 sql='select k, v from " + T + " order by k'/></TABLE>";

	private final OtherXMLDAO dao = new OtherXMLDAO();

	@Before
	public void createTable() {
		assertEquals("1", dao.executeSQL("drop table if exists " + T + "; create table " + T + " (k text primary key, v text, b bytea)"));
		assertEquals("1", dao.insertToTab("<TABLE ID='" + T + "'><R k='a' v='x'/><R k='b' v=''/><R k='c' v='z'/></TABLE>"));
	}

	@After
	public void dropTable() {
		dao.executeSQL("drop table " + T);
	}

	private String pages(int pageNo, int pageSize) {
		return dao.seletePageFromTab(String.format(PAGE, pageNo, pageSize)) + " "
				+ new TreeMap<Object, Object>(dao.seletePageFromTabTotalPages(String.format(PAGE, pageNo, pageSize)));
	}

	@Test
	public void rowsAreWrittenChangedDeletedReadPagedAndABlobKeptInTheSecondDatabase() throws Exception {
		assertEquals("1", dao.updateTab("<TABLE ID='" + T + "'><R k='a' v='y'/></TABLE>"));
		assertEquals("1", dao.deleteFromTab("<TABLE ID='" + T + "'><R k='c'/></TABLE>"));
		assertEquals("[{v=y, k=a}, {v= , k=b}]", dao.quryGetMapList("select k, v from " + T + " order by k", "k, v").toString());
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' v=''/></TABLE>").endsWith("<R k=\"a\" v=\"y\"/></TABLE>"));
		assertEquals("[{v= , k=b}] {pageNo=2, pageSize=1, totalPages=2, totalRows=2}", pages(2, 1));
		// the table is not in database eis
		assertTrue(new XMLDAO().quryGetMapList("select k from " + T, "k").get(0).toString().contains("does not exist"));

		byte[] blob = {0, 1, (byte) 0xff};
		assertEquals("1", dao.updateBlob("k", "b", T, "b", blob));
		assertArrayEquals(blob, dao.quryGetBolb("select b from " + T + " where k = 'b'", "b"));
		assertEquals(3, dao.quryGetBolbInputStream("select b from " + T + " where k = 'b'", "b").available());
	}

	@Test
	public void aConnectionTheDatabaseDroppedIsReplacedForTheNextCall() throws Exception {
		// the pool hands out again the connection the last call gave back
		CoreTestSupport.dropConnection("hibernateother.cfg.xml", ((Map<?, ?>) dao.quryGetMapList("select pg_backend_pid() as p", "p").get(0)).get("p"));
		assertEquals("[{k=a}, {k=b}, {k=c}]", dao.quryGetMapList("select k from " + T + " order by k", "k").toString());
	}

	@Test
	public void pageSizeZeroGivesOnePageMaxRowsLimitsAndBadXmlIsReported() {
		assertEquals("[{v=x, k=a}, {v= , k=b}, {v=z, k=c}] {pageNo=2, pageSize=0, totalPages=1, totalRows=3}", pages(2, 0));
		assertEquals("[{k=a}, {k=b}]", dao.quryGetMapMaxList("select k from " + T + " order by k", "k", 2).toString());
		assertTrue(dao.deleteFromTab("<TABLE ID='" + T + "'><R").startsWith("Error on line 1"));
	}
}
