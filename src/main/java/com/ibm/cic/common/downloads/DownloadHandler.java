package com.ibm.cic.common.downloads;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import com.ibm.cic.common.core.internal.downloads.NullHasIsCanceledMonitor;
import com.ibm.cic.common.logging.Trace;

/**
 * Base of the protocol handlers. The public entry points run the subclass's implementXxx and run it again (at
 * most {@value #MAX_TRIES} tries in all) while {@link #retryLevel(Exception)} says the failure is transient and
 * the request's cancel monitor is not canceled.
 */
public abstract class DownloadHandler {
	protected static final Trace dlTrace = new Trace("downloads/debug"); //$NON-NLS-1$
	protected static final Trace dlTraceHappy = new Trace("downloads/happy"); //$NON-NLS-1$
	protected static final Trace traceHeartBeat = new Trace("downloads/heartbeat"); //$NON-NLS-1$

	private static final int MAX_TRIES = 3;

	/** One try of an entry point. */
	private interface Attempt<T, X extends Exception> {
		T run() throws IOException, X;
	}

	/**
	 * @return the monitor of the request's context, or one that is never canceled
	 */
	protected IHasIsCanceled getCancelMonitor(DownloadHandlerRequest request) {
		IDownloadContext context = request.getDownloadContext();
		IHasIsCanceled monitor = context != null ? context.getCancelMonitor() : null;
		return monitor != null ? monitor : NullHasIsCanceledMonitor.INSTANCE;
	}

	/**
	 * The default mapping: dropped connections and timeouts are transient; bad URLs, unknown or refusing hosts,
	 * missing files, cancellation, unsatisfiable ranges and SSL security failures are invalid requests; other
	 * protocol or status failures are unexpected responses; runtime exceptions are bugs.
	 */
	public DownloadRetryLevel retryLevel(Exception e) {
		if (e instanceof FileNotFoundException || e instanceof MalformedURLException || e instanceof UnknownHostException
				|| e instanceof ConnectException || e instanceof DownloadCanceledException
				|| e instanceof DownloadRangeNotSatisfiableException
				|| (e instanceof SSLException && DownloadHandlerDefaultRetryLevel.isSSLSecurityException((SSLException) e))) {
			return DownloadRetryLevel.RETRY_LEVEL_INVALID_REQUEST;
		}
		if (e instanceof DownloadProtocolException || e instanceof DownloadStatusException) {
			return DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS;
		}
		// timeouts (InterruptedIOException), dropped connections (SocketException, EOFException) and the like
		if (e instanceof IOException) {
			return DownloadRetryLevel.RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED;
		}
		if (e instanceof RuntimeException) {
			return DownloadRetryLevel.RETRY_LEVEL_BUG;
		}
		return DownloadRetryLevel.RETRY_LEVEL_RESPONSE_UNEXPECTED_STATUS;
	}

	/**
	 * Downloads to the request's file (created or overwritten by each try).
	 * 
	 * @param outBytesRead null, or one slot that receives the number of bytes written
	 */
	public IContentInfo download(DownloadHandlerRequest.DownloadRequest request, ITransferMonitor transferMonitor, long[] outBytesRead)
			throws IOException {
		long[] count = new long[1];
		IContentInfo info = withRetries(request, null, () -> implementDownload(request, transferMonitor, count));
		setCount(outBytesRead, count);
		return info;
	}

	/**
	 * Downloads into the request's sink. A failed try is repeated only if it wrote nothing to the sink.
	 * 
	 * @param outBytesRead null, or one slot that receives the number of bytes written
	 */
	public IContentInfo download(DownloadHandlerRequest.DownloadSinkRequest request, ITransferMonitor transferMonitor, long[] outBytesRead)
			throws IOException, DownloadException {
		long[] count = new long[1];
		IContentInfo info = withRetries(request, count, () -> implementDownload(request, transferMonitor, count));
		setCount(outBytesRead, count);
		return info;
	}

	/**
	 * Opens the whole content; only the opening is retried.
	 */
	protected InputStream privateOpenStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws IOException, DownloadException {
		return withRetries(request, null, () -> implementOpenStream(request, transferMonitor, outContentInfo));
	}

	public boolean exists(DownloadHandlerRequest.ExistsRequest request) throws IOException {
		return withRetries(request, null, () -> implementExists(request));
	}

	public DownloadProperties queryProperties(DownloadHandlerRequest.QueryContentInfoRequest request) throws IOException {
		return withRetries(request, null, () -> implementQueryProperties(request));
	}

	protected abstract IContentInfo implementDownload(DownloadHandlerRequest.DownloadRequest request, ITransferMonitor transferMonitor,
			long[] outBytesRead) throws IOException;

	protected abstract IContentInfo implementDownload(DownloadHandlerRequest.DownloadSinkRequest request, ITransferMonitor transferMonitor,
			long[] outBytesRead) throws IOException, DownloadException;

	protected abstract InputStream implementOpenStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws IOException;

	protected abstract boolean implementExists(DownloadHandlerRequest.ExistsRequest request) throws IOException;

	protected abstract DownloadProperties implementQueryProperties(DownloadHandlerRequest.QueryContentInfoRequest request) throws IOException;

	/**
	 * @param written null, or the slot in which the try reports the bytes it has handed on; once it is not 0 a
	 *        failure is final
	 */
	private <T, X extends Exception> T withRetries(DownloadHandlerRequest request, long[] written, Attempt<T, X> attempt) throws IOException, X {
		IHasIsCanceled cancelMonitor = getCancelMonitor(request);
		for (int tries = 1;; tries++) {
			try {
				return attempt.run();
			} catch (Exception e) {
				if (tries >= MAX_TRIES || cancelMonitor.isCanceled() || (written != null && written[0] != 0)
						|| retryLevel(e) != DownloadRetryLevel.RETRY_LEVEL_NETWORK_TIMEOUT_OR_DROPPED) {
					throw e;
				}
				dlTrace.println("Retrying {0} after: {1}", request, e); //$NON-NLS-1$
			}
		}
	}

	private static void setCount(long[] outBytesRead, long[] count) {
		if (outBytesRead != null) {
			outBytesRead[0] = count[0];
		}
	}
}
