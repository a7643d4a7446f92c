package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.logging.Trace;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Events from inside HttpClient (connections opened, authentication about to be handled), sent to
 * every registered listener. The registry is process wide: a listener sees the events of all
 * threads.
 */
public class HttpClientEvents {
	private static final Trace trace= new Trace("httpclient/events"); //$NON-NLS-1$

	public static final HttpClientEvents INSTANCE= new HttpClientEvents();

	/** Forwards each event to all registered listeners. */
	public static final HttpClientListener FIRE= new HttpClientListener() {
		@Override
		public void onEvent(HttpClientEvent event) {
			for (HttpClientListener listener : INSTANCE.listeners) {
				listener.onEvent(event);
			}
		}
	};

	private final List<HttpClientListener> listeners= new CopyOnWriteArrayList<HttpClientListener>();

	private HttpClientEvents() {
	}

	public void addListener(HttpClientListener listener) {
		listeners.add(listener);
	}

	public void removeListener(HttpClientListener listener) {
		listeners.remove(listener);
	}

	/** Subclasses handle the events they want and call super, which traces the event. */
	public static class HttpClientListener {
		public void onEvent(HttpClientEvent event) {
			trace.println("HttpClient event: {0}", event); //$NON-NLS-1$
		}
	}

	public abstract static class HttpClientEvent {
	}

	/** HttpClient is about to decide whether to answer an authentication challenge for method. */
	public static class UnauthorizedEvent extends HttpClientEvent {
		private final HttpMethod method;

		public UnauthorizedEvent(HttpMethod method) {
			this.method= method;
		}

		@Override
		public String toString() {
			return "unauthorized " + method.getName() + ' ' + method.getPath(); //$NON-NLS-1$
		}
	}

	/** A socket factory opened a connection. */
	public static class ConnectionOpenedEvent extends HttpClientEvent {
		private final String host;
		private final int port;
		private final Socket socket;

		public ConnectionOpenedEvent(String host, int port, Socket socket) {
			this.host= host;
			this.port= port;
			this.socket= socket;
		}

		@Override
		public String toString() {
			return "connection opened to " + host + ':' + port + " from " + socket.getLocalSocketAddress(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
