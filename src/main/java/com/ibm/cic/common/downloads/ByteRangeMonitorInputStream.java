package com.ibm.cic.common.downloads;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.osgi.util.NLS;

/**
 * Reads the body of a ranged response: it returns no more bytes than the effective range holds (when its size
 * is known), fails on a body that ends before that, and calls {@link #doCloseAtEOF()} once the whole range is
 * read or {@link #doCloseBeforeEOF()} when closed before.
 */
public class ByteRangeMonitorInputStream extends FilterInputStream {
	protected String source;
	private final ByteRange requestedRange;
	private final ByteRange effectiveRange;
	private final long actualSize;
	private final long expected;
	private long count;
	private boolean eof;
	private boolean closed;

	public ByteRangeMonitorInputStream(String source, InputStream in, ByteRange requestedRange, ByteRange effectiveRange, long actualSize) {
		super(in);
		this.source = source;
		this.requestedRange = requestedRange;
		this.effectiveRange = effectiveRange;
		this.actualSize = actualSize;
		this.expected = effectiveRange.sizeOrUnknown();
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (eof) {
			return -1;
		}
		if (len == 0) {
			return 0;
		}
		if (expected != -1) {
			if (count >= expected) {
				reachedEOF();
				return -1;
			}
			len = (int) Math.min(len, expected - count);
		}
		int n = in.read(b, off, len);
		if (n == -1) {
			if (expected != -1) {
				throw new DownloadProtocolException(NLS.bind("Premature end of {0}: received {1} of {2} bytes", //$NON-NLS-1$
						new Object[] { source, count, expected }));
			}
			reachedEOF();
			return -1;
		}
		count += n;
		if (count == expected) {
			reachedEOF();
		}
		return n;
	}

	/**
	 * Skips by reading, so that the skipped bytes are counted.
	 */
	@Override
	public long skip(long n) throws IOException {
		byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 8192)];
		long done = 0;
		for (int r; done < n && (r = read(buf, 0, (int) Math.min(buf.length, n - done))) != -1;) {
			done += r;
		}
		return done;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		if (!eof) {
			doCloseBeforeEOF();
		}
	}

	private void reachedEOF() throws IOException {
		eof = true;
		if (!closed) {
			closed = true;
			doCloseAtEOF();
		}
	}

	/**
	 * Called once, when the whole range has been read. Closes the underlying stream.
	 */
	protected void doCloseAtEOF() throws IOException {
		in.close();
	}

	/**
	 * Called by {@link #close()} when the range was not read to its end. Closes the underlying stream, ignoring
	 * failures.
	 */
	protected void doCloseBeforeEOF() {
		try {
			in.close();
		} catch (IOException e) {
			// the rest of the body is abandoned anyway
		}
	}

	@Override
	public String toString() {
		return source + " requested=" + requestedRange + " effective=" + effectiveRange + " size=" + actualSize; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Throws when the requested range starts at or past the end of a content of known size. A range starting at 0
	 * is allowed, so that an empty content can be read.
	 */
	public static void checkForStartOutOfBoundsException(String urlString, ByteRange requestedRange, long actualSize, Exception cause)
			throws DownloadByteRangeOutOfBoundsException {
		long start = requestedRange.getStart();
		if (actualSize != -1 && start > 0 && start >= actualSize) {
			throw new DownloadByteRangeOutOfBoundsException(NLS.bind("The start of the byte range {0} of {1} is past the end of the content ({2} bytes).", //$NON-NLS-1$
					new Object[] { requestedRange, urlString, actualSize }), actualSize, cause);
		}
	}

	/**
	 * @return the requested range with an open end, or an end past the content, set to the content's size (a
	 *         server may serve such a range shortened); the requested range as it is when the size is unknown
	 * @throws DownloadRangeNotSatisfiableException when the requested range ends before it starts
	 */
	public static ByteRange checkAndGetEffectiveRange(String urlString, ByteRange requestedRange, long actualSize)
			throws DownloadRangeNotSatisfiableException {
		long end = requestedRange.getEnd();
		if (end != -1 && end < requestedRange.getStart()) {
			throw new DownloadRangeNotSatisfiableException(HttpRangeUtil.getContentRangeNotSatisfiableMsg(urlString, requestedRange, actualSize));
		}
		if (actualSize == -1 || (end != -1 && end <= actualSize)) {
			return requestedRange;
		}
		return ByteRange.remainingRange(requestedRange.getStart(), actualSize);
	}
}
