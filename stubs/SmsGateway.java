/*
 * Stand-in for the HTTP SMS gateway that com.cybebex.msg.SMSHttp and com.cybebex.http.SimpleClient
 * post to. It listens on 127.0.0.1 only.
 *
 *   java stubs/SmsGateway.java PORT USER PASSWORD
 *
 * It takes, on any path, a POSTed form of either kind:
 *   - SMSHttp's: maildomain, key, mobile, sendcontent, port, charset; maildomain must be USER and
 *     key the lowercase hex MD5 of the UTF-8 text USER + PASSWORD; the form is encoded in the
 *     charset it names;
 *   - SimpleClient's: name, pwd, dst, msg, encoded in GBK; name and pwd must be USER and PASSWORD.
 * It prints each SMS it accepts and answers "1"; otherwise it answers an error text.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {

	private static String user;
	private static String password;

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: java stubs/SmsGateway.java PORT USER PASSWORD");
			System.exit(2);
		}
		user = args[1];
		password = args[2];
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", SmsGateway::handle);
		server.start();
		System.out.println("SMS gateway on http://127.0.0.1:" + args[0] + "/ for account " + user);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			if (!exchange.getRequestMethod().equals("POST")) {
				answer(exchange, 405, "只接受POST", StandardCharsets.UTF_8);
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> raw = fields(body, StandardCharsets.ISO_8859_1);
			Charset charset = charset(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
			Map<String, String> form = fields(body, charset);
			answer(exchange, 200, accept(form), charset);
		} catch (RuntimeException e) {
			answer(exchange, 400, "请求有误: " + e.getMessage(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The charset the form was encoded in: the Content-Type's, else the form's charset field, else
	 * GBK for SimpleClient's form.
	 */
	private static Charset charset(String contentType, Map<String, String> raw) {
		if (contentType != null && contentType.toLowerCase().contains("charset=")) {
			return Charset.forName(contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim());
		}
		if (raw.containsKey("charset")) {
			return Charset.forName(raw.get("charset"));
		}
		return raw.containsKey("maildomain") ? StandardCharsets.UTF_8 : Charset.forName("GBK");
	}

	private static Map<String, String> fields(String body, Charset charset) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
			}
		}
		return form;
	}

	/** Checks the account and takes the SMS: "1", or the error text. */
	private static String accept(Map<String, String> form) {
		String mobile;
		String text;
		if (form.containsKey("maildomain") || form.containsKey("key")) {
			if (!user.equals(form.get("maildomain")) || !md5(user + password).equalsIgnoreCase(form.get("key"))) {
				return "-1 帐号或密钥错误";
			}
			mobile = form.get("mobile");
			text = form.get("sendcontent");
		} else {
			if (!user.equals(form.get("name")) || !password.equals(form.get("pwd"))) {
				return "-1 帐号或密码错误";
			}
			mobile = form.get("dst");
			text = form.get("msg");
		}
		if (mobile == null || mobile.trim().isEmpty()) {
			return "-2 没有手机号码";
		}
		String port = form.get("port");
		System.out.println("SMS to " + mobile.trim() + (port == null || port.isEmpty() ? "" : " from port " + port)
				+ ": " + (text == null ? "" : text));
		return "1";
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange, int status, String text, Charset charset) throws IOException {
		byte[] bytes = text.getBytes(charset);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + text);
	}
}
