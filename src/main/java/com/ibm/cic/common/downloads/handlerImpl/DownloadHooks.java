package com.ibm.cic.common.downloads.handlerImpl;

import java.io.InputStream;

import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.logging.Trace;

/**
 * Points where a handler hands what it got to the framework.
 */
public final class DownloadHooks {
	/** The same option as DownloadHandler's happy-path trace. */
	private static final Trace dlTraceHappy = new Trace("downloads/happy"); //$NON-NLS-1$

	private DownloadHooks() {
	}

	/**
	 * Called when a stream on a range was opened; traces the ranges.
	 * 
	 * @return the stream to read from (the given one)
	 */
	public static InputStream openedStreamAtRange(InputStream in, DownloadHandlerRequest.OpenStreamForRangeRequest request, ByteRange requestedRange,
			ByteRange servedRange, long actualSize) {
		if (dlTraceHappy.enabled) {
			dlTraceHappy.println("opened " + request + ": requested=" + requestedRange + " served=" + servedRange + " size=" + actualSize); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return in;
	}
}
