package com.ibm.cic.common.transports.httpclient;

import org.apache.commons.logging.LogFactory;

/**
 * Routes commons-logging (used by HttpClient) to our logging.
 */
public class HttpClientLogging {
	private static boolean done = false;

	/**
	 * Installs {@link JCLToCommonsLogAdapter} as commons-logging's Log, once per process. Loggers that
	 * commons-logging creates afterwards use it.
	 */
	public static synchronized void init() {
		if (done) {
			return;
		}
		JCLToCommonsLogAdapter.setup();
		// The factories remember the Log class they chose; dropping them makes the next ones read the
		// property again.
		LogFactory.releaseAll();
		done = true;
	}
}
