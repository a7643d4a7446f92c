package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

/**
 * Constants of the NTLM messages.
 */
public interface NTLMConstants {

	/**
	 * The 8-byte signature that starts every NTLM message: "NTLMSSP" followed by a zero byte.
	 */
	public static final byte[] SIGNATURE_BYTES = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
}
