// Stand-in host for the meeting application: does the Red5 0.9 server's part, in this process, on the
// stand-in API of stubs/java/org/red5. It loads web.handler and clientCtrl.service from
// src/main/webapp/WEB-INF/red5-web.xml, starts the handler on the meeting scope, connects and joins the
// clients named on the command line (loginUserID:empID:recordingFileName each), lets the first record and call
// the next, lists the recordings, lets every client leave and prints what each client was sent.
// Run from the project's root (recordings land in streams/<date>/):
//   java -cp target/classes:$(cat target/classpath.txt) stubs/MeetingHost.java alice:E001:talk bob:E002:bobtalk

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.red5.server.Connection;
import org.red5.server.PendingCall;
import org.red5.server.Scope;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MeetingHost {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: MeetingHost loginUserID:empID:recordingFileName ...");
			System.exit(2);
		}
		File webInf = new File("src/main/webapp/WEB-INF");
		Map<String, String> beans = new HashMap<>();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(webInf, "red5-web.xml")).getElementsByTagName("bean");
		for (int i = 0; i < list.getLength(); i++) {
			Element bean = (Element) list.item(i);
			beans.put(bean.getAttribute("id"), bean.getAttribute("class"));
		}
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(webInf, "red5-web.properties"))) {
			props.load(in);
		}
		ApplicationAdapter handler = (ApplicationAdapter) newBean(beans.get("web.handler"));
		Object service = newBean(beans.get("clientCtrl.service"));

		Scope scope = new Scope(handler);
		System.out.println("[host] scope " + props.getProperty("webapp.contextPath") + " started: " + scope.start());
		List<Connection> conns = new ArrayList<>();
		for (String arg : args) {
			String[] p = arg.split(":", -1);
			if (p.length != 3) {
				throw new IllegalArgumentException("not loginUserID:empID:recordingFileName: " + arg);
			}
			Connection conn = new Connection();
			System.out.println("\n[host] " + p[0] + " connects: " + scope.connect(conn, new Object[]{p[0], p[1], p[2]}));
			scope.publish(p[0]);
			conns.add(conn);
		}

		Connection first = conns.get(0);
		Connection callee = conns.get(conns.size() > 1 ? 1 : 0);
		String firstUser = args[0].split(":")[0];
		String calleeUser = args[conns.indexOf(callee)].split(":")[0];
		System.out.println("\n[host] " + firstUser + " starts recording");
		call(first, handler, "startRecordingStream");
		System.out.println("\n[host] " + firstUser + " stops recording");
		call(first, handler, "stopRecordingStream");

		System.out.println("\n[host] " + firstUser + " calls clientCtrl.callFromClient for " + calleeUser);
		call(first, service, "callFromClient", "call-1", calleeUser, "hello from " + firstUser);
		for (PendingCall c : new ArrayList<>(callee.getCalls())) {
			if (c.getMethod().equals("callFromClient") && c.getResult() == null) {
				c.answer(calleeUser + " received " + c.getParams()[2]);
			}
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		System.out.println("\n[host] " + firstUser + " calls clientCtrl.getListOfAvailableFLVs(\"" + today + "\")");
		System.out.println("[host] answer: " + call(first, service, "getListOfAvailableFLVs", today));

		for (Connection conn : conns) {
			System.out.println("\n[host] client " + conn.getClient().getId() + " leaves");
			scope.disconnect(conn);
		}
		scope.stop();

		System.out.println();
		for (Connection conn : conns) {
			System.out.println("[host] " + conn.getClient().getAttribute("loginUserID") + " (client "
					+ conn.getClient().getId() + ") was sent:");
			for (PendingCall c : conn.getCalls()) {
				System.out.println("    " + c + (c.getResult() != null ? " -> answered " + c.getResult() : ""));
			}
		}
	}

	private static Object newBean(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** A client's call on the handler or a service, as Red5 dispatches it: by name, the connection first if the method takes it. */
	private static Object call(Connection conn, Object target, String name, Object... args) throws Exception {
		Red5.setConnectionLocal(conn);
		for (Method m : target.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			boolean withConn = types.length > 0 && IConnection.class.isAssignableFrom(types[0]);
			if (m.getName().equals(name) && types.length == args.length + (withConn ? 1 : 0)) {
				Object[] full = args;
				if (withConn) {
					full = new Object[args.length + 1];
					full[0] = conn;
					System.arraycopy(args, 0, full, 1, args.length);
				}
				return m.invoke(target, full);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
