package com.ibm.cic.common.downloads;

/**
 * A download failure that is not an I/O failure.
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
