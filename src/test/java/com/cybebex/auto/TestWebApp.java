/*
 * Deploys the application in embedded Jetty for tests: the constructor copies src/main/webapp and
 * the compiled classes into target/webapp-test, mounts it at /eis and starts the server on a free
 * port, which amfUrl() reads back; callers stop the public server when done.
 */
package com.cybebex.auto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application started from its web.xml in an embedded Jetty, as the container starts it,
 * for the tests that need its MessageBroker or call it over AMF.
 */
public class TestWebApp {
	/**
	 * Port 0 lets the system pick a free port, so the URL must come from the connector after
	 * start().
	 */
	public final Server server = new Server(0);
	public final WebAppContext webApp;

	public TestWebApp() throws Exception {
		Path dir = new File("target/webapp-test").toPath();
		copy(new File("src/main/webapp").toPath(), dir);
		copy(new File("target/classes").toPath(), dir.resolve("WEB-INF/classes"));
		webApp = new WebAppContext(dir.toString(), "/eis");
		// Classes on the test class path load from the parent first, so the web application and
		// the test share their static state.
		webApp.setParentLoaderPriority(true);
		// A failing startup makes server.start() throw instead of leaving the context unavailable.
		webApp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webApp);
		server.start();
	}

	public String amfUrl() {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/eis/messagebroker/amf";
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits each directory before its contents, so directories exist before
			// files are copied into them; the root relativizes to the empty path and maps to the
			// target itself.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
