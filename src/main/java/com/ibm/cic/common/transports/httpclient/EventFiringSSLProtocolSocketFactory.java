package com.ibm.cic.common.transports.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Opens TLS sockets with the JVM's default SSL settings: a plain connection (connection timeout and
 * SOCKS settings apply) with TLS layered over it. Fires a ConnectionOpenedEvent for each connection it opens; a layered socket (a tunnel
 * through an HTTP proxy) is not a new connection and fires none.
 */
public class EventFiringSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	public Socket createSocket(String host, int port) throws IOException {
		return open(host, port, null, 0, 0);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return open(host, port, localAddress, localPort, 0);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException {
		return open(host, port, localAddress, localPort, params.getConnectionTimeout());
	}

	private Socket open(String host, int port, InetAddress localAddress, int localPort, int timeout) throws IOException {
		Socket plain= EventFiringProtocolSocketFactory.connect(host, port, localAddress, localPort, timeout);
		return EventFiringProtocolSocketFactory.fire(createSocket(plain, host, port, true), host, port);
	}

	/** Layers TLS over a connected socket. */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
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
