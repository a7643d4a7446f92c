package com.ibm.cic.common.downloads;

import java.io.IOException;

/**
 * The server's response breaks the protocol (missing or wrong headers, a body of the wrong length).
 */
public class DownloadProtocolException extends IOException {
	private static final long serialVersionUID = 1L;

	public DownloadProtocolException(String message) {
		super(message);
	}

	public DownloadProtocolException(Throwable cause) {
		super(cause);
	}

	public DownloadProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
