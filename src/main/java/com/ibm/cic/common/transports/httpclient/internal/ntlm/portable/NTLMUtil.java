package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import java.nio.charset.Charset;

/**
 * NTLM helpers: negotiate flag names and the OEM character set.
 */
public class NTLMUtil {

	/** Names of the NTLMSSP_NEGOTIATE_* flags by bit, lowest bit first; r1..r10 are reserved bits. */
	private static final String[] FLAG_NAMES = { "UNICODE", "OEM", "REQUEST_TARGET", "r10", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"SIGN", "SEAL", "DATAGRAM", "LM_KEY", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"r9", "NTLM", "r8", "ANONYMOUS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"OEM_DOMAIN_SUPPLIED", "OEM_WORKSTATION_SUPPLIED", "r7", "ALWAYS_SIGN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"TARGET_TYPE_DOMAIN", "TARGET_TYPE_SERVER", "r6", "EXTENDED_SESSIONSECURITY", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"IDENTIFY", "r5", "REQUEST_NON_NT_SESSION_KEY", "TARGET_INFO", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"r4", "VERSION", "r3", "r2", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"r1", "128", "KEY_EXCH", "56" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * @return the flags in hex followed by the names of the set flags, for example
	 *         "0x00088207 [UNICODE, OEM, REQUEST_TARGET, NTLM, ALWAYS_SIGN, EXTENDED_SESSIONSECURITY]"
	 */
	public static String getFlagsDebugString(int flags) {
		StringBuffer sb = new StringBuffer(String.format("0x%08x [", Integer.valueOf(flags))); //$NON-NLS-1$
		String sep = ""; //$NON-NLS-1$
		for (int bit = 0; bit < 32; bit++) {
			if ((flags & (1 << bit)) != 0) {
				sb.append(sep).append(FLAG_NAMES[bit]);
				sep = ", "; //$NON-NLS-1$
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * @return the name of the platform's default character set, used for OEM strings
	 */
	public static String getOEMEncoding() {
		return Charset.defaultCharset().name();
	}
}
