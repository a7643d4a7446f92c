package com.ibm.cic.common.transports.httpclient.ntlm;

/**
 * User name and password for NTLM authentication
 */
public final class NTLMUserCredentials {
	private final String domain;
	private final String username;
	private final String usernameOemCharset;
	private final String password;
	/**
	 * Stored as given with no null checks; usernameOemCharset may be null.
	 */
	public NTLMUserCredentials(String domain, String username, String usernameOemCharset, String password) {
		super();
		this.domain = domain;
		this.username = username;
		this.usernameOemCharset = usernameOemCharset;
		this.password = password;
	}
	/**
	 * @return domain name
	 */
	public String getDomain() {
		return domain;
	}
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * @return null or the username of the client in the OEM charset
	 */
	public String getUsernameOemCharset() {
		return usernameOemCharset;
	}
	/**
	 * @return password
	 */
	public String getPassword() {
		return password;
	}
	
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(domain);
		sb.append('\\');
		sb.append(username);
		if (password != null) {
			sb.append(": pw-len="); //$NON-NLS-1$
			sb.append(password.length());
		} else {
			sb.append(": pw=null"); //$NON-NLS-1$
		}
		if (usernameOemCharset != null) {
			sb.append(", usernameOemCharset="); //$NON-NLS-1$
			sb.append(usernameOemCharset);
		}
		return sb.toString();
	}
}
