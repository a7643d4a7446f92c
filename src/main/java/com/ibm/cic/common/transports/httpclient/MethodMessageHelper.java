/*
 * Subclasses Commons HttpClient's GET, HEAD and POST methods so that each one records the request
 * line it sends. After response headers are processed, each also fires a received-status-line
 * event to the download context of its request. The request line is rebuilt from the connection,
 * name, path, query and version after the superclass writes it, parsed by HttpRequestLine, and
 * kept until resetRequestLine clears it. A single shared adapter goes with every event; it casts
 * the opaque request back to HttpMethod to expose the method name, URL, status line and code, plus
 * lazily built header messages. The request message reads the recorded line, so the method must
 * implement IMethodWithRequestLine and must already have written its request.
 */
package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.HttpRequestEvents;
import com.ibm.cic.common.downloads.handlerImpl.DownloadHandlerUtil;
import com.ibm.cic.common.downloads.messages.AbstractLazyProtocolMessage;
import com.ibm.cic.common.downloads.messages.IProtocolMessage;
import com.ibm.cic.common.downloads.messages.MessageDirection;
import com.ibm.cic.common.downloads.messages.ProtocolHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A helper for working with httpclient's HttpMethods.
 */
public class MethodMessageHelper {

	/**
	 * POST variant; unlike the HEAD and GET variants it does not override getDoAuthentication, so
	 * it fires no unauthorized event.
	 */
	public static abstract class CicPostMethod extends PostMethod implements IMethodWithRequestLine {
		private HttpRequestLine lastRequestLine;

		public CicPostMethod(final String uri) {
			super(uri);
		}

		public CicPostMethod() {
            super();
        }
		
		/**
		 * The superclass call comes first so the line really goes to the connection; the same text
		 * is then rebuilt with the library's generateRequestLine and parsed, leaving the field
		 * null if parsing fails.
		 */
		@Override
		protected void writeRequestLine(final HttpState state, final HttpConnection conn) throws IOException,
		HttpException {
			super.writeRequestLine(state, conn);
			final String l = generateRequestLine(conn, getName(), getPath(), getQueryString(), getEffectiveVersion()
					.toString());

			lastRequestLine = HttpRequestLine.create(l);
		}

		/**
		 * Headers are processed by the superclass first so the status line is available to
		 * listeners through RECEIVE_STATUS_ADAPTER; getDownloadRequest must return a request here,
		 * since its context is read directly.
		 */
		@Override
		protected void processResponseHeaders(final HttpState state, final HttpConnection conn) {
			super.processResponseHeaders(state, conn);

			final DownloadHandlerRequest request = getDownloadRequest();
			HttpRequestEvents.getFire(request.getDownloadContext()).onEvent(
					new HttpRequestEvents.ReceivedStatusLineEvent(this, RECEIVE_STATUS_ADAPTER));
		}

		/**
		 * Supplies the request whose download context selects the event fire that receives the
		 * status-line event.
		 */
		protected abstract DownloadHandlerRequest getDownloadRequest();

		/**
		 * Clearing the field lets a later getLastRequestLine call show whether a new line has been
		 * written since.
		 */
		public void resetRequestLine() {
			lastRequestLine = null;
		}

		public HttpRequestLine getLastRequestLine() {
			return lastRequestLine;
		}
	}

	public static abstract class CicHeadMethod extends HeadMethod implements IMethodWithRequestLine {
		private HttpRequestLine lastRequestLine;

		public CicHeadMethod(final String uri) {
			super(uri);
		}

		public CicHeadMethod() {
            super();
        }

        /**
         * Fires an unauthorized event on every call, whatever the response, then returns the
         * superclass value unchanged.
         */
        @Override
		public boolean getDoAuthentication() {
			HttpClientEvents.FIRE.onEvent(new HttpClientEvents.UnauthorizedEvent(this));

			return super.getDoAuthentication();
		}

		@Override
		protected void writeRequestLine(final HttpState state, final HttpConnection conn) throws IOException,
		HttpException {
			super.writeRequestLine(state, conn);
			final String l = generateRequestLine(conn, getName(), getPath(), getQueryString(), getEffectiveVersion()
					.toString());

			lastRequestLine = HttpRequestLine.create(l);
		}

		@Override
		protected void processResponseHeaders(final HttpState state, final HttpConnection conn) {
			super.processResponseHeaders(state, conn);

			final DownloadHandlerRequest request = getDownloadRequest();
			HttpRequestEvents.getFire(request.getDownloadContext()).onEvent(
					new HttpRequestEvents.ReceivedStatusLineEvent(this, RECEIVE_STATUS_ADAPTER));
		}

