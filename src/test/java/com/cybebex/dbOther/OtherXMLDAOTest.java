/*
 * Exercises OtherXMLDAO, the table access bound to the second database, on a scratch table that
 * each test drops and recreates holding rows a, b and c. Writes, updates and deletes take a TABLE
 * element whose ID names the table and whose child elements carry column values as attributes.
 * Reads return lists of maps, or the request document with its attributes filled in. Errors come
 * back as message text or as null rather than as exceptions. openTransactions counts sessions left
 * idle in a transaction, so a test can check that a blob read ended its own.
 */
package com.cybebex.dbOther;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybebex.core.CoreTestSupport;
import com.cybebex.core.XMLDAO;
import com.cybebex.db.HibernateUtilOther;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Table access through OtherXMLDAO, on a table of its own in database eis_other. */
public class OtherXMLDAOTest {

	static final String T = "otherxmldao_test";
	/** pageNo, pageSize */
	static final String PAGE = "<TABLE ID='" + T + "' pageNo='%d' pageSize='%d' sqlTotalRow='select count(*) from " + T
			+ "'><Row1 col='k, v'/><Row2 sql='select k, v from " + T + " order by k'/></TABLE>";

	private final OtherXMLDAO dao = new OtherXMLDAO();

	@Before
	public void createTable() {
		assertEquals("1", dao.executeSQL("drop table if exists " + T + "; create table " + T + " (k text primary key, v text, n integer, d date, b bytea)"));
		// The empty v of row b comes back as a single space in the map lists below.
		assertEquals("1", dao.insertToTab("<TABLE ID='" + T + "'><R k='a' v='x'/><R k='b' v=''/><R k='c' v='z'/></TABLE>"));
	}

	@After
	public void dropTable() {
		dao.executeSQL("drop table " + T);
	}

	private String pages(int pageNo, int pageSize) {
		// Both calls get the same request. The totals map is copied into a TreeMap so its keys
		// print in sorted order.
		return dao.seletePageFromTab(String.format(PAGE, pageNo, pageSize)) + " "
				+ new TreeMap<Object, Object>(dao.seletePageFromTabTotalPages(String.format(PAGE, pageNo, pageSize)));
	}

	@Test
	public void rowsAreWrittenChangedDeletedReadPagedAndABlobKeptInTheSecondDatabase() throws Exception {
		assertEquals("1", dao.updateTab("<TABLE ID='" + T + "'><R k='a' v='y'/></TABLE>"));
		assertEquals("1", dao.deleteFromTab("<TABLE ID='" + T + "'><R k='c'/></TABLE>"));
		assertEquals("[{v=y, k=a}, {v= , k=b}]", dao.quryGetMapList("select k, v from " + T + " order by k", "k, v").toString());
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' v=''/></TABLE>").endsWith("<R k=\"a\" v=\"y\"/></TABLE>"));
		// Two rows with a page size of 1 give two pages, so page 2 holds only row b.
		assertEquals("[{v= , k=b}] {pageNo=2, pageSize=1, totalPages=2, totalRows=2}", pages(2, 1));
		// the table is not in database eis
		assertTrue(new XMLDAO().quryGetMapList("select k from " + T, "k").get(0).toString().contains("does not exist"));

		byte[] blob = {0, 1, (byte) 0xff};
		// The arguments are key column, key value, table, blob column and bytes. The 0xff byte
		// checks that values above 127 survive the round trip.
		assertEquals("1", dao.updateBlob("k", "b", T, "b", blob));
		assertArrayEquals(blob, dao.quryGetBolb("select b from " + T + " where k = 'b'", "b"));
		// available() reports the 3 stored bytes.
		assertEquals(3, dao.quryGetBolbInputStream("select b from " + T + " where k = 'b'", "b").available());
	}

	@Test
	public void aConnectionTheDatabaseDroppedIsReplacedForTheNextCall() throws Exception {
		// the pool hands out again the connection the last call gave back
		CoreTestSupport.dropConnection("hibernateother.cfg.xml", ((Map<?, ?>) dao.quryGetMapList("select pg_backend_pid() as p", "p").get(0)).get("p"));
		// This query succeeding shows the DAO obtained a working connection after its last one was
		// dropped.
		assertEquals("[{k=a}, {k=b}, {k=c}]", dao.quryGetMapList("select k from " + T + " order by k", "k").toString());
	}

