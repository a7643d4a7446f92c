package com.ibm.cic.common.downloads;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

/**
 * Formats the HTTP Range request header and parses the Content-Range response header (RFC 7233).
 */
public final class HttpRangeUtil {
	// "bytes F-L/N", "bytes F-L/*" or "bytes */N"
	private static final Pattern CONTENT_RANGE = Pattern.compile(
			"\\s*bytes\\s+(?:(\\d+)-(\\d+)|(\\*))/(?:(\\d+)|\\*)\\s*", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private HttpRangeUtil() {
	}

	/**
	 * A parsed Content-Range: first and last byte positions (inclusive; -1 for "*") and the instance length
	 * (-1 for "*").
	 */
	public static final class ByteContentRange {
		private final long first;
		private final long last;
		private final long instanceLength;

		ByteContentRange(long first, long last, long instanceLength) {
			this.first = first;
			this.last = last;
			this.instanceLength = instanceLength;
		}

		public long getFirst() {
			return first;
		}

		public long getLast() {
			return last;
		}

		public long getInstanceLength() {
			return instanceLength;
		}

		@Override
		public String toString() {
			return "bytes " + (first == -1 ? "*" : first + "-" + last) + '/' //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ (instanceLength == -1 ? "*" : Long.toString(instanceLength)); //$NON-NLS-1$
		}
	}

	/**
	 * @return "bytes=S-" for an open range, "bytes=S-L" (L = end - 1) otherwise
	 */
	public static String getHttpRangeRequestHeaderValue(ByteRange range) {
		String value = "bytes=" + range.getStart() + '-'; //$NON-NLS-1$
		return range.getEnd() == -1 ? value : value + (range.getEnd() - 1);
	}

	/**
	 * @return the parsed header, or null when it is missing or can't be parsed
	 */
	public static ByteContentRange getNonRequiredContentRange(String urlString, String headerValue) {
		if (headerValue == null) {
			return null;
		}
		Matcher m = CONTENT_RANGE.matcher(headerValue);
		if (!m.matches()) {
			return null;
		}
		try {
			long length = m.group(4) != null ? Long.parseLong(m.group(4)) : -1;
			if (m.group(3) != null) {
				return length == -1 ? null : new ByteContentRange(-1, -1, length);
			}
			long first = Long.parseLong(m.group(1));
			long last = Long.parseLong(m.group(2));
			if (last < first || (length != -1 && last >= length)) {
				return null;
			}
			return new ByteContentRange(first, last, length);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the parsed header, which must give a byte range ("bytes F-L/N" or "bytes F-L/*")
	 * @throws DownloadProtocolException when the header is missing, can't be parsed, or gives no byte range
	 */
	public static ByteContentRange getRequiredContentRange(String urlString, String headerValue) throws DownloadProtocolException {
		ByteContentRange range = getNonRequiredContentRange(urlString, headerValue);
		if (range == null || range.getFirst() == -1) {
			throw new DownloadProtocolException(NLS.bind("Missing or invalid Content-Range header \"{0}\" in the response from {1}", //$NON-NLS-1$
					headerValue, urlString));
		}
		return range;
	}

	/**
	 * @return the range [first, last + 1)
	 */
	public static ByteRange convertContentRangeToByteRange(ByteContentRange range) {
		return ByteRange.remainingRange(range.getFirst(), range.getLast() + 1);
	}

	public static String getContentRangeNotSatisfiableMsg(String urlString, ByteRange requestedRange, long actualSize) {
		return NLS.bind("The byte range {0} of {1} cannot be satisfied: the size is {2}.", //$NON-NLS-1$
				new Object[] { requestedRange, urlString, actualSize == -1 ? "unknown" : actualSize + " bytes" }); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
