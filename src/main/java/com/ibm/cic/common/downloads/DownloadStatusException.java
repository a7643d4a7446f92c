package com.ibm.cic.common.downloads;

import java.io.IOException;

/**
 * The server answered with a status the request can't use.
 */
public abstract class DownloadStatusException extends IOException {
	private static final long serialVersionUID = 1L;

	protected DownloadStatusException(String message) {
		super(message);
	}

	/**
	 * @return the protocol's status code, e.g. an Integer 404 for HTTP
	 */
	public abstract Object getProtocolCode();
}
