package com.ibm.cic.common.downloads.handlerImpl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.DownloadCanceledException;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.ICanOpenStreamAtRange;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.logging.Trace;

public final class DownloadHandlerUtil {
	public static final Trace traceProxySettings = new Trace("downloads/proxySettings"); //$NON-NLS-1$
	public static final Trace pluginTrace = new Trace("downloads/plugin"); //$NON-NLS-1$
	/** The same option as DownloadHandler's dlTrace. */
	public static final Trace dlTrace = new Trace("downloads/debug"); //$NON-NLS-1$

	private DownloadHandlerUtil() {
	}

	/**
	 * Downloads the whole content to the request's file, which is created or overwritten once the stream is open.
	 */
	public static IContentInfo downloadUsingOpenStreamAtRange(ICanOpenStreamAtRange handler, DownloadHandlerRequest.DownloadRequest request,
			ITransferMonitor transferMonitor, long[] outBytesRead) throws IOException {
		IContentInfo[] info = new IContentInfo[1];
		try (InputStream in = openAll(handler, request, transferMonitor, info);
				OutputStream out = new FileOutputStream(request.getTarget())) {
			return copy(in, out, info[0], outBytesRead);
		}
	}

	/**
	 * Downloads the whole content into the request's sink, which is left open.
	 */
	public static IContentInfo downloadUsingOpenStreamAtRange(ICanOpenStreamAtRange handler, DownloadHandlerRequest.DownloadSinkRequest request,
			ITransferMonitor transferMonitor, long[] outBytesRead) throws IOException {
		IContentInfo[] info = new IContentInfo[1];
		try (InputStream in = openAll(handler, request, transferMonitor, info)) {
			return copy(in, request.getSink(), info[0], outBytesRead);
		}
	}

	private static InputStream openAll(ICanOpenStreamAtRange handler, DownloadHandlerRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outInfo) throws IOException {
		DownloadHandlerRequest.OpenStreamForRangeRequest rangeRequest = DownloadHandlerRequest.FACTORY.createOpenStreamForRange(
				request.getDownloadContext(), request.getUrlString(), ByteRange.RANGE_ALL_BYTES);
		rangeRequest.setParentRequest(request);
		return handler.openStreamAtRange(rangeRequest, transferMonitor, outInfo).getInputStream();
	}

	/**
	 * Copies to the end, keeping outBytesRead[0] at the count written so far.
	 * 
	 * @return the handler's info when it knows the size, else the count
	 */
	private static IContentInfo copy(InputStream in, OutputStream out, IContentInfo info, long[] outBytesRead) throws IOException {
		byte[] buf = new byte[8192];
		long count = 0;
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
			count += n;
			if (outBytesRead != null) {
				outBytesRead[0] = count;
			}
		}
		return info != null && info.getSize() != -1 ? info : new SimpleContentInfo(count);
	}

	/**
	 * Rethrows the failures that are expected answers (cancellation, a missing file), which callers don't trace;
	 * returns for any other.
	 */
	public static void rethrowExpectedException(IOException e) throws IOException {
		if (e instanceof DownloadCanceledException || e instanceof FileNotFoundException) {
			throw e;
		}
	}
}
