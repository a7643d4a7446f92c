package com.ibm.cic.common.downloads;

/**
 * The proxy configured for one scheme: none, an HTTP proxy or a SOCKS proxy, with its host and port.
 */
public class ProxyInfo extends HostInfo {
	public enum Type { NONE, HTTP, SOCKS }

	private final Type type;

	public ProxyInfo(Type type, String host, int port) {
		super(host, port);
		this.type= type;
	}

	public boolean isNoProxy() {
		return type == Type.NONE;
	}

	public boolean useSocks() {
		return type == Type.SOCKS;
	}

	@Override
	public String toString() {
		return type + " " + super.toString(); //$NON-NLS-1$
	}
}