		protected abstract DownloadHandlerRequest getDownloadRequest();

		public HttpRequestLine getLastRequestLine() {
			return lastRequestLine;
		}

		public void resetRequestLine() {
			lastRequestLine = null;
		}

	}

	public static abstract class CicGetMethod extends GetMethod implements IMethodWithRequestLine {

		private HttpRequestLine lastRequestLine;

		public CicGetMethod(final String uri) {
			super(uri);
		}

		public CicGetMethod() {
            super();
        }
		
		@Override
		public boolean getDoAuthentication() {
			HttpClientEvents.FIRE.onEvent(new HttpClientEvents.UnauthorizedEvent(this));

			return super.getDoAuthentication();
		}

		@Override
		protected void writeRequestLine(final HttpState state, final HttpConnection conn) throws IOException,
		HttpException {
			super.writeRequestLine(state, conn);
			final String l = generateRequestLine(conn, getName(), getPath(), getQueryString(), getEffectiveVersion()
					.toString());

			lastRequestLine = HttpRequestLine.create(l);
		}

		@Override
		protected void processResponseHeaders(final HttpState state, final HttpConnection conn) {
			super.processResponseHeaders(state, conn);

			final DownloadHandlerRequest request = getDownloadRequest();
			HttpRequestEvents.getFire(request.getDownloadContext()).onEvent(
					new HttpRequestEvents.ReceivedStatusLineEvent(this, RECEIVE_STATUS_ADAPTER));
		}

		protected abstract DownloadHandlerRequest getDownloadRequest();

		public void resetRequestLine() {
			lastRequestLine = null;
		}

		public HttpRequestLine getLastRequestLine() {
			return lastRequestLine;
		}
	}

	/**
	 * Lets the request adapter read the line recorded by any of the three method variants without
	 * knowing which one it holds.
	 */
	public interface IMethodWithRequestLine {

		void resetRequestLine();

		HttpRequestLine getLastRequestLine();

	}

	static class HttpRequestLine {

		/**
		 * Splits on spaces: the method runs to the first space and the URI to the second, and the
		 * version ends at a third space, else CR, else LF, else the string end. For example, "GET
		 * /a?b=1 HTTP/1.1\r\n" gives "GET", "/a?b=1" and "HTTP/1.1". Fewer than two spaces yields
		 * null.
		 */
		public static HttpRequestLine create(final String rl) {
			assert (rl != null);
			String method;
			final int idx0 = rl.indexOf(' ');
			if (idx0 == -1) {
				// without a method the line is discarded
				return null;
			}
			method = rl.substring(0, idx0);
			String uri;
			final int idx1 = rl.indexOf(' ', idx0 + 1);
			if (idx1 == -1) {
				return null;
			}
			uri = rl.substring(idx0 + 1, idx1);
			String version;
			int idx2 = rl.indexOf(' ', idx1 + 1);
			// With no third space the version ends at the line terminator; CR is tried before LF
			// so "HTTP/1.1\r\n" keeps no trailing CR.
			if (idx2 == -1) {
				idx2 = rl.indexOf('\r', idx1 + 1);
			}
			if (idx2 == -1) {
				idx2 = rl.indexOf('\n', idx1 + 1);
			}
			if (idx2 != -1) {
				version = rl.substring(idx1 + 1, idx2);
			} else {
				version = rl.substring(idx1 + 1);
			}

			return new HttpRequestLine(rl, method, uri, version);
		}

		/**
		 * The full text is kept for toString, so the adapter reports the line exactly as
		 * generated, terminator included.
		 */
		private final String requestLine, method, uri, version;

		public HttpRequestLine(final String rl, final String m, final String u, final String v) {
			assert (rl != null && m != null && u != null && v != null);
			requestLine = rl;
			method = m;
			uri = u;
			version = v;
		}

		public String getHttpVersion() {
			return version;
		}

		public String getMethod() {
			return method;
		}

		public String getRequestURI() {
			return uri;
		}

		@Override
		public String toString() {
			return requestLine;
		}
	}

	/**
	 * One stateless instance is shared by all method variants, since each call takes the method as
	 * its argument.
	 */
	private static final HttpRequestEvents.HttpReceivedStatusLineAdapter RECEIVE_STATUS_ADAPTER = new HttpClientReceivedStatusLineAdapter();

	/**
	 * Adapts an HttpMethod passed as a plain Object; every method casts its argument, so anything
	 * else throws ClassCastException.
	 */
	static class HttpClientRequestAdapter implements HttpRequestEvents.HttpRequestAdapter {
		private static final String RESPONSE_NAME = "Response";

		private static final String REQUEST_NAME = "Request";

