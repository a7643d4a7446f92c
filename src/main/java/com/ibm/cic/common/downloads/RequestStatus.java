package com.ibm.cic.common.downloads;

/**
 * How a request ended, as reported to an authentication context.
 */
public enum RequestStatus {
	/** A response was received. */
	SUCCEEDED,
	/** Credentials were asked for and none were given. */
	ASK_CREDENTIAL_CANCELED,
	/** The request failed with an exception. */
	EXCEPTION
}
