package com.ibm.cic.common.downloads;

/**
 * A requested byte range lies (partly) outside the content.
 */
public class DownloadRangeNotSatisfiableException extends DownloadProtocolException {
	private static final long serialVersionUID = 1L;

	public DownloadRangeNotSatisfiableException(String message) {
		super(message);
	}

	public DownloadRangeNotSatisfiableException(String message, Throwable cause) {
		super(message, cause);
	}
}
