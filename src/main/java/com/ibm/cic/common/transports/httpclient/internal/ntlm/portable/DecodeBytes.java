/*
 * Reads an NTLM message as a sequence of little-endian values from a byte array. A cursor, pos, is
 * advanced by each getNext, skip and check call by exactly the number of bytes consumed.
 * bytes(offset, len) instead reads at an absolute offset and leaves the cursor where it is.
 * Reading past the end throws ArrayIndexOutOfBoundsException from the array access;
 * DecodedNTLMMessage turns that into a DecodeBytesException.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.core.utils.NLS;

/**
 * Decodes from bytes, an iterator style.
 * 
 * 
 */
public class DecodeBytes {
	protected byte[] bytes;

	private int pos;

	/**
	 * Instantiates a new bytes decoder.
	 * 
	 * @param bytes
	 */
	public DecodeBytes(byte[] bytes) {
		this(bytes, 0);
	}

	/**
	 * Instantiates a new bytes decoder at the specific <code>pos</code>.
	 * 
	 * @param bytes
	 * @param pos
	 */
	public DecodeBytes(byte[] bytes, int pos) {
		this.bytes = bytes;
		this.pos = pos;
	}

	/**
	 * Gets the current read position.
	 * 
	 * @return the current read position.
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * Gets the total length of the buffer being decoded.
	 * 
	 * @return the length of the byte buffer being decoded.
	 */
	public int length() {
		return bytes.length;
	}

	public byte[] bytes(int offset, int len) {
		byte[] b = new byte[len];
		System.arraycopy(bytes, offset, b, 0, len);
		
		return b;
	}
	
	/**
	 * A 16-bit value of 0x8000 or more reads as negative and is rejected, so lengths are capped at
	 * 32767. On rejection pos is not advanced.
	 */
	public short getNextLen() throws DecodeBytesException {
		short s = BitUtil.LEtoShort(bytes, pos);
		if (s < 0) {
			throw new DecodeBytesException(NLS.bind(Messages.DecodeBytes_negativeLengthInvalid, s));
		}
		pos += 2;
		
		return s;
	}

	public short getNextShort() {
		short s = BitUtil.LEtoShort(bytes, pos);
		pos += 2;
		
		return s;
	}

	public int getNextInt() {
		int i = BitUtil.LEtoInt(bytes, pos);
		pos += 4;

		return i;
	}

	/**
	 * A value of 0x80000000 or more reads as negative and is rejected without advancing pos.
	 */
	public int getNextOffset() throws DecodeBytesException {
		int i = BitUtil.LEtoInt(bytes, pos);
		if (i < 0) {
			throw new DecodeBytesException(NLS.bind(Messages.DecodeBytes_negativeOffsetInvalid, i));
		}
		pos += 4;

		return i;
	}

	public byte[] getNextBytes(int n) {
		byte[] buf = new byte[n];
		System.arraycopy(bytes, pos, buf, 0, n);

		pos += n;
		return buf;
	}

	/**
	 * Does no bounds check; a skip past the end only shows up when the next read fails.
	 */
	public void skipNextBytes(int n) {
		pos += n;
	}

	public static class DecodeBytesException extends Exception {

		public DecodeBytesException() {
			super();
		}

		public DecodeBytesException(String message, Throwable cause) {
			super(message, cause);
		}

		public DecodeBytesException(String message) {
			super(message);
		}

		public DecodeBytesException(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * First checks that enough bytes remain, reporting everything left if not. It then compares
	 * byte by byte, reporting the same-length window on a mismatch. pos advances only after a full
	 * match.
	 */
	public void checkBytes(String what, byte[] expected) throws DecodeBytesException {
		if (bytes.length - pos < expected.length) {
			throw new DecodeBytesException(NLS.bind(Messages.DecodeBytes_expectedBytesNotFound, 
					new Object[] {what,
					BitUtil.bytesToHexString(expected),
					BitUtil.bytesToHexString(BitUtil.subArray(bytes, pos, bytes.length))}));
		}
		
		for (int i = pos; i < expected.length + pos; i++) {
			byte b = bytes[i];
			if (b != expected[i - pos]) {
				throw new DecodeBytesException(NLS.bind(Messages.DecodeBytes_expectedBytesNotFound, 
						new Object[] {what,
						BitUtil.bytesToHexString(expected),
						BitUtil.bytesToHexString(BitUtil.subArray(bytes, pos, pos + expected.length))}));
			}
		}
		
		pos += expected.length;
	}

}
