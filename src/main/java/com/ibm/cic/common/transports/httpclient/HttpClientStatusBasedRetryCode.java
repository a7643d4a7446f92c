package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.downloads.DownloadRetryLevel;

/**
 * The retry level of an unexpected HTTP status.
 */
public class HttpClientStatusBasedRetryCode {

	private HttpClientStatusBasedRetryCode() {
	}

	/**
	 * Timeouts and server or gateway failures may pass (408, 500, 502, 503, 504); a request the
	 * server refuses stays refused (400, 401, 403, 404, 405, 407, 410, 414); any other status is
	 * unexpected.
	 */
	public static DownloadRetryLevel getStatusCodeRetryCode(HttpClientDownloadHandler.HttpClientStatusException e) {
		switch (e.getHttpStatusCode()) {
		case 408:
		case 500:
		case 502:
		case 503:
		case 504:
			return DownloadRetryLevel.RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED;
		case 400:
		case 401:
		case 403:
		case 404:
		case 405:
		case 407:
		case 410:
		case 414:
			return DownloadRetryLevel.RETRY_LEVEL_INVALID_REQUEST;
		default:
			return DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS;
		}
	}
}
