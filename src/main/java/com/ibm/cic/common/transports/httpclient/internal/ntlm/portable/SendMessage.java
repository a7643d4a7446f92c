package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.CustomNTLM;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for writing NTLM messages: little-endian integers and security buffer descriptors
 * (length, maximum length, offset) whose offsets are patched once the data area is laid out.
 */
public class SendMessage {
	protected static final Logger log = CustomNTLM.log;

	protected static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Writes n zero bytes.
	 */
	protected static void fill(ByteArrayOutputStream bs, int n) {
		bs.write(new byte[n], 0, n);
	}

	/**
	 * Writes a security buffer descriptor for len bytes with a zero offset placeholder.
	 * 
	 * @return the position of the descriptor, to be passed to writeData
	 */
	protected static int field(ByteArrayOutputStream bs, int len) {
		int offsetPtr = bs.size();
		byte[] lenBytes = BitUtil.toLittleEndian((short) len);
		bs.write(lenBytes, 0, 2); /* Len */
		bs.write(lenBytes, 0, 2); /* MaxLen */
		writeInt(bs, 0); /* Offset, set by writeData */
		return offsetPtr;
	}

	protected static void writeInt(ByteArrayOutputStream bs, int i) {
		bs.write(BitUtil.toLittleEndian(i), 0, 4);
	}

	/**
	 * Copies data into buf at pos and sets the offset of the descriptor at offsetPtr to pos.
	 * 
	 * @return the position after the data
	 */
	protected static int writeData(byte[] buf, int offsetPtr, int pos, byte[] data) {
		System.arraycopy(data, 0, buf, pos, data.length);
		BitUtil.toLittleEndian(buf, offsetPtr + 4, pos);
		return pos + data.length;
	}
}
