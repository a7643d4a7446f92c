/*
 * Holds a content size fixed at construction; the private constructor makes EMPTY_CONTENT_INFO,
 * with size -1 for unknown, the only instance this class creates.
 */
package com.ibm.cic.common.downloads;

/**
 * Immutable content info.
 */
public final class ContentInfo implements IContentInfo {
	/** Content of unknown size. */
	public static final IContentInfo EMPTY_CONTENT_INFO = new ContentInfo(-1);

	private final long size;

	private ContentInfo(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "size=" + size; //$NON-NLS-1$
	}
}
