package com.ibm.cic.common.downloads;

/**
 * Events of one request, in order: beforeSendRequest, then receivedUnauthorizedResponse for each 401 met,
 * then receivedResponse, sendRequestCanceled or sendRequestException; progress while the body is read.
 */
public interface IDownloadListener {
	void beforeSendRequest(Access access);

	void receivedUnauthorizedResponse(Access access);

	/**
	 * @param statusLine the protocol's status line, e.g. an HttpClient StatusLine
	 */
	void receivedResponse(Access access, Object statusLine);

	void sendRequestCanceled(Access access);

	void sendRequestException(Access access, Exception e);

	/**
	 * @param totalOrMinusOne the number of bytes expected, or -1 when unknown
	 */
	void progress(Access access, long bytesSoFar, long totalOrMinusOne);

	/**
	 * One access of a request to a host (a request may access several hosts when redirected).
	 */
	final class Access {
		private final DownloadHandlerRequest request;
		private final IHostReceiver hostReceiver;

		public Access(DownloadHandlerRequest request, IHostReceiver hostReceiver) {
			this.request = request;
			this.hostReceiver = hostReceiver;
		}

		@Override
		public String toString() {
			return request + " -> " + hostReceiver; //$NON-NLS-1$
		}
	}

	/**
	 * The host that receives an access; its toString names it.
	 */
	interface IHostReceiver {
	}

	interface IReceiverFactory {
		IReceiverFactory INSTANCE = HostReceiver::new;

		IHostReceiver createHostReceiver(String urlString, String protocol, String host, int port);
	}

	final class HostReceiver implements IHostReceiver {
		private final String urlString;
		private final String protocol;
		private final String host;
		private final int port;

		HostReceiver(String urlString, String protocol, String host, int port) {
			this.urlString = urlString;
			this.protocol = protocol;
			this.host = host;
			this.port = port;
		}

		@Override
		public String toString() {
			return protocol + "://" + host + (port != -1 ? ":" + port : "") + " (" + urlString + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
}
