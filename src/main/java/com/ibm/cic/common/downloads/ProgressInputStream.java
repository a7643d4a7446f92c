package com.ibm.cic.common.downloads;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read and reports each chunk to the transfer monitor and, when asked, the running count to
 * the download listeners.
 */
public class ProgressInputStream extends FilterInputStream {
	/**
	 * Sends progress events of one access to a listener.
	 */
	public static class EmitDownloadEvents {
		private final IDownloadListener.Access access;
		private final IDownloadListener listener;

		public EmitDownloadEvents(IDownloadListener.Access access, IDownloadListener listener) {
			this.access = access;
			this.listener = listener;
		}

		public void progress(long bytesSoFar, long totalOrMinusOne) {
			listener.progress(access, bytesSoFar, totalOrMinusOne);
		}
	}

	private final EmitDownloadEvents emit;
	private final long actualSize;
	private final long transferSize;
	private final ITransferMonitor monitor;
	private final boolean emitEvents;
	private long bytesSoFar;

	/**
	 * @param actualSize the content's size, or -1
	 * @param transferSize the number of bytes this stream should deliver, or -1; the total of the progress events
	 * @param monitor may be null
	 */
	public ProgressInputStream(EmitDownloadEvents emit, InputStream in, long actualSize, long transferSize, ITransferMonitor monitor,
			boolean emitEvents) {
		super(in);
		this.emit = emit;
		this.actualSize = actualSize;
		this.transferSize = transferSize;
		this.monitor = monitor;
		this.emitEvents = emitEvents;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			transferred(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			transferred(n);
		}
		return n;
	}

	private void transferred(int n) {
		bytesSoFar += n;
		if (monitor != null) {
			monitor.transferred(n);
		}
		if (emitEvents) {
			emit.progress(bytesSoFar, transferSize);
		}
	}

	@Override
	public String toString() {
		return in + " read=" + bytesSoFar + " of " + transferSize + " size=" + actualSize; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
