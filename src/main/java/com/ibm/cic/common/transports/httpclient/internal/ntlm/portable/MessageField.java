package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.DecodeBytes.DecodeBytesException;

/**
 * A field of a received NTLM message: reads the security buffer descriptor (length, maximum
 * length, offset) at the decoder's position and the data it points to.
 */
public class MessageField {
	private final String name;
	private final int len;
	private final int offset;
	private final byte[] data;

	/**
	 * A descriptor pointing past the end of the message makes this throw an
	 * IndexOutOfBoundsException.
	 */
	public MessageField(DecodeBytes decode, String name) throws DecodeBytesException {
		this.name = name;
		this.len = decode.getNextLen();
		decode.getNextShort(); /* MaxLen is not used */
		this.offset = decode.getNextOffset();
		this.data = decode.bytes(offset, len);
	}

	public String getName() {
		return name;
	}

	public int getLen() {
		return len;
	}

	public byte[] getData() {
		return data;
	}

	public String toString() {
		return name + " len=" + len + " offset=" + offset + " [" + BitUtil.bytesToHexString(data) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
