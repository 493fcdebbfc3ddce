/*
 * Tests XMLDAO on a scratch table recreated before each test and dropped after it. Writes go in as
 * a TABLE element whose ID names the table and whose child elements carry one row each as
 * attributes; reads return lists of maps, turned into text by sorted() so key order does not
 * matter. Success answers "1" and failures answer the error message.
 */
package com.cybebex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybebex.db.HibernateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Table access through XMLDAO, on a table of its own in database eis. */
public class XMLDAOTest {

	static final String T = "xmldao_test";
	/**
	 * Row b has an empty v, so the tests can see how an empty attribute is stored.
	 */
	static final String ROWS = "<TABLE ID='" + T + "'><R k='a' v='x' n='1'/><R k='b' v='' n='2'/><R k='c' v='z' n='3'/></TABLE>";
	/** pageNo, pageSize */
	static final String PAGE = "<TABLE ID='" + T + "' pageNo='%d' pageSize='%d' sqlTotalRow='select count(*) from " + T
			+ "'><Row1 col='k, v'/><Row2 sql='select k, v from " + T + " order by k'/></TABLE>";

	private final XMLDAO dao = new XMLDAO();

	@Before
	public void createTable() {
		// Several statements separated by semicolons go in one executeSQL call.
		assertEquals("1", dao.executeSQL("drop table if exists " + T + "; create table " + T + " (k text primary key, v text, n integer, d date, b bytea)"));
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

	/**
	 * Joins the rows of one page with the map of page counts, both built from the same PAGE
	 * request.
	 */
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
		// The first attribute k picks the row; the empty v and n are filled from it.
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' v='' n=''/></TABLE>").endsWith("<R k=\"a\" v=\"y\" n=\"5\"/></TABLE>"));
		// Two rows left at one per page make two pages, and page 2 holds row b.
		assertEquals("[{k=b, v= }] {pageNo=2, pageSize=1, totalPages=2, totalRows=2}", pages(2, 1));

		// The bytes include 0xff and a quote, which must pass unchanged.
		byte[] blob = {0, 1, (byte) 0xff, '\''};
		assertEquals("1", dao.updateBlob("k", "b", T, "b", blob));
		assertArrayEquals(blob, dao.quryGetBolb("select b from " + T + " where k = 'b'", "b"));
		// available() reports all four stored bytes.
		assertEquals(4, dao.quryGetBolbInputStream("select b from " + T + " where k = 'b'", "b").available());
	}

	@Test
	public void pageSizeZeroGivesEveryRowOnOnePageAndMaxRowsLimits() {
		dao.insertToTab(ROWS);
		// Page size 0 gives all three rows and one page, even though page 2 was asked for.
		assertEquals("[{k=a, v=x}, {k=b, v= }, {k=c, v=z}] {pageNo=2, pageSize=0, totalPages=1, totalRows=3}", pages(2, 0));
		// The limit 2 keeps only the first two rows of the ordered query.
		assertEquals("[{k=a}, {k=b}]", sorted(dao.quryGetMapMaxList("select k from " + T + " order by k", "k", 2)));
	}

	@Test
	public void aConnectionTheDatabaseDroppedIsReplacedForTheNextCall() throws Exception {
		dao.insertToTab(ROWS);
		// the pool hands out again the connection the last call gave back
		CoreTestSupport.dropConnection("hibernate.cfg.xml", ((Map<?, ?>) dao.quryGetMapList("select pg_backend_pid() as p", "p").get(0)).get("p"));
		// The next call succeeds though the database ended that connection's server process.
		assertEquals("[{k=a}, {k=b}, {k=c}]", sorted(dao.quryGetMapList("select k from " + T + " order by k", "k")));
	}

	@Test
	public void failuresComeBackAsMessagesAndWriteNothing() {
		// the second row repeats the key, so the first is not kept either
		assertTrue(dao.insertToTab("<TABLE ID='" + T + "'><R k='a'/><R k='a'/></TABLE>").contains("duplicate key"));
		assertEquals("[]", sorted(dao.quryGetMapList("select k from " + T, "k")));
		// Truncated XML answers with the parser's message.
		assertTrue(dao.updateTab("<TABLE ID='" + T + "'><R").startsWith("Error on line 1"));
		// Hibernate reads ::text as a named parameter, so these queries fail, with a message
		assertTrue(dao.quryGetMapList("select n::text as t from " + T, "t").get(0).toString().startsWith("Not all named parameters have been set"));
		// replace changes every " from ", so both the page query and the count query carry ::text
		// and fail.
		String cast = String.format(PAGE, 1, 1).replace(" from ", "::text from ");
		// On failure the page rows answer null and the page counts an empty map.
		assertNull(dao.seletePageFromTab(cast));
		assertTrue(dao.seletePageFromTabTotalPages(cast).isEmpty());
	}

