package com.ibm.cic.common.downloads;

import java.util.HexFormat;

public final class DigestUtil {
	private DigestUtil() {
	}

	/**
	 * @return two lower-case hex digits per byte, e.g. "0aff"
	 */
	public static String bytesToHexString(byte[] data) {
		return HexFormat.of().formatHex(data);
	}
}
