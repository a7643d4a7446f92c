package com.ibm.cic.common.downloads;

import java.io.File;
import java.io.OutputStream;

/**
 * One request to a download handler: a URL and the context it runs in.
 */
public abstract class DownloadHandlerRequest {
	public static final Factory FACTORY = new Factory();

	private final IDownloadContext downloadContext;
	private final String urlString;

	protected DownloadHandlerRequest(IDownloadContext downloadContext, String urlString) {
		this.downloadContext = downloadContext;
		this.urlString = urlString;
	}

	public String getUrlString() {
		return urlString;
	}

	public IDownloadContext getDownloadContext() {
		return downloadContext;
	}

	/**
	 * @return the request as shown to a user, e.g. "download:http://host/file"
	 */
	public abstract String getLocalizedRequest();

	public static class Factory {
		public OpenStreamForRangeRequest createOpenStreamForRange(IDownloadContext downloadContext, String urlString, ByteRange range) {
			return new OpenStreamForRangeRequest(downloadContext, urlString, range);
		}
	}

	/** A request shown as its kind and URL. */
	abstract static class KindRequest extends DownloadHandlerRequest {
		private final String kind;

		KindRequest(IDownloadContext downloadContext, String urlString, String kind) {
			super(downloadContext, urlString);
			this.kind = kind;
		}

		@Override
		public String toString() {
			return kind + ':' + getUrlString();
		}

		public String getLocalizedRequest() {
			return toString();
		}
	}

	/** Download to a file, which is created or overwritten. */
	public static class DownloadRequest extends KindRequest {
		private final File target;

		public DownloadRequest(IDownloadContext downloadContext, String urlString, File target) {
			super(downloadContext, urlString, "download"); //$NON-NLS-1$
			this.target = target;
		}

		public File getTarget() {
			return target;
		}
	}

	/** Download into the caller's stream, which stays open. */
	public static class DownloadSinkRequest extends KindRequest {
		private final OutputStream sink;

		public DownloadSinkRequest(IDownloadContext downloadContext, String urlString, OutputStream sink) {
			super(downloadContext, urlString, "download"); //$NON-NLS-1$
			this.sink = sink;
		}

		public OutputStream getSink() {
			return sink;
		}
	}

	public static class OpenStreamRequest extends KindRequest {
		public OpenStreamRequest(IDownloadContext downloadContext, String urlString) {
			super(downloadContext, urlString, "open"); //$NON-NLS-1$
		}
	}

	/** Opens a byte range; a request made on behalf of another one names it as its parent. */
	public static class OpenStreamForRangeRequest extends KindRequest {
		private final ByteRange byteRange;
		private DownloadHandlerRequest parentRequest;

		public OpenStreamForRangeRequest(IDownloadContext downloadContext, String urlString, ByteRange byteRange) {
			super(downloadContext, urlString, "open"); //$NON-NLS-1$
			this.byteRange = byteRange;
		}

		public ByteRange getByteRange() {
			return byteRange;
		}

		public void setParentRequest(DownloadHandlerRequest parentRequest) {
			this.parentRequest = parentRequest;
		}

		@Override
		public String toString() {
			return super.toString() + ' ' + byteRange + (parentRequest != null ? " for " + parentRequest : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static class ExistsRequest extends KindRequest {
		public ExistsRequest(IDownloadContext downloadContext, String urlString) {
			super(downloadContext, urlString, "exists"); //$NON-NLS-1$
		}
	}

	public static class QueryContentInfoRequest extends KindRequest {
		public QueryContentInfoRequest(IDownloadContext downloadContext, String urlString) {
			super(downloadContext, urlString, "query"); //$NON-NLS-1$
		}
	}
}
