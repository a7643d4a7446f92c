package com.ibm.cic.common.logging;

import java.io.PrintStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.util.NLS;

/**
 * A named logger writing one line per message to System.err. Levels are ERROR > WARNING > INFO > DEBUG;
 * error, warning and info are always loggable, debug only when the system property
 * {@value #DEBUG_PROPERTY} is "true" or a comma list holding a prefix of the logger's name.
 */
public class Logger {

	/** System property switching debug output on: "true", or a comma list of logger name prefixes. */
	public static final String DEBUG_PROPERTY = "cic.log.debug"; //$NON-NLS-1$

	private static int lastEntryNum = 0;

	/**
	 * Tells which stack frames belong to logging code, so the caller shown in debug lines is the first
	 * frame outside it.
	 */
	public interface LogStackFilter {
		boolean isLogger(StackTraceElement ste);
	}

	private final String name;
	private LogStackFilter stackFilter;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}

	/**
	 * The plug-in is not needed to log here (no OSGi log service runs), so only the class names the logger.
	 */
	public static Logger getLogger(Class<?> clazz, Plugin plugin) {
		return new Logger(clazz.getName());
	}

	/**
	 * A logger with the given name, whose debug output is switched by {@value #DEBUG_PROPERTY}.
	 */
	public static Logger getLoggerUsingDebug(String name, Plugin plugin) {
		return new Logger(name);
	}

	public void setStackFilter(LogStackFilter filter) {
		stackFilter = filter;
	}

	public boolean isDebugLoggable() {
		String value = System.getProperty(DEBUG_PROPERTY);
		if (value == null) {
			return false;
		}
		if (value.trim().equalsIgnoreCase("true")) { //$NON-NLS-1$
			return true;
		}
		for (String prefix : value.split(",")) { //$NON-NLS-1$
			prefix = prefix.trim();
			if (prefix.length() > 0 && name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public boolean isInfoLoggable() {
		return true;
	}

	public boolean isWarningLoggable() {
		return true;
	}

	public boolean isErrorLoggable() {
		return true;
	}

	public void debug(Object message) {
		if (isDebugLoggable()) {
			write("DEBUG", message); //$NON-NLS-1$
		}
	}

	public void debug(String message, Throwable t) {
		if (isDebugLoggable()) {
			write("DEBUG", message, t); //$NON-NLS-1$
		}
	}

	public void debug(String message, Object... args) {
		if (isDebugLoggable()) {
			write("DEBUG", NLS.bind(message, args), null); //$NON-NLS-1$
		}
	}

	public void info(Object message) {
		write("INFO", message); //$NON-NLS-1$
	}

	public void info(String message, Throwable t) {
		write("INFO", message, t); //$NON-NLS-1$
	}

	public void warning(Object message) {
		write("WARNING", message); //$NON-NLS-1$
	}

	public void warning(String message, Throwable t) {
		write("WARNING", message, t); //$NON-NLS-1$
	}

	public void warning(String message, Object... args) {
		write("WARNING", NLS.bind(message, args), null); //$NON-NLS-1$
	}

	public void error(Object message) {
		write("ERROR", message); //$NON-NLS-1$
	}

	public void error(String message, Throwable t) {
		write("ERROR", message, t); //$NON-NLS-1$
	}

	public void error(String message, Object... args) {
		write("ERROR", NLS.bind(message, args), null); //$NON-NLS-1$
	}

	/**
	 * Logs the status message (and its exception) as a numbered entry.
	 */
	public LogEntry error(IStatus status) {
		LogEntry entry;
		synchronized (Logger.class) {
			entry = new LogEntry(++lastEntryNum);
		}
		write("ERROR", "#" + entry.getNum() + ' ' + status.getMessage(), status.getException()); //$NON-NLS-1$ //$NON-NLS-2$
		return entry;
	}

	public String toString() {
		return "Logger " + name; //$NON-NLS-1$
	}

	private void write(String level, Object message) {
		if (message instanceof Throwable) {
			write(level, message.toString(), (Throwable) message);
		} else {
			write(level, String.valueOf(message), null);
		}
	}

	/**
	 * Writes one line, "[LEVEL] name: text", debug and trace lines followed by the caller, then the stack
	 * trace of t if any.
	 */
	void write(String level, String text, Throwable t) {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(level).append("] ").append(name).append(": ").append(text); //$NON-NLS-1$ //$NON-NLS-2$
		if (level.equals("DEBUG") || level.equals("TRACE")) { //$NON-NLS-1$ //$NON-NLS-2$
			StackTraceElement caller = findCaller();
			if (caller != null) {
				sb.append(" (").append(caller.getClassName()).append('.').append(caller.getMethodName()).append(')'); //$NON-NLS-1$
			}
		}
		PrintStream err = System.err;
		synchronized (err) {
			err.println(sb);
			if (t != null) {
				t.printStackTrace(err);
			}
		}
	}

	/**
	 * The first frame outside the logging classes (this one and Trace) that the stack filter does not
	 * claim, or null.
	 */
	StackTraceElement findCaller() {
		for (StackTraceElement ste : new Throwable().getStackTrace()) {
			String cn = ste.getClassName();
			if (cn.equals(Logger.class.getName()) || cn.equals(Trace.class.getName())) {
				continue;
			}
			if (stackFilter != null && stackFilter.isLogger(ste)) {
				continue;
			}
			return ste;
		}
		return null;
	}
}
