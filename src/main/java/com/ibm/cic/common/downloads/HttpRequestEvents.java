package com.ibm.cic.common.downloads;

import com.ibm.cic.common.downloads.messages.IProtocolMessage;

import java.util.Collections;
import java.util.List;

/**
 * Events about single HTTP exchanges, sent to the request listeners of a download context.
 * The request object is transport specific; the adapter of an event reads it.
 */
public class HttpRequestEvents {

	public interface IHttpRequestListener {
		void onEvent(ReceivedStatusLineEvent e);
	}

	/** Reads a transport's request object. */
	public interface HttpRequestAdapter {
		String getMethodName(Object request);

		String getUrlString(Object request);

		IProtocolMessage getRequestMessage(Object request);

		IProtocolMessage getResponseMessage(Object request);
	}

	/** Reads a request whose response status line has been received. */
	public interface HttpReceivedStatusLineAdapter extends HttpRequestAdapter {
		String getStatusLine(Object request);

		int getCode(Object request);
	}

	/** The status line and headers of a response were received. */
	public static class ReceivedStatusLineEvent {
		private final Object request;
		private final HttpReceivedStatusLineAdapter adapter;

		public ReceivedStatusLineEvent(Object request, HttpReceivedStatusLineAdapter adapter) {
			this.request= request;
			this.adapter= adapter;
		}

		public Object getRequest() {
			return request;
		}

		public HttpReceivedStatusLineAdapter getAdapter() {
			return adapter;
		}
	}

	/**
	 * A listener that forwards each event to every request listener of the context (to none when
	 * the context is null).
	 */
	public static IHttpRequestListener getFire(IDownloadContext context) {
		final List<IHttpRequestListener> listeners= context != null ? context.getHttpRequestListeners()
				: Collections.<IHttpRequestListener> emptyList();
		return new IHttpRequestListener() {
			public void onEvent(ReceivedStatusLineEvent e) {
				for (IHttpRequestListener listener : listeners) {
					listener.onEvent(e);
				}
			}
		};
	}
}
