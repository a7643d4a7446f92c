package com.ibm.cic.common.logging;

/**
 * Helpers for exceptions that are handled but worth a look.
 */
public class ExceptionUtil {
	private static final Logger log = Logger.getLogger(ExceptionUtil.class);

	/**
	 * Logs at debug level an exception that was handled but whose handling should be reviewed.
	 */
	public static void debugLogToReview(Throwable t) {
		log.debug("Handled exception to review: " + t, t); //$NON-NLS-1$
	}
}
