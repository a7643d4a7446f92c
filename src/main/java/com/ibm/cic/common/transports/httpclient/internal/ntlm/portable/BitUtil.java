/*
 * Converts between Java integers and little-endian byte sequences, and does small array copies for
 * the NTLM code. Writers store the lowest byte first and return the index just past what they
 * wrote, so calls can be chained. Readers mask each byte with 0xFF so it is not sign-extended
 * before shifting; for example, bytes 04 03 02 01 read back as 0x01020304.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.downloads.DigestUtil;

/**
 * Various utilities to manipulate little endian and other stuff.
 * 
 */
public class BitUtil {

	public static String bytesToHexString(byte[] data) {
		return DigestUtil.bytesToHexString(data);
	}

	/**
	 * The result is signed: bytes FF FF give 0xFFFF, and the compound assignment narrows that to
	 * -1. DecodeBytes.getNextLen relies on this to reject large values.
	 */
	public static short LEtoShort(byte[] buf, int start) {
		short v = (short) (buf[start + 0] & 0xFF);
		v |= (buf[start + 1] & 0xFF) << 8;
		return v;
	}

	public static byte[] toLittleEndian(short s) {
		byte[] bytes = new byte[2];
		toLittleEndian(bytes, 0, s);
		return bytes;
	}

	public static byte[] toLittleEndian(int i) {
		byte[] bytes = new byte[4];
		toLittleEndian(bytes, 0, i);
		return bytes;
	}

	public static int toLittleEndian(byte[] buf, int start, short i) {
		buf[start + 0] = (byte) (i & 0xFF);
		buf[start + 1] = (byte) ((i & 0xFF00) >>> 8);

		return start + 2;
	}

	public static int toLittleEndian(byte[] buf, int start, int i) {
		buf[start + 0] = (byte) (i & 0xFF);
		buf[start + 1] = (byte) ((i & 0xFF00) >>> 8);
		buf[start + 2] = (byte) ((i & 0xFF0000) >>> 16);
		buf[start + 3] = (byte) ((i & 0xFF000000) >>> 24);

		return start + 4;
	}

	public static byte[] toLittleEndian(long l) {
		byte[] bytes = new byte[8];
		toLittleEndian(bytes, 0, l);
		return bytes;
	}

	/**
	 * Writes 8 bytes in total, the low 32 bits first and then the high 32 bits, each
	 * little-endian.
	 */
	public static int toLittleEndian(byte[] buf, int start, long l) {
		start = toLittleEndian(buf, start, (int) (0xFFFFFFFFL & l));
		start = toLittleEndian(buf, start, (int) (0xFFFFFFFFL & (l >>> 32)));
		return start;
	}

	public static int LEtoInt(byte[] buf, int start) {
		int v = 0;
		v |= buf[start + 0] & 0xFF;
		v |= (buf[start + 1] & 0xFF) << 8;
		v |= (buf[start + 2] & 0xFF) << 16;
		v |= (buf[start + 3] & 0xFF) << 24;
		return v;
	}

	/**
	 * Copies b[start] up to but not including b[last]; if last is less than start, the array size
	 * is negative and the call throws.
	 */
	public static byte[] subArray(byte[] b, int start, int last) {
		int n = last - start;
		byte[] sub = new byte[n];
		for (int i = 0; i < n; i++) {
			sub[i] = b[start + i];
		}
		return sub;
	}

	/**
	 * Returns a copy of b followed by n zero bytes.
	 */
	public static byte[] extendArray(byte[] b, int n) {
		byte[] r = new byte[b.length + n];
		/* copy first elements: */
		System.arraycopy(b, 0, r, 0, b.length);
		return r;
	}

	/**
	 * Sums all lengths first so the result is allocated once, then copies each array in order.
	 */
	public static byte[] concat(byte[][] bs) {
		int n = 0;
		for (byte[] b : bs) {
			n += b.length;
		}

		byte[] result = new byte[n];
		int	pos = 0;
		for (byte[] b : bs) {
			System.arraycopy(b, 0, result, pos, b.length);
			pos += b.length;
		}
		
		return result;
	}
}