	@Test
	public void valuesWithQuotesAreWrittenChangedReadAndDeletedAsGiven() throws Exception {
		assertEquals("1", dao.insertToTab("<TABLE ID='" + T + "'><R k=\"it's\" v=\"O'Neil\" n='7' d='2024-02-29'/><R k='b' v='x' n='2' d='2024-01-01'/></TABLE>"));
		assertEquals("1", dao.updateTab("<TABLE ID='" + T + "'><R k=\"it's\" v=\"D'Arcy\" n='8' d='2024-03-01'/></TABLE>"));
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k=\"it's\" v='' n='' d=''/></TABLE>")
				.endsWith("<R k=\"it's\" v=\"D'Arcy\" n=\"8\" d=\"2024-03-01\"/></TABLE>"));
		byte[] blob = {1, 2};
		assertEquals("1", dao.updateBlob("k", "it's", T, "b", blob));
		// Raw SQL here doubles the quote itself, while updateBlob took the key as given.
		assertArrayEquals(blob, dao.quryGetBolb("select b from " + T + " where k = 'it''s'", "b"));
		assertEquals("1", dao.deleteFromTab("<TABLE ID='" + T + "'><R k=\"it's\"/></TABLE>"));
		assertEquals("[{d=2024-01-01, k=b, n=2, v=x}]", sorted(dao.quryGetMapList("select k, v, n, d from " + T, "k, v, n, d")));
	}

	@Test
	public void oneRowLookupAnswersANullColumnNoRowAndABadColumn() {
		dao.insertToTab("<TABLE ID='" + T + "'><R k='a' v='x'/></TABLE>");
		// a null column comes back empty, no row leaves the request as it was
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' v='' n='9'/></TABLE>").endsWith("<R k=\"a\" v=\"x\" n=\"\"/></TABLE>"));
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='z' v='' n='9'/></TABLE>").endsWith("<R k=\"z\" v=\"\" n=\"9\"/></TABLE>"));
		// A column not in the table answers with the database's error text.
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' w=''/></TABLE>").contains("column \"w\" does not exist"));
	}

	/** Transactions left open in this database, counted from a session of another thread. */
	static String openTransactions() throws Exception {
		// A one-slot array lets the thread's lambda hand back its result.
		final List<?>[] rows = new List<?>[1];
		Thread t = new Thread(() -> rows[0] = new XMLDAO().quryGetMapList(
				"select count(*) as n from pg_stat_activity where datname = current_database() and state = 'idle in transaction'", "n"));
		t.start();
		t.join();
		return rows[0].toString();
	}

	@Test
	public void aNullOrMissingBlobIsAnsweredAndItsTransactionEnded() throws Exception {
		dao.insertToTab("<TABLE ID='" + T + "'><R k='a'/></TABLE>");
		String sql = "select b from " + T + " where k = ";
		assertNull(dao.quryGetBolbInputStream(sql + "'a'", "b"));
		// Both a null blob and a missing row give a null stream.
		assertNull(dao.quryGetBolbInputStream(sql + "'z'", "b"));
		// databases other than PostgreSQL and Oracle read the blob through Hibernate
		String dialect = HibernateUtil.dialect;
		// dialect is static, so the change is undone in finally to keep other tests on PostgreSQL.
		HibernateUtil.dialect = "org.hibernate.dialect.HSQLDialect";
		try {
			// Equal counts before and after show quryGetBolb ended the transaction it opened, even
			// for a null blob.
			String before = openTransactions();
			assertNull(dao.quryGetBolb(sql + "'a'", "b"));
			assertEquals(before, openTransactions());
			// On this path a missing row gives an empty array rather than null.
			assertEquals(0, dao.quryGetBolb(sql + "'z'", "b").length);
		} finally {
			HibernateUtil.dialect = dialect;
		}
	}
}
