package com.ibm.cic.common.downloads;

/**
 * A host and port. Equal to any other HostInfo (a ProxyInfo included) with the same host and port.
 */
public class HostInfo {
	private final String host;
	private final int port;

	public HostInfo(String host, int port) {
		this.host= host;
		this.port= port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostInfo)) {
			return false;
		}
		HostInfo other= (HostInfo) obj;
		return port == other.port && host.equals(other.host);
	}

	@Override
	public int hashCode() {
		return host.hashCode() * 31 + port;
	}

	@Override
	public String toString() {
		return host + ':' + port;
	}
}
