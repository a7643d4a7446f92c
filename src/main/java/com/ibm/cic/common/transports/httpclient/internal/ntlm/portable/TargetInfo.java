/*
 * Parses the target-info field of an NTLM message into a list of AV pairs. decodeTargetInfo builds
 * the field through MessageField, then the avPairs initializer decodes the field's bytes. Each
 * pair is a 2-byte id, a 2-byte length and that many value bytes, and reading continues until an
 * MsvAvEol pair. Name-type pairs also carry their value decoded as a UTF-16LE string. Other pairs
 * keep only their raw bytes. Callers look pairs up by the ID_ constants below.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.core.utils.NLS;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.CustomNTLM;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.DecodeBytes.DecodeBytesException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <pre>
 * Av Pairs:  Type      Literal                 Explanation       
 * +-------------+----------------------------+------+
 * | 0000h       | MsvAvEol                   |      |
 * | 0001h       | MsvAvNbComputerName        |<--+  |
 * | 0002h       | MsvAvNbDomainName          |<--+  |
 * | 0003h       | MsvAvDnsComputerName       |<--+  |
 * | 0004h       | MsvAvDnsDomainName         |<--+  |
 * | 0005h       | MsvAvDnsTreeName           |<--+  |
 * | 0006h       | MsvAvFlags                 |<--+  |
 * | 0007h       | MsvAvTimestamp             |<--+  |
 * | 0008h       | MsvAvRestrictions          |<--+  |
 * | 0009h       | MsvAvTargetName            |<--+  |
 * | 000Ah       | MsvAvChannelBindings       |<--+  |
 * +-------------+----------------------------+------+
 * 
 * Layout of each AV pair
 * +---------------+---------------------------------------------
 * |Offset         |Description
 * +---------------+---------------------------------------------
 * |0...1          |AvId; 2 bytes
 * |2...3          |AvLen; 2 bytes; length in bytes of value
 * |4...n          |Value; AvLen bytes;                                           
 * +---------------+---------------------------------------------
 * </pre>
 */
@SuppressWarnings("nls")
public class TargetInfo extends MessageField {
	/**
	 * Shares the NTLM logger, so bad-length and unknown-id messages appear alongside the rest of
	 * the NTLM trace.
	 */
	private static final Logger log = CustomNTLM.log;
	
	/**
	 * The field name handed to MessageField when the target-info field is read.
	 */
	private static final String TARGET_INFO_NAME = "TargetInfo";
	private static final String MSV_AV_CHANNEL_BINDINGS = "MsvAvChannelBindings"; //$NON-NLS-1$
	private static final String MSV_AV_TARGET_NAME = "MsvAvTargetName"; //$NON-NLS-1$
	private static final String MSV_AV_RESTRICTIONS = "MsvAvRestrictions"; //$NON-NLS-1$
	private static final String MSV_AV_TIMESTAMP = "MsvAvTimestamp"; //$NON-NLS-1$
	private static final String MSV_AV_FLAGS = "MsvAvFlags"; //$NON-NLS-1$
	private static final String MSV_AV_DNS_TREE_NAME = "MsvAvDnsTreeName"; //$NON-NLS-1$
	private static final String MSV_AV_DNS_DOMAIN_NAME = "MsvAvDnsDomainName"; //$NON-NLS-1$
	private static final String MSV_AV_DNS_COMPUTER_NAME = "MsvAvDnsComputerName"; //$NON-NLS-1$
	private static final String MSV_AV_NB_DOMAIN_NAME = "MsvAvNbDomainName"; //$NON-NLS-1$
	private static final String MSV_AV_NB_COMPUTER_NAME = "MsvAvNbComputerName"; //$NON-NLS-1$
	private static final String MSV_AV_EOL = "MsvAvEol"; //$NON-NLS-1$
	
	/**
	 * These numeric ids match the AvId column of the table above. They serve as the switch cases
	 * in decodeNextAvPair and as the keys for getAVPair.
	 */
	public static final int ID_MSV_AV_EOL=0;
	public static final int ID_MSV_AV_NB_COMPUTER_NAME=1;
	public static final int ID_MSV_AV_NB_DOMAIN_NAME=2;
	public static final int ID_MSV_AV_DNS_COMPUTER_NAME=3;
	public static final int ID_MSV_AV_DNS_DOMAIN_NAME=4;
	public static final int ID_MSV_AV_DNS_TREE_NAME=5;
	public static final int ID_MSV_AV_FLAGS=6;
	public static final int ID_MSV_AV_TIMESTAMP=7;
	public static final int ID_MSV_AV_RESTRICTIONS=8;
	public static final int ID_MSV_AV_TARGET_NAME=9;
	public static final int ID_MSV_AV_CHANNEL_BINDINGS=10;
	
