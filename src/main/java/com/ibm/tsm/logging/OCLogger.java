package com.ibm.tsm.logging;

import com.ibm.tsm.command.TSMCommandResults;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The logger of one log group, on java.util.logging: information and errors at INFO and SEVERE,
 * trace text, debug lines and commands at FINE.
 */
public class OCLogger extends Logger {
	private static final Map<OCLogGroups, OCLogger> loggers = new EnumMap<>(OCLogGroups.class);

	private OCLogger(OCLogGroups group) {
		super("com.ibm.tsm." + group.name(), null);
		LogManager.getLogManager().addLogger(this);
	}

	public static synchronized OCLogger getLogger(OCLogGroups group) {
		return loggers.computeIfAbsent(group, OCLogger::new);
	}

	/** Logs the text, formatted with the arguments when there are any. */
	public void logInfo(String format, Object... args) {
		write(Level.INFO, args.length == 0 ? format : String.format(format, args), null);
	}

	public void logException(Throwable e) {
		logException(e, e.toString());
	}

	public void logException(Throwable e, String text) {
		write(Level.SEVERE, text, e);
	}

	public void text(Object source, String method, String text) {
		write(Level.FINE, name(source) + "." + method + ": " + text, null);
	}

	public void debug(String text) {
		write(Level.FINE, text, null);
	}

	/** Logs a first-failure record: what failed, where. */
	public void logFFDC(Object source, String method, String text) {
		write(Level.SEVERE, "FFDC " + name(source) + "." + method + ": " + text, null);
	}

	/** Logs commands sent to a server; masked hides their text. */
	public void debugCmd(String className, String server, String prefix, String[] commands, boolean masked) {
		write(Level.FINE, className + " " + server + " " + prefix + " " + (masked ? "********" : Arrays.toString(commands)), null);
	}

	public void debugCmd(String className, String server, String prefix, String command, boolean masked) {
		debugCmd(className, server, prefix, new String[] { command }, masked);
	}

	public void debugCmdResults(String className, String server, TSMCommandResults results, boolean masked) {
		write(Level.FINE, className + " " + server + " rc=" + results.getErrorCode() + " "
				+ (masked ? "********" : Arrays.toString(results.getJSONResultList())), null);
	}

	/** Logs under the group's name rather than this class's. */
	private void write(Level level, String text, Throwable thrown) {
		logp(level, null, null, text, thrown);
	}

	private static String name(Object source) {
		return source instanceof Class ? ((Class<?>) source).getSimpleName()
				: source instanceof String ? (String) source : source.getClass().getSimpleName();
	}
}
