/*
 * Starts and stops the application singleton once and checks, through log lines, that every
 * service reports " started" and then " stopped" in the SERVICES order. A handler on the root
 * logger collects each record's message and is removed in finally, so later tests do not keep
 * adding to the list.
 */
package com.ibm.tsm.gui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.evo.app.IApplicationManager.ApplicationState;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.Test;

public class ApplicationBehaviorTest {
	/**
	 * The same list is expected for startup and for shutdown, so services stop in the order they
	 * started, not in reverse.
	 */
	private static final List<String> SERVICES = List.of("Event service", "Message service", "Active user manager",
			"Task manager", "Connection manager", "Features manager", "Command builder manager",
			"Configuration manager", "Scheduler", "Memory monitor job", "Grid filter cleanup job");

	@Test
	public void startsEveryServiceInOrderThenStopsThem() {
		List<String> log = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		try {
			ApplicationBehavior app = ApplicationBehavior.getInstance();
			app.startup();
			assertEquals(ApplicationState.Started, app.getState());
			assertTrue(app.getUptime() < 60000);
			app.shutdown();
			assertEquals(ApplicationState.Stopped, app.getState());
		} finally {
			Logger.getLogger("").removeHandler(handler);
		}
		assertEquals(SERVICES, lines(log, " started"));
		assertEquals(SERVICES, lines(log, " stopped"));
	}

	private static List<String> lines(List<String> log, String suffix) {
		// Keeps the lines that contain the suffix and cuts each one before it, so "Scheduler
		// started" becomes "Scheduler".
		return log.stream().filter(line -> line.contains(suffix)).map(line -> line.substring(0, line.indexOf(suffix))).collect(Collectors.toList());
	}
}
