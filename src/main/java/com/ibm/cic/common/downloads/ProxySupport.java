package com.ibm.cic.common.downloads;

/**
 * The kinds of proxy a download handler supports.
 */
public class ProxySupport {
	private final boolean http;
	private final boolean https;
	private final boolean socks;

	public ProxySupport(boolean http, boolean https, boolean socks) {
		this.http= http;
		this.https= https;
		this.socks= socks;
	}
}
