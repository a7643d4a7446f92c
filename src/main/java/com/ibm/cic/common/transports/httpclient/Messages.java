/*
 * Holds localized message strings for the HTTP download handler, filled from a properties bundle
 * when the class loads.
 */
package com.ibm.cic.common.transports.httpclient;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.cic.common.transports.httpclient.messages"; //$NON-NLS-1$

	public static String HttpClientDownloadHandler_retryingAfterDisablingPreemptiveAuthentication;
	public static String HttpClientDownloadHandler_disablingPreemptiveAuthenticationAsConfigured;	

	private Messages() {
		// Do not instantiate
	}

	static {
		// Eclipse NLS sets each public static String field from the bundle key matching its exact
		// name, so renaming a field needs the same key change.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
