package com.ibm.cic.common.transports.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Opens plain sockets, honouring the connection timeout and the JVM's SOCKS settings, and fires a
 * ConnectionOpenedEvent for each.
 */
public class EventFiringProtocolSocketFactory implements ProtocolSocketFactory {

	public Socket createSocket(String host, int port) throws IOException {
		return fire(connect(host, port, null, 0, 0), host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return fire(connect(host, port, localAddress, localPort, 0), host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException {
		return fire(connect(host, port, localAddress, localPort, params.getConnectionTimeout()), host, port);
	}

	/**
	 * A new Socket() (so the JVM's SOCKS settings apply), bound to localAddress when given and
	 * connected within timeout milliseconds (0: no limit).
	 */
	static Socket connect(String host, int port, InetAddress localAddress, int localPort, int timeout) throws IOException {
		Socket socket= new Socket();
		if (localAddress != null) {
			socket.bind(new InetSocketAddress(localAddress, localPort));
		}
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
		}
		catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException("The host did not accept the connection within timeout of " //$NON-NLS-1$
					+ timeout + " ms", e); //$NON-NLS-1$
		}
		return socket;
	}

	static Socket fire(Socket socket, String host, int port) {
		HttpClientEvents.FIRE.onEvent(new HttpClientEvents.ConnectionOpenedEvent(host, port, socket));
		return socket;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
