package com.ibm.cic.common.downloads;

/**
 * How a failure should be treated. Only {@link #RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED} is transient, and it is
 * the only level that the entry points of {@link DownloadHandler} retry.
 */
public enum DownloadRetryLevel {
	RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED,
	RETRY_LEVEL_INVALID_REQUEST,
	RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS,
	RETRY_LEVEL_BUG
}
