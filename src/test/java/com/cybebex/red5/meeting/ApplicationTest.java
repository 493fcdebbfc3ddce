/*
 * Runs the meeting Application inside a Scope and checks how joins, leaves, direct calls and
 * recordings reach the clients, using the calls recorded on each Connection. join connects a
 * client with user id, employee id and recording name as parameters and remembers the connection.
 * cleanUp disconnects whatever remains, so the static participants list does not carry over into
 * the next test. Recordings are written under streams in a folder named for today. cleanUp deletes
 * the test's file and removes those folders only when they are empty.
 */
package com.cybebex.red5.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybebex.msg.MsgDAO;
import com.cybebex.red5.remote.call.ClientCtrlService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.red5.server.Connection;
import org.red5.server.PendingCall;
import org.red5.server.Scope;
import org.red5.server.api.IClient;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;

public class ApplicationTest {
	/**
	 * The same yyyy-MM-dd form as the folder recordings are filed under.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/**
	 * nanoTime makes the recording name unique per test instance, so files from another run cannot
	 * match it.
	 */
	private final String recName = "apptest-" + System.nanoTime();
	/**
	 * Connections still open. cleanUp iterates over a copy because leave removes entries from this
	 * list.
	 */
	private final List<Connection> connected = new ArrayList<Connection>();
	private Application app;
	private Scope scope;

	@Before
	public void start() {
		app = new Application();
		scope = new Scope(app);
		assertTrue(scope.start());
	}

	@After
	public void cleanUp() {
		for (Connection conn : new ArrayList<Connection>(connected)) {
			leave(conn);
		}
		File dir = new File("streams", today);
		new File(dir, recName + ".flv").delete();
		// Also deleted in case the dot-dot recording did write outside streams, so no stray file
		// stays in the working directory.
		new File(recName + ".flv").delete();  // where a name with .. would escape to
		dir.delete();                      // only if empty
		new File("streams").delete();      // only if empty
	}

	private Connection join(String user, String emp, String recording) {
		Connection conn = new Connection();
		// The parameters in the order the application stores them: login user, employee id, then
		// recording file name.
		assertTrue(scope.connect(conn, new Object[]{user, emp, recording}));
		connected.add(conn);
		return conn;
	}

	private void leave(Connection conn) {
		scope.disconnect(conn);
		connected.remove(conn);
	}

	/**
	 * Keeps the string form of each recorded call to the given method, in call order, so an
	 * assertion can match name and arguments as one text.
	 */
	private static List<String> sent(Connection conn, String method) {
		List<String> out = new ArrayList<String>();
		for (PendingCall call : conn.getCalls()) {
			if (call.getMethod().equals(method)) {
				out.add(call.toString());
			}
		}
		return out;
	}

	@Test
	public void joinAndLeaveKeepParticipantsAndNotifyEveryClient() {
		Connection alice = join("alice", "E001", "a");
		Connection bob = join("bob", "E002", "b");
		// Lists the users the application keeps; bob is the second entry, so users are listed in
		// join order.
		List online = new MsgDAO().getVideoOnLineUser();
		assertEquals(2, online.size());
		assertEquals("bob", ((Map) online.get(1)).get("loginUserID"));
		assertEquals("E002", ((Map) online.get(1)).get("empID"));
		// A join notice carries 1, the client id, the user and the employee id; a leave carries 0
		// instead. Every connected client, the joiner included, receives it.
		String bobJoined = "onLineStateNotify[1, " + bob.getClient().getId() + ", bob, E002]";
		assertTrue(sent(alice, "onLineStateNotify").contains(bobJoined));
		assertTrue(sent(bob, "onLineStateNotify").contains(bobJoined));

		leave(bob);
		online = new MsgDAO().getVideoOnLineUser();
		assertEquals(1, online.size());
		assertEquals("alice", ((Map) online.get(0)).get("loginUserID"));
		assertTrue(sent(alice, "onLineStateNotify").contains("onLineStateNotify[0, " + bob.getClient().getId() + ", bob, E002]"));
		leave(alice);
		// participants is static, so it must be empty once both have left, or later tests would
		// see stale users.
		assertTrue(Application.participants.isEmpty());
	}

	@Test
	public void clientsConnectingAtOnceKeepTheirOwnParameters() {
		final Connection bob = new Connection();
		// The override lets bob connect in the middle of alice's connect, before her appJoin runs.
		// This checks that one client's parameters do not overwrite another's.
		app = new Application() {
			@Override
			public boolean appJoin(IClient client, IScope app) {
				// connected is empty only on alice's call. Adding bob first keeps bob's own
				// appJoin from connecting him again.
				if (connected.isEmpty()) {  // bob connects between alice's connect and her join
					connected.add(bob);
					assertTrue(scope.connect(bob, new Object[]{"bob", "E002", "b"}));
				}
				return super.appJoin(client, app);
			}
		};
		scope = new Scope(app);
		assertTrue(scope.start());
		Connection alice = join("alice", "E001", "a");
		assertEquals(Arrays.asList("alice", "E001", "a"), Arrays.asList(alice.getClient().getAttribute("loginUserID"),
				alice.getClient().getAttribute("empID"), alice.getClient().getAttribute("streamSaveFileName")));
		// bob has already joined and must be told of alice with her own values.
		assertTrue(sent(bob, "onLineStateNotify").contains("onLineStateNotify[1, " + alice.getClient().getId() + ", alice, E001]"));
	}

	@Test
	public void callFromClientReachesOnlyTheNamedUser() {
		Connection alice = join("alice", "E001", "a");
		Connection bob = join("bob", "E002", "b");
		Connection carol = join("carol", "E003", "c");
		// ClientCtrlService finds the calling connection through the thread-local set here.
		Red5.setConnectionLocal(alice);
		// The arguments are a call id, the target user and the text; only bob's connection should
		// receive the call.
		new ClientCtrlService().callFromClient("c1", "bob", "hello");
		assertEquals(Arrays.asList("callFromClient[c1, bob, hello]"), sent(bob, "callFromClient"));
		assertTrue(sent(alice, "callFromClient").isEmpty());
		assertTrue(sent(carol, "callFromClient").isEmpty());
	}

	@Test
	public void recordingLandsInStreamsAndIsListed() {
		Connection alice = join("alice", "E001", recName);
		// Publishes the stream named after the user, so startRecordingStream has a stream to
		// record.
		scope.publish("alice");
		app.startRecordingStream(alice);
		app.stopRecordingStream(alice);
		assertEquals(1, sent(alice, "recordingStarted").size());
		assertEquals(1, sent(alice, "recordingStopped").size());
		assertTrue(new File("streams/" + today + "/" + recName + ".flv").isFile());

		Red5.setConnectionLocal(alice);
		// The keys are paths relative to streams, with the date folder first.
		Map list = new ClientCtrlService().getListOfAvailableFLVs(today);
		assertTrue(list.containsKey(today + "/" + recName + ".flv"));
	}

	@Test
	public void recordingNameWithDotDotIsRefused() {
		// A recording name that would climb out of streams. The application must answer
		// recordingFailed and create no file where that path would lead.
		Connection alice = join("alice", "E001", "../../" + recName);
		scope.publish("alice");
		app.startRecordingStream(alice);
		assertEquals(1, sent(alice, "recordingFailed").size());
		assertTrue(sent(alice, "recordingStarted").isEmpty());
		assertFalse(new File(recName + ".flv").exists());
	}
}
