package com.ibm.cic.common.downloads;

/**
 * Bytes [start, end) of a content; an end of -1 means up to the end of the content.
 */
public final class ByteRange {
	public static final ByteRange RANGE_ALL_BYTES = new ByteRange(0, -1);

	private final long start;
	private final long end;

	private ByteRange(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @param end exclusive, or -1 for up to the end of the content
	 */
	public static ByteRange remainingRange(long start, long end) {
		return new ByteRange(start, end);
	}

	public long getStart() {
		return start;
	}

	/**
	 * @return the exclusive end, or -1 for up to the end of the content
	 */
	public long getEnd() {
		return end;
	}

	/**
	 * @return the number of bytes, or -1 when the range goes up to an end not known here
	 */
	public long sizeOrUnknown() {
		return end == -1 ? -1 : end - start;
	}

	public boolean isFullRange() {
		return start == 0 && end == -1;
	}

	/**
	 * @return true when the end is given, false when the range goes up to the end of the content
	 */
	public boolean extendsToSpecifiedEOF() {
		return end != -1;
	}

	@Override
	public String toString() {
		return "[" + start + ".." + (end == -1 ? "EOF" : Long.toString(end)) + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