	@Test
	public void pageSizeZeroGivesOnePageMaxRowsLimitsAndBadXmlIsReported() {
		// A page size of 0 turns paging off. All three rows come back and totalPages is 1,
		// whatever pageNo asks for.
		assertEquals("[{v=x, k=a}, {v= , k=b}, {v=z, k=c}] {pageNo=2, pageSize=0, totalPages=1, totalRows=3}", pages(2, 0));
		// The list stops after the given count, here 2 of the 3 rows.
		assertEquals("[{k=a}, {k=b}]", dao.quryGetMapMaxList("select k from " + T + " order by k", "k", 2).toString());
		// Malformed XML is answered with the parser's message.
		assertTrue(dao.deleteFromTab("<TABLE ID='" + T + "'><R").startsWith("Error on line 1"));
		// Hibernate reads ::text as a named parameter, so these queries fail, with a message
		assertTrue(dao.quryGetMapList("select n::text as t from " + T, "t").get(0).toString().startsWith("Not all named parameters have been set"));
		// The cast lands in both the row query and the count query. As a result, the page read
		// gives null and the totals come back as an empty map.
		String cast = String.format(PAGE, 1, 1).replace(" from ", "::text from ");
		assertNull(dao.seletePageFromTab(cast));
		assertTrue(dao.seletePageFromTabTotalPages(cast).isEmpty());
	}

	@Test
	public void valuesWithQuotesAreWrittenChangedReadAndDeletedAsGivenInTheSecondDatabase() throws Exception {
		// The key it's holds a quote and is used as given in the where clauses of the update, the
		// lookup, the blob write and the delete.
		assertEquals("1", dao.insertToTab("<TABLE ID='" + T + "'><R k=\"it's\" v=\"O'Neil\" n='7' d='2024-02-29'/></TABLE>"));
		assertEquals("1", dao.updateTab("<TABLE ID='" + T + "'><R k=\"it's\" v=\"D'Arcy\" n='8' d='2024-03-01'/></TABLE>"));
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k=\"it's\" v='' n='' d=''/></TABLE>")
				.endsWith("<R k=\"it's\" v=\"D'Arcy\" n=\"8\" d=\"2024-03-01\"/></TABLE>"));
		byte[] blob = {1, 2};
		assertEquals("1", dao.updateBlob("k", "it's", T, "b", blob));
		// In hand-written SQL the quote has to be doubled.
		assertArrayEquals(blob, dao.quryGetBolb("select b from " + T + " where k = 'it''s'", "b"));
		assertEquals("1", dao.deleteFromTab("<TABLE ID='" + T + "'><R k=\"it's\"/></TABLE>"));
		// Only the three rows from setup remain.
		assertEquals("[{k=a}, {k=b}, {k=c}]", dao.quryGetMapList("select k from " + T + " order by k", "k").toString());
	}

	@Test
	public void oneRowLookupAnswersANullColumnNoRowAndABadColumnInTheSecondDatabase() {
		// a null column comes back empty, no row leaves the request as it was
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' v='' n='9'/></TABLE>").endsWith("<R k=\"a\" v=\"x\" n=\"\"/></TABLE>"));
		// With no matching row the request comes back unchanged, n='9' included.
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='z' v='' n='9'/></TABLE>").endsWith("<R k=\"z\" v=\"\" n=\"9\"/></TABLE>"));
		// An unknown column is answered with the database's error text.
		assertTrue(dao.seleteOneRowFromTab("<TABLE ID='" + T + "'><R k='a' w=''/></TABLE>").contains("column \"w\" does not exist"));
	}

	/** Transactions left open in the second database, counted from a session of another thread. */
	static String openTransactions() throws Exception {
		// The one-element array lets the lambda hand its result out. join makes that result
		// visible to this thread.
		final List<?>[] rows = new List<?>[1];
		// A new DAO on its own thread, so the count comes from a session other than the one under
		// test.
		Thread t = new Thread(() -> rows[0] = new OtherXMLDAO().quryGetMapList(
				"select count(*) as n from pg_stat_activity where datname = current_database() and state = 'idle in transaction'", "n"));
		t.start();
		t.join();
		return rows[0].toString();
	}

	@Test
	public void aNullOrMissingBlobIsAnsweredAndItsTransactionEndedInTheSecondDatabase() throws Exception {
		String sql = "select b from " + T + " where k = ";
		// Row a has a null b and row z does not exist, and the stream reader answers null for
		// both.
		assertNull(dao.quryGetBolbInputStream(sql + "'a'", "b"));
		assertNull(dao.quryGetBolbInputStream(sql + "'z'", "b"));
		// databases other than PostgreSQL and Oracle read the blob through Hibernate
		String dialect = HibernateUtilOther.dialect;
		// The dialect is a static field, so it is restored in finally for the tests that follow.
		HibernateUtilOther.dialect = "org.hibernate.dialect.HSQLDialect";
		try {
			String before = openTransactions();
			assertNull(dao.quryGetBolb(sql + "'a'", "b"));
			// The count of idle-in-transaction sessions is unchanged, so the null blob read ended
			// its transaction.
			assertEquals(before, openTransactions());
			// On this path a missing row gives an empty array, where the null column gave null.
			assertEquals(0, dao.quryGetBolb(sql + "'z'", "b").length);
		} finally {
			HibernateUtilOther.dialect = dialect;
		}
	}
}
