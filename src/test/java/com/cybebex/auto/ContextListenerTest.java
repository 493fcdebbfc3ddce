/*
 * Tests ContextListener against a throwaway web root: event() copies the built resources into a
 * temporary WEB-INF/classes with eis.xml rewritten for the wanted active flag and tunnel, and a
 * proxied ServletContext points the listener at it. After contextInitialized the tests read the
 * listener's private Timer fields and the JDK Timer internals by reflection to see which TimerTask
 * classes run and how often, then check that contextDestroyed cancels both timers.
 */
package com.cybebex.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cybebex.msg.GenMsgTask;
import com.cybebex.msg.MsgTask;
import com.cybebex.msg.SMSHttp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

/**
 * The timers ContextListener schedules for each SMS tunnel, and their cancelling on stop.
 */
public class ContextListenerTest {

	/**
	 * The replacements only take effect if the shipped eis.xml holds exactly <active>true</active>
	 * and <tunnel>http</tunnel>; otherwise the copy keeps the shipped values.
	 */
	private static ServletContextEvent event(String active, String tunnel) throws Exception {
		final File root = Files.createTempDirectory("eis-web").toFile();
		final File classes = new File(root, "WEB-INF/classes");
		classes.mkdirs();
		File shipped = new File("target/classes");
		for (String name : new String[] { "log4j.properties", "qq.xml", "gtalk.xml" }) {
			Files.copy(new File(shipped, name).toPath(), new File(classes, name).toPath());
		}
		String eis = new String(Files.readAllBytes(new File(shipped, "eis.xml").toPath()), StandardCharsets.UTF_8);
		eis = eis.replace("<active>true</active>", "<active>" + active + "</active>")
				.replace("<tunnel>http</tunnel>", "<tunnel>" + tunnel + "</tunnel>");
		Files.write(new File(classes, "eis.xml").toPath(), eis.getBytes(StandardCharsets.UTF_8));
		ServletContext ctx = (ServletContext) Proxy.newProxyInstance(ContextListenerTest.class.getClassLoader(),
				new Class[] { ServletContext.class }, (proxy, method, args) -> {
					// getRealPath("/") answers the web root and any other path the classes folder;
					// getContextPath answers /eis and every other method null.
					if (method.getName().equals("getRealPath")) {
						return args[0].equals("/") ? root.getPath() : classes.getPath();
					}
					return method.getName().equals("getContextPath") ? "/eis" : null;
				});
		return new ServletContextEvent(ctx);
	}

	/**
	 * Reads a listener field by name; null means the listener never created that timer.
	 */
	private static Timer timer(ContextListener listener, String name) throws Exception {
		Field f = ContextListener.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Timer) f.get(listener);
	}

	/** The tasks waiting in a timer, read from java.util.Timer's queue. */
	private static List<TimerTask> tasks(Timer timer) throws Exception {
		Field q = Timer.class.getDeclaredField("queue");
		q.setAccessible(true);
		Object queue = q.get(timer);
		Field arr = queue.getClass().getDeclaredField("queue");
		Field size = queue.getClass().getDeclaredField("size");
		arr.setAccessible(true);
		size.setAccessible(true);
		List<TimerTask> list = new ArrayList<TimerTask>();
		// Slots 1 to size are read because the timer's heap array leaves slot 0 unused; slot 1
		// holds the task due next, and the array is fetched again on each pass.
		for (int i = 1; i <= size.getInt(queue); i++) {
			list.add(((TimerTask[]) arr.get(queue))[i]);
		}
		return list;
	}

	private static long period(TimerTask task) throws Exception {
		Field f = TimerTask.class.getDeclaredField("period");
		f.setAccessible(true);
		return f.getLong(task);
	}

	private static void assertSchedules(String tunnel, Class smsTask) throws Exception {
		ContextListener listener = new ContextListener();
		ServletContextEvent cse = event("true", tunnel);
		listener.contextInitialized(cse);
		Timer sms = timer(listener, "smsTimer");
		Timer task = timer(listener, "taskTimer");
		List<TimerTask> smsTasks = tasks(sms);
		assertEquals(1, smsTasks.size());
		assertEquals(smsTask, smsTasks.get(0).getClass());
		// Math.abs because java.util.Timer stores a fixed-delay period as negative and a
		// fixed-rate one as positive, so either way of scheduling passes; 120000 ms is two
		// minutes, and 600000 ms below is ten.
		assertEquals(120000, Math.abs(period(smsTasks.get(0))));
		List<TimerTask> genTasks = tasks(task);
		assertEquals(GenMsgTask.class, genTasks.get(0).getClass());
		assertEquals(600000, Math.abs(period(genTasks.get(0))));
		// The listener must have set classesPath to the folder the context's getRealPath gave.
		assertEquals(new File(cse.getServletContext().getRealPath("/WEB-INF/classes/")).getPath(), GolobleConstant.classesPath);

		listener.contextDestroyed(cse);
		// Scheduling on a cancelled Timer throws IllegalStateException, so reaching fail() means
		// contextDestroyed left that timer running.
		for (Timer t : new Timer[] { sms, task }) {
			try {
				t.schedule(new GenMsgTask(), 1000);
				fail("timer still running after stop");
			} catch (IllegalStateException cancelled) {
			}
		}
	}

	@Test
	public void httpTunnelSchedulesSmsHttpAndTaskTimer() throws Exception {
		assertSchedules("http", SMSHttp.class);
	}

	@Test
	public void modemTunnelSchedulesMsgTask() throws Exception {
		assertSchedules("modem", MsgTask.class);
	}

	@Test
	public void inactiveSmsSchedulesNothing() throws Exception {
		ContextListener listener = new ContextListener();
		ServletContextEvent cse = event("false", "http");
		listener.contextInitialized(cse);
		// With SMS inactive neither timer field is set, and contextDestroyed below must still
		// return normally with both null.
		assertNull(timer(listener, "smsTimer"));
		assertNull(timer(listener, "taskTimer"));
		listener.contextDestroyed(cse);
	}
}
