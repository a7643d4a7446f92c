package com.ibm.cic.common.downloads.handlerImpl;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.IDownloadStream;

/**
 * An opened stream with the range asked for and the range the server sent. When the server sent from an
 * earlier start (a 200 to a range request), the stream skips to the start asked for; it already ends where
 * the range asked for ends.
 */
public class DownloadStream implements IDownloadStream {
	private final String urlString;
	private final ByteRange requestedRange;
	private final ByteRange servedRange;
	private final InputStream inputStream;
	private final boolean compressed;

	public DownloadStream(String urlString, ByteRange requestedRange, ByteRange servedRange, InputStream inputStream, boolean compressed) throws IOException {
		this.urlString = urlString;
		this.requestedRange = requestedRange;
		this.servedRange = servedRange;
		this.inputStream = inputStream;
		this.compressed = compressed;
		inputStream.skipNBytes(Math.max(0, requestedRange.getStart() - servedRange.getStart()));
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public String toString() {
		return urlString + " requested=" + requestedRange + " served=" + servedRange + (compressed ? " (gzip)" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
