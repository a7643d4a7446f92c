package com.ibm.cic.common.downloads;

import org.apache.commons.httpclient.URIException;

/**
 * The User-Agent sent with HTTP requests: the system property "http.userAgent", none when unset.
 */
public class HttpUserAgent {
	public static final HttpUserAgent INSTANCE= new HttpUserAgent();

	private HttpUserAgent() {
	}

	public String getUserAgent() throws URIException {
		return System.getProperty("http.userAgent"); //$NON-NLS-1$
	}
}
