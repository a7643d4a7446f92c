package com.ibm.cic.common.downloads;

/**
 * A requested byte range is out of the content's bounds; the content's size is known (or -1).
 */
public class DownloadByteRangeOutOfBoundsException extends DownloadRangeNotSatisfiableException {
	private static final long serialVersionUID = 1L;

	private final long actualSize;

	public DownloadByteRangeOutOfBoundsException(String message, long actualSize, Exception cause) {
		super(message, cause);
		this.actualSize = actualSize;
	}

	/**
	 * @return the size of the content, or -1 when unknown
	 */
	public long getActualSize() {
		return actualSize;
	}
}
