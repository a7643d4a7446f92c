package com.ibm.cic.common.logging;

import java.time.Instant;

import org.eclipse.osgi.util.NLS;

/**
 * Trace output for one option, printed through the logger named after the option when the option is
 * enabled: the system property {@value #TRACE_PROPERTY} is "true" or a comma list containing the option.
 */
public class Trace {

	/** System property enabling traces: "true", or a comma list of trace options. */
	public static final String TRACE_PROPERTY = "cic.trace"; //$NON-NLS-1$

	public final boolean enabled;
	private final Logger log;

	public Trace(String option) {
		log = Logger.getLoggerUsingDebug(option, null);
		String value = System.getProperty(TRACE_PROPERTY);
		boolean on = false;
		if (value != null) {
			on = value.trim().equalsIgnoreCase("true"); //$NON-NLS-1$
			for (String s : value.split(",")) { //$NON-NLS-1$
				on |= s.trim().equals(option);
			}
		}
		enabled = on;
	}

	public Logger getLog() {
		return log;
	}

	public void println(String message) {
		trace(message, null);
	}

	public void println(String message, Object arg) {
		if (enabled) {
			trace(NLS.bind(message, arg), null);
		}
	}

	public void println(String message, Object arg1, Object arg2) {
		if (enabled) {
			trace(NLS.bind(message, arg1, arg2), null);
		}
	}

	public void entering(String arg) {
		trace("entering " + arg, null); //$NON-NLS-1$
	}

	public void exiting() {
		trace("exiting", null); //$NON-NLS-1$
	}

	public void exiting(Object result) {
		trace("exiting -> " + result, null); //$NON-NLS-1$
	}

	public void throwing(Throwable t) {
		trace("throwing " + t, t); //$NON-NLS-1$
	}

	public void catching(Throwable t) {
		trace("catching " + t, t); //$NON-NLS-1$
	}

	/**
	 * Logs t as an error whether or not the trace is enabled.
	 */
	public void error(Throwable t) {
		log.error(t);
	}

	/**
	 * Shows that the current thread is alive and where it is.
	 */
	public void heartbeat() {
		trace("heartbeat " + Thread.currentThread().getName() + ' ' + Instant.now(), null); //$NON-NLS-1$
	}

	private void trace(String text, Throwable t) {
		if (enabled) {
			log.write("TRACE", text, t); //$NON-NLS-1$
		}
	}
}
