// Stand-in for Fetion's servers, as the client in com.cybebex.fetion talks to them: the navigation service
// (POST /nav/getsystemconfig.aspx hands out the server addresses), the SSI sign-in service (checks a mobile
// number's password, sets the ssic cookie and names the account's sip: URI) and the SIP-C proxy over TCP
// (digest login with R, SMS with M, AddBuddy with S, keep-alive and logout with R). A line typed on standard
// input, "FROM TEXT", goes to every logged-in client as a message from FROM: tel:FROM for an 11-digit
// mobile number, sip:FROM@fetion.com.cn otherwise. Both services listen on 127.0.0.1 only.
// Run from the project's root (port 80, where nav.fetion.com.cn lands with -Djdk.net.hosts.file=stubs/hosts):
//   java stubs/FetionServer.java 80 8060 13800000000:secret:123456789

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FetionServer {

	static final String SIGN_IN = "/ssiportal/SSIAppSignIn.aspx";
	static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
	static final Map<String, Account> byMobile = new HashMap<>(), byFetionNo = new HashMap<>();
	static final Map<String, Conn> online = new ConcurrentHashMap<>(); // fetion number -> logged-in connection
	static final SecureRandom random = new SecureRandom();
	static final AtomicInteger callId = new AtomicInteger(100);
	static PrintStream out;
	static int httpPort, sipPort;

	static class Account {
		final String mobile, password, fetionNo;

		Account(String mobile, String password, String fetionNo) {
			this.mobile = mobile;
			this.password = password;
			this.fetionNo = fetionNo;
		}
	}

	static class Conn {
		final Socket socket;
		Account challenged, account; // account is set once the digest is accepted
		String nonce;

		Conn(Socket socket) {
			this.socket = socket;
		}

		long lastSent;

		// the client takes each read from its socket as one message (FetionMsgDecoder does no framing),
		// so writes on a connection are spaced for each to arrive alone
		synchronized void send(String msg) throws IOException {
			try {
				Thread.sleep(Math.max(0, lastSent + 100 - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			OutputStream os = socket.getOutputStream();
			os.write(msg.getBytes(UTF_8));
			os.flush();
			lastSent = System.currentTimeMillis();
		}
	}

	static class Msg {
		String start, body;
		Map<String, String> headers = new HashMap<>();

		String h(String name) {
			return headers.getOrDefault(name, "");
		}
	}

	public static void main(String[] args) throws Exception {
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		if (args.length < 3) {
			System.err.println("usage: java stubs/FetionServer.java HTTP_PORT SIP_PORT MOBILE:PASSWORD:FETIONNO ...");
			System.exit(2);
		}
		httpPort = Integer.parseInt(args[0]);
		sipPort = Integer.parseInt(args[1]);
		for (int i = 2; i < args.length; i++) {
			int first = args[i].indexOf(':'), last = args[i].lastIndexOf(':');
			if (first < 1 || last == first || last == args[i].length() - 1)
				throw new IllegalArgumentException("not MOBILE:PASSWORD:FETIONNO: " + args[i]);
			Account a = new Account(args[i].substring(0, first), args[i].substring(first + 1, last), args[i].substring(last + 1));
			byMobile.put(a.mobile, a);
			byFetionNo.put(a.fetionNo, a);
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/nav/getsystemconfig.aspx", FetionServer::systemConfig);
		http.createContext(SIGN_IN, FetionServer::signIn);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		ServerSocket sip = new ServerSocket(sipPort, 50, loopback);
		new Thread(() -> {
			while (true) {
				try {
					Socket s = sip.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					out.println("[sip] accept: " + e.getMessage());
				}
			}
		}).start();
		out.println("Fetion stand-in: HTTP on 127.0.0.1:" + httpPort + ", SIP-C on 127.0.0.1:" + sipPort + ", accounts " + byMobile.keySet());
		out.println("type FROM TEXT to send TEXT to the logged-in clients from FROM (a mobile number or a fetion number)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = in.readLine()) != null;)
			push(line.trim());
	}

	// ---- HTTP: system configuration and sign-in

	static void systemConfig(HttpExchange ex) throws IOException {
		Account a = byMobile.get(attributes(new String(ex.getRequestBody().readAllBytes(), UTF_8)).get("mobile-no"));
		if (a == null) {
			out.println("[nav] configuration refused: unknown mobile number");
			reply(ex, 404, null, "<results status-code=\"404\" desc=\"unknown mobile-no\" />");
			return;
		}
		out.println("[nav] configuration sent to " + a.mobile);
		// the client reads sign-out, portal and server-version but calls only sign-in, so only that is served
		String base = "http://127.0.0.1:" + httpPort, sipc = "127.0.0.1:" + sipPort;
		reply(ex, 200, null, "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><servers version=\"1\">"
				+ "<sipc-proxy>" + sipc + "</sipc-proxy><sipc-ssl-proxy>" + sipc + "</sipc-ssl-proxy>"
				+ "<ssi-app-sign-in>" + base + SIGN_IN + "</ssi-app-sign-in>"
				+ "<ssi-app-sign-out>" + base + "/ssiportal/SSIAppSignOut.aspx</ssi-app-sign-out>"
				+ "<portal>" + base + "/portal/</portal><server-version>3.5.1170</server-version></servers></config>");
	}

	static void signIn(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0)
				q.put(p.substring(0, i), decode(p.substring(i + 1)));
		}
		Account a = byMobile.get(q.get("mobileno"));
		if (a == null || !a.password.equals(q.get("pwd"))) {
			out.println("[ssi] sign-in refused for " + q.get("mobileno"));
			reply(ex, 401, null, "<results status-code=\"401\" desc=\"wrong mobile number or password\" />");
			return;
		}
		out.println("[ssi] " + a.mobile + " signed in as fetion number " + a.fetionNo);
		reply(ex, 200, "ssic=" + hex(randomBytes(16)) + "; path=/",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><results status-code=\"200\"><user uri=\"" + sipUri(a.fetionNo)
						+ "\" mobile-no=\"" + a.mobile + "\" user-status=\"101\" /></results>");
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void reply(HttpExchange ex, int code, String cookie, String xml) throws IOException {
		byte[] b = xml.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		if (cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", cookie);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	// ---- SIP-C

	static void serve(Socket s) {
		Conn c = new Conn(s);
		String peer = String.valueOf(s.getRemoteSocketAddress());
		out.println("[sip] connection from " + peer);
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			for (Msg m; (m = read(in)) != null && handle(c, m);)
				;
		} catch (Exception e) {
			out.println("[sip] " + peer + ": " + e);
		} finally {
			if (c.account != null)
				online.remove(c.account.fetionNo, c);
			out.println("[sip] connection from " + peer + " closed");
		}
	}

	// one message: start line, "Name: value" headers up to a blank line, then L bytes of body
	static Msg read(InputStream in) throws IOException {
		Msg m = new Msg();
		do {
			m.start = readLine(in, true);
			if (m.start == null)
				return null;
		} while (m.start.isEmpty());
		for (String line; !(line = readLine(in, false)).isEmpty();) {
			int i = line.indexOf(':');
			if (i > 0)
				m.headers.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		int length = Integer.parseInt(m.h("L").isEmpty() ? "0" : m.h("L"));
		byte[] body = in.readNBytes(length);
		if (body.length < length)
			throw new EOFException("connection closed inside a body");
		m.body = new String(body, UTF_8);
		return m;
	}

	static String readLine(InputStream in, boolean eofAllowed) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch; (ch = in.read()) != '\n'; b.write(ch))
			if (ch < 0) {
				if (!eofAllowed || b.size() > 0)
					throw new EOFException("connection closed inside a message");
				return null;
			}
		String line = b.toString(UTF_8);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	static void respond(Conn c, Msg m, String status, String extra) throws IOException {
		c.send("SIP-C/2.0 " + status + "\r\nI: " + m.h("I") + "\r\nQ: " + m.h("Q") + "\r\n" + extra + "\r\n");
	}

	// false closes the connection
	static boolean handle(Conn c, Msg m) throws IOException {
		String method = m.start.split(" ")[0], who = c.account == null ? m.h("F") : c.account.fetionNo;
		if (method.startsWith("SIP-C/")) {
			out.println("[sip] " + who + " answered: " + m.start);
			return true;
		}
		if (method.equals("R") && !m.h("A").isEmpty())
			return register(c, m);
		if (method.equals("R") && m.h("Q").equals("8 R")) {
			respond(c, m, "200 OK", "");
			out.println("[sip] " + who + " logged out");
			return false;
		}
		if (method.equals("R") && c.account == null) {
			c.challenged = byFetionNo.get(m.h("F"));
			if (c.challenged == null) {
				respond(c, m, "404 Not Found", "");
				out.println("[sip] register refused: unknown fetion number " + m.h("F"));
				return true;
			}
			c.nonce = hex(randomBytes(16)).toUpperCase();
			respond(c, m, "401 Unauthorized", "W: Digest algorithm=\"MD5-sess;SHA1-sess\",nonce=\"" + c.nonce + "\"\r\n");
			return true;
		}
		if (c.account == null) {
			respond(c, m, "403 Forbidden", "");
			out.println("[sip] " + method + " refused: not logged in");
			return true;
		}
		switch (method) {
		case "R":
			respond(c, m, "200 OK", "X: 600\r\n");
			out.println("[sip] keep-alive from " + who);
			break;
		case "M":
			if (m.h("T").isEmpty()) {
				respond(c, m, "400 Bad Request", "");
				break;
			}
			respond(c, m, "200 OK", "");
			out.println("[sms] " + who + " -> " + m.h("T") + ": " + m.body);
			break;
		case "S":
			if (!m.h("N").equals("AddBuddy")) {
				respond(c, m, "501 Not Implemented", "");
				break;
			}
			Map<String, String> buddy = attributes(m.body);
			// An AddBuddy is only acknowledged and printed. No contact list is kept, and the added
			// party is never asked or told, so later requests see no trace of it, unlike the real
			// service.
			respond(c, m, "200 OK", "");
			out.println("[buddy] " + who + " adds " + buddy.getOrDefault("uri", m.h("T")) + " (" + buddy.getOrDefault("desc", "") + ")");
			break;
		default:
			respond(c, m, "501 Not Implemented", "");
			out.println("[sip] " + who + ": unknown request " + m.start);
		}
		return true;
	}

	// the second R: its A: Digest response must be the one computed here from the password
	static boolean register(Conn c, Msg m) throws IOException {
		Map<String, String> a = attributes(m.h("A"));
		Account account = byFetionNo.get(m.h("F"));
		String nonce = c.nonce;
		c.nonce = null; // a nonce serves one attempt
		if (account == null || nonce == null || account != c.challenged
				|| !digest(account, nonce, a.getOrDefault("cnonce", "")).equalsIgnoreCase(a.getOrDefault("response", ""))) {
			respond(c, m, "401 Unauthorized", "");
			out.println("[sip] login refused for " + m.h("F") + ": wrong digest");
			return true;
		}
		c.account = account;
		Conn old = online.put(account.fetionNo, c);
		if (old != null && old != c) {
			out.println("[sip] " + account.fetionNo + " logged in again: closing the earlier connection");
			old.socket.close();
		}
		respond(c, m, "200 OK", "X: 600\r\n");
		out.println("[sip] " + account.fetionNo + " (" + account.mobile + ") logged in");
		return true;
	}

	// hex(MD5(hex(MD5(MD5(fetionNo:fetion.com.cn:password) bytes + ":nonce:cnonce")) + ":nonce:" + hex(MD5("REGISTER:fetionNo"))))
	static String digest(Account a, String nonce, String cnonce) {
		byte[] key = md5((a.fetionNo + ":fetion.com.cn:" + a.password).getBytes(UTF_8));
		byte[] tail = (":" + nonce + ":" + cnonce).getBytes(UTF_8);
		byte[] both = new byte[key.length + tail.length];
		System.arraycopy(key, 0, both, 0, key.length);
		System.arraycopy(tail, 0, both, key.length, tail.length);
		String h1 = hex(md5(both)), h2 = hex(md5(("REGISTER:" + a.fetionNo).getBytes(UTF_8)));
		return hex(md5((h1 + ":" + nonce + ":" + h2).getBytes(UTF_8)));
	}

	// a typed line "FROM TEXT" becomes an M to each logged-in client
	static void push(String line) {
		String[] p = line.split("\\s+", 2);
		if (p.length < 2) {
			if (!line.isEmpty())
				out.println("type FROM TEXT");
			return;
		}
		if (online.isEmpty())
			out.println("no client is logged in");
		String from = p[0].matches("\\d{11}") ? "tel:" + p[0] : sipUri(p[0]);
		for (Conn c : online.values()) {
			try {
				c.send("M " + c.account.fetionNo + " SIP-C/2.0\r\nF: " + from + "\r\nI: " + callId.incrementAndGet()
						+ "\r\nQ: 1 M\r\nC: text/plain\r\nL: " + p[1].getBytes(UTF_8).length + "\r\n\r\n" + p[1]);
				out.println("[msg] " + from + " -> " + c.account.fetionNo + ": " + p[1]);
			} catch (IOException e) {
				out.println("[msg] not sent to " + c.account.fetionNo + ": " + e.getMessage());
			}
		}
	}

	// ---- helpers

	static String sipUri(String fetionNo) {
		return "sip:" + fetionNo + "@fetion.com.cn;p=" + sipPort;
	}

	static Map<String, String> attributes(String text) {
		Map<String, String> map = new HashMap<>();
		for (Matcher m = ATTR.matcher(text); m.find();)
			map.putIfAbsent(m.group(1), unescape(m.group(2)));
		return map;
	}

	// an XML attribute value's entities, as the client escapes its text
	static String unescape(String s) {
		return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&#13;", "\r").replace("&#10;", "\n").replace("&amp;", "&");
	}

	static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
