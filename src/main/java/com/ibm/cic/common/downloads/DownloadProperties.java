package com.ibm.cic.common.downloads;

/**
 * Properties of a remote content: its content info and its last modification time (0 when unknown).
 */
public class DownloadProperties {
	private IContentInfo contentInfo = ContentInfo.EMPTY_CONTENT_INFO;
	private long lastModified;

	public DownloadProperties() {
	}

	public IContentInfo getContentInfo() {
		return contentInfo;
	}

	public void setContentInfo(IContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public String toString() {
		return contentInfo + ", lastModified=" + lastModified; //$NON-NLS-1$
	}
}