		private static final String RESPONSE_KEY = "response";

		private static final String REQUEST_KEY = "request";

		protected HttpClientRequestAdapter() {
			// nothing
		}

		public String getMethodName(final Object request) {
			final HttpMethod method = (HttpMethod) request;
			return method.getName();
		}

		/**
		 * Traces the URIException and returns null when the method's URI cannot be rendered.
		 */
		public String getUrlString(final Object request) {
			final HttpMethod method = (HttpMethod) request;
			try {
				return method.getURI().toString();
			} catch (URIException e) {
				DownloadHandlerUtil.dlTrace.error(e);
			}
			return null;
		}

		public IProtocolMessage getRequestMessage(final Object request) {
			final HttpMethod method = (HttpMethod) request;
			return new AbstractLazyProtocolMessage("HTTP11",
					MessageDirection.MD_OUT, REQUEST_KEY) {

				@Override
				protected void addHeadersToList(final List headers, final String key) {
					Header[] hs;

					if (key == null || key.equals(REQUEST_KEY)) {
						final HttpRequestLine lrl = ((IMethodWithRequestLine) method).getLastRequestLine();
						headers.add(new ProtocolHeader(REQUEST_KEY, REQUEST_NAME, lrl.toString()));
					}

					if (key == null) {
						hs = method.getRequestHeaders();
					} else {
						hs = method.getRequestHeaders(key);
					}

					headers.addAll(toGenericHeaderList(hs));
				}

				// Names are lowercased with the English locale so keys don't vary with the default
				// locale; the LinkedHashSet keeps "request" first and folds duplicates, so two
				// "Accept" headers yield one "accept" key.
				@Override
				public Set getHeaderKeys() {
					Header[] hs = method.getRequestHeaders();
					final LinkedHashSet keys = new LinkedHashSet(hs.length);

					// first name is always request
					keys.add(REQUEST_KEY);

					for (final Header header : hs) {
						keys.add(header.getName().toLowerCase(Locale.ENGLISH));
					}

					return keys;
				}
			};
		}

		public IProtocolMessage getResponseMessage(final Object request) {
			final HttpMethod method = (HttpMethod) request;

			return new AbstractLazyProtocolMessage("HTTP11",
					MessageDirection.MD_IN, RESPONSE_KEY) {
				@Override
				protected void addHeadersToList(final List headers, final String key) {
					Header[] hs;

					if (key == null) {
						hs = method.getResponseHeaders();
					} else {
						hs = method.getResponseHeaders(key);
					}

					// always add this first, even if we aren't handed it.
					headers.add(new ProtocolHeader(RESPONSE_KEY, RESPONSE_NAME, method.getStatusLine().toString()));

					final ArrayList list = toGenericHeaderList(hs);
					headers.addAll(list);
				}

				@Override
				public Set getHeaderKeys() {
					Header[] hs = method.getResponseHeaders();
					final LinkedHashSet keys = new LinkedHashSet(hs.length);

					// first name is always response
					keys.add(RESPONSE_KEY);

					for (final Header header : hs) {
						keys.add(header.getName().toLowerCase(Locale.ENGLISH));
					}

					return keys;
				}
			};
		}

		/**
		 * Each ProtocolHeader gets a lowercased key plus the original name and value, in input
		 * order with duplicates kept; for example, "Content-Type" becomes key "content-type".
		 */
		final ArrayList toGenericHeaderList(Header[] hs) {
			final ArrayList result = new ArrayList(hs.length);
			for (final Header header : hs) {
				final String name = header.getName();
				result.add(new ProtocolHeader(name.toLowerCase(Locale.ENGLISH), name, header.getValue()));
			}

			return result;
		}
	}

	/**
	 * Adds status-line access to the request adapter so a single instance serves both roles
	 * carried by the event.
	 */
	static class HttpClientReceivedStatusLineAdapter extends HttpClientRequestAdapter implements
	HttpRequestEvents.HttpReceivedStatusLineAdapter {

		public HttpClientReceivedStatusLineAdapter() {
			// nothing
		}

		/**
		 * Reads the status line the library parsed from the response, which is set by the time
		 * processResponseHeaders fires the event.
		 */
		public String getStatusLine(final Object request) {
			final HttpMethod method = (HttpMethod) request;
			final StatusLine sl = method.getStatusLine();
			return sl.toString();
		}

		/**
		 * Returns the numeric code from the same parsed status line, for example 200 for "HTTP/1.1
		 * 200 OK".
		 */
		public int getCode(final Object request) {
			final HttpMethod method = (HttpMethod) request;
			final StatusLine sl = method.getStatusLine();
			return sl.getStatusCode();
		}

	}

}
