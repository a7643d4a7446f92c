package com.ibm.cic.common.downloads;

/**
 * Mutable content info; the size is -1 (unknown) until set.
 */
public class SimpleContentInfo implements IContentInfo {
	private long size;

	public SimpleContentInfo() {
		this(-1);
	}

	public SimpleContentInfo(long size) {
		this.size = size;
	}

	public void setSize(long size) {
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