	/**
	 * Java runs instance initializers only after super(decode, ...) returns, so getLen() and
	 * getData() are already populated when AvPairs reads them here.
	 */
	private final AvPairs avPairs = new AvPairs(this);
	

	
	public static TargetInfo decodeTargetInfo(DecodeBytes decode) throws DecodeBytesException, UnsupportedEncodingException {
		return new TargetInfo(decode);
	}

	private TargetInfo(DecodeBytes decode) throws UnsupportedEncodingException, DecodeBytesException {
		super(decode, TARGET_INFO_NAME);
	}
	
	
	public AVPair[] getAVPairs() {
		return avPairs.getAVPairs();
	}
	

	/**
	 * Returns the first decoded pair whose numeric id equals avId, or null if none matches.
	 */
	public AVPair getAVPair(int avId) {
		return avPairs.getAVPair(avId);
	}

	
	static class AvPairs {
		
		ArrayList pairs = new ArrayList();
		
		/**
		 * A zero-length field yields an empty pair list with no EOL entry. Otherwise the field's
		 * data is wrapped in a fresh DecodeBytes, so reading here does not move the message-level
		 * reader.
		 */
		public AvPairs(MessageField field) throws UnsupportedEncodingException, DecodeBytesException {
			if (field.getLen() == 0) {
				return;
			}

			DecodeBytes decode = new DecodeBytes(field.getData());
			decode(decode);
		}
		
		public AVPair[] getAVPairs() {
			// Copies the list into a typed array of exactly its size, in decode order, with the
			// EOL pair last when one was read.
			return (AVPair[]) pairs.toArray(new AVPair[pairs.size()]);
		}

		/**
		 * Linear scan in decode order, so with duplicate ids the earliest pair wins.
		 */
		public AVPair getAVPair(int avId) {
			for (Iterator iterator = pairs.iterator(); iterator.hasNext();) {
				AVPair pair = (AVPair) iterator.next();
				if (pair.getId().getValue() == avId) {
					return pair;
				}
			}
			return null;
		}

		private void decode(DecodeBytes decode) throws UnsupportedEncodingException, DecodeBytesException {

			// The loop's only normal exit is an EOL pair. If EOL never appears, it ends only when
			// a DecodeBytes read throws.
			for (;;) {
				final AVPair nextPair = decodeNextAvPair(decode);				
				// The EOL pair is added before the check, so it is kept in the list as the final
				// entry.
				pairs.add(nextPair);
				if (nextPair.getId().getValue()==TargetInfo.ID_MSV_AV_EOL) {
					break;
				}
			}
		}
		
		private AVPair decodeNextAvPair(DecodeBytes decode) throws UnsupportedEncodingException, DecodeBytesException {
			
			// The id is read as a signed short and its value chooses which decoding branch handles
			// the pair.
			final short idValue = decode.getNextShort();
			switch (idValue) {
			case ID_MSV_AV_EOL:
				final short len = decode.getNextLen();
				// A non-zero EOL length is only logged. Its bytes are still consumed and stored,
				// so decoding goes on as normal.
				if (len != 0) {
					log.error(Messages.TargetInfo_MsvEOLwithBadLen, new Object[]{new Short(len)});
				}
				final byte[] data = decode.getNextBytes(len);
				return new AVPair(MSV_AV_EOL, idValue, data);
			case ID_MSV_AV_NB_COMPUTER_NAME:
				return decodeUnicodeStringAVPair(decode, MSV_AV_NB_COMPUTER_NAME, idValue);
			case ID_MSV_AV_NB_DOMAIN_NAME:
				return decodeUnicodeStringAVPair(decode, MSV_AV_NB_DOMAIN_NAME, idValue);
			case ID_MSV_AV_DNS_COMPUTER_NAME:
				return decodeUnicodeStringAVPair(decode, MSV_AV_DNS_COMPUTER_NAME, idValue);
			case ID_MSV_AV_DNS_DOMAIN_NAME:
				return decodeUnicodeStringAVPair(decode, MSV_AV_DNS_DOMAIN_NAME, idValue);
			case ID_MSV_AV_DNS_TREE_NAME:
				return decodeUnicodeStringAVPair(decode, MSV_AV_DNS_TREE_NAME, idValue);
			// Flags, timestamp, restrictions and channel bindings are kept as raw bytes with no
			// value set, so toString shows only their hex.
			case ID_MSV_AV_FLAGS:
				{
				final short l = decode.getNextLen();
				final byte[] bytes = decode.getNextBytes(l);
				return new AVPair(MSV_AV_FLAGS, idValue, bytes);
				}
			case ID_MSV_AV_TIMESTAMP:
				{
				final short l = decode.getNextLen();
				final byte[] bytes = decode.getNextBytes(l);
				return new AVPair(MSV_AV_TIMESTAMP, idValue, bytes);
				}
			case ID_MSV_AV_RESTRICTIONS:
				{
				final short l = decode.getNextLen();
				final byte[] bytes = decode.getNextBytes(l);
				return new AVPair(MSV_AV_RESTRICTIONS, idValue, bytes);
				}
			case ID_MSV_AV_TARGET_NAME:
				return decodeUnicodeStringAVPair(decode, MSV_AV_TARGET_NAME, idValue);
			case ID_MSV_AV_CHANNEL_BINDINGS:
				{
				final short l = decode.getNextLen();
				final byte[] bytes = decode.getNextBytes(l);
				return new AVPair(MSV_AV_CHANNEL_BINDINGS, idValue, bytes);
				}
			default:
				// For an unknown id the length is still read and its bytes consumed, which keeps
				// the reader positioned at the next pair's header.
				final short unknownLen = decode.getNextLen();
				log.error(Messages.TargetInfo_foundUnknownAVPair, new Object[]{new Short(idValue)});
				byte[] bytes = decode.getNextBytes(unknownLen);
				return new AVPair("MsvAvUNKNOWN", idValue, bytes); //$NON-NLS-1$ // $NON-NLS-1$
			}
		}
		

		/**
		 * decode bytes as unicode and set value
		 */
		private AVPair decodeUnicodeStringAVPair(DecodeBytes decode, String idLiteral, short idValue) throws UnsupportedEncodingException, DecodeBytesException {
			// slen is a boxed Short so that null records whether the length was read before a
			// failure. That lets the catch block tell a missing length apart from a bad or
			// too-large one. For example, with slen = 12 but only 6 bytes left, the
			// TruncatedOrBadLength message reports 12.
			Short	slen = null;
			byte[]	data = null;

			try {
				slen = decode.getNextLen();
				data = decode.getNextBytes(slen.shortValue());
			} catch (RuntimeException re) {
				if (slen == null) {
					throw new DecodeBytesException(NLS.bind(Messages.TargetInfo_AVPairTruncated, idLiteral, new Short(idValue)), re);
				} else {
					throw new DecodeBytesException(NLS.bind(Messages.TargetInfo_AVPairTruncatedOrBadLength, new Object[]{idLiteral, new Short(idValue), slen}), re);
				}				
			}

			try {
				// An odd byte count makes the constructor throw. This is reported as
				// AVPairNotValidUnicode with a hex dump of the bytes. For example, bytes 41 00 42
				// 00 decode to "AB".
				final NTLMDecodeUnicodeString decoded = new NTLMDecodeUnicodeString(data);	
				// The pair keeps both the raw bytes and the decoded string, and toString prints
				// both.
				final AVPair avp = new AVPair(idLiteral, idValue, data);
				avp.setValue(decoded.getString());
				return avp;				
			} catch (RuntimeException re) {
				throw new DecodeBytesException(NLS.bind(Messages.TargetInfo_AVPairNotValidUnicode, new Object[]{idLiteral, new Short(idValue), BitUtil.bytesToHexString(data)}));
			}
		}
		
	}
	
	/**
	 * Wraps a pair's bytes and decodes them once, at construction, into a string.
	 */
	static class NTLMDecodeUnicodeString extends DecodeBytes {
		private final String s;
		
		public NTLMDecodeUnicodeString(byte[] bytes) throws UnsupportedEncodingException {
			super(bytes);
			// UTF-16LE uses 2-byte code units, so an odd length cannot be whole characters.
			if (bytes.length % 2 != 0) {
				throw new IllegalArgumentException();
			}
			s = new String(bytes, "UTF-16LE"); //$NON-NLS-1$
		}

		public String getString() {
			return s;
		}
		
	}
	
	
	/**
	 * Pairs a display literal with the numeric id. The short is widened to int, and comparisons in
	 * AvPairs use that int.
	 */
	static class AVId {
		private final String literal;
		private final int value;
		public AVId(String idLiteral, short idValue) {
			super();
			this.literal = idLiteral;
			this.value = idValue;
		}
		public String getLiteral() {
			return literal;
		}
		public int getValue() {
			return value;
		}
		
		public String toString() {
			return literal;
		}
	}
	
	static class AVPair {
		private final AVId id;
		private final byte[] data;
		/**
		 * Set only for string-valued pairs; null for all others.
		 */
		private Object value;
		public AVPair(String idLiteral, short idAsShort, byte[] data) {
			super();
			this.id = new AVId(idLiteral, idAsShort);
			this.data = data;
		}
		public void setValue(Object obj) {
			this.value = obj;
		}
		public AVId getId() {
			return id;
		}
		public byte[] getData() {
			return data;
		}
		
		/**
		 * Produces the literal, then the quoted value if one was set, then the hex of the raw
		 * bytes in brackets, e.g. MsvAvNbDomainName 'DOM' [hex].
		 */
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			sb.append(id);
			if (value != null) {
				sb.append(" '").append(value).append("'");
			}
			sb.append(" [").append(BitUtil.bytesToHexString(data)).append("]");
			return sb.toString();
		}
	}

}
