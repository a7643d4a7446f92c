package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.core.utils.NLS;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.DecodeBytes.DecodeBytesException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Parses and decodes some NTLM message.
 * 
 */
public class DecodedNTLMMessage implements NTLMConstants {

	/**
	 * Decoding happens entirely in the constructor: an instance either holds a fully parsed
	 * message or construction throws.
	 */
	private final byte[] bytes;

	private final DecodeBytes decode;

	private int messageType;

	private Integer flags;

	/**
	 * getField casts every element to MessageField, so anything added here must be one.
	 */
	private final ArrayList fields;

	private byte[] versionData;

	private byte[] serverChallenge;

	private TargetInfo targetInfo;

	public DecodedNTLMMessage(byte[] bytes) throws DecodeBytesException, UnsupportedEncodingException {
		this.bytes = bytes;
		this.decode = new DecodeBytes(bytes);
		this.fields = new ArrayList();
		
		// Runs last, after the decoder and field list exist.
		decode();
	}
	
	/**
	 * The raw bytes of this message.
	 * 
	 * @return
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Message Type
	 * 
	 * The message type is encoded as a 32-bit value. Message types are defined as:
	 * 
	 * 0x00000001 Negotiate 0x00000002 Challenge 0x00000003 Authenticate
	 * 
	 * @return the encoded message type.
	 */
	public int getMessageType() {
		return messageType;
	}

	/**
	 * The NegotiateFlags, 32 bit flags.
	 * 
	 * @return the flags integer bit mask.
	 */
	public Integer getFlags() {
		return flags;
	}

	/**
	 * Gets the version data block, if present.
	 * 
	 * @return the version data block or <code>null</code>.
	 */
	public byte[] getVersionData() {
		return versionData;
	}

	/**
	 * Gets the server challenge if present.
	 * 
	 * @return the server challenge or <code>null</code>.
	 */
	public byte[] getServerChallenge() {
		return serverChallenge;
	}

	/**
	 * Gets the target info if present.
	 * 
	 * @return the target info or <code>null</code>.
	 */
	public TargetInfo getTargetInfo() {
		return targetInfo;
	}

	/**
	 * The fields found in the message.
	 * <p>
	 * This is a read only view of the list.
	 * 
	 * @return a read-only view of the list of fields.
	 * @see MessageField
	 */
	public List getFields() {
		// The list cannot be changed through this view, but its elements are the live field
		// objects.
		return Collections.unmodifiableList(this.fields);
	}

	/**
	 * Get the first field with the specified name. Case insensitive.
	 * 
	 * @param name
	 * @return the first field with the name or <code>null</code>.
	 * @see MessageField
	 */
	public MessageField getField(String name) {
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			MessageField field = (MessageField) iterator.next();
			if (field.getName().equalsIgnoreCase(name)) {
				return field;
			}
		}

		return null;
	}
	
	/**
	 * Attempts to parse and decode an NTLM message.
	 * 
	 * @param bytes
	 * @return
	 * @throws DecodeBytesException
	 */
	public static DecodedNTLMMessage decodeNTLMMessage(byte[] bytes)
			throws DecodeBytesException, UnsupportedEncodingException {
		return new DecodedNTLMMessage(bytes);
	}
	
	/**
	 * Each decode method reads in wire order, since every read advances the shared decoder. A
	 * truncated message surfaces as IndexOutOfBoundsException, which is converted to
	 * DecodeBytesException below.
	 */
	private void decode() throws DecodeBytesException, UnsupportedEncodingException {
		try {
			decode.checkBytes("signature", SIGNATURE_BYTES); //$NON-NLS-1$
			
			/* message type: */
			messageType = decode.getNextInt();
			switch (messageType) {
			case 1: {
				/* type 1: */
				decodeNegotiate();
				break;
			}
			case 2: {
				/* 0x02 : type 2 message (challenge from server): */
				decodeChallenge();
				break;
			}
			case 3: {
				/* 0x03 : type 3 message (from client back to server): */
				decodeAuthenticate();
				
				break;
			}
			default: {
				// flags stay null for unknown types, but construction fails here anyway.
				throw new DecodeBytesException(NLS.bind(Messages.DecodedNTLMMessage_unexpectedNTLMMessageType, messageType));
			}
			}

		} catch (IndexOutOfBoundsException e) {
			throw convertToDecodeBytesException(bytes, decode, e);
		}
	}

	private static DecodeBytesException convertToDecodeBytesException(byte[] bytes, DecodeBytes decode, IndexOutOfBoundsException e) {
		// The hex dump is capped at the first 512 bytes to keep the message bounded.
		return new DecodeBytesException(NLS.bind(Messages.ChallengeMessage_exceptionDecodingChallenge, new Object[] { Integer.valueOf(bytes.length), Integer.valueOf(decode.getPos()),
				BitUtil.bytesToHexString(BitUtil.subArray(bytes, 0, Math.min(512, bytes.length))) }), e);
	}

	/**
	 * In a negotiate message the flags come before the two security buffers.
	 */
	private void decodeNegotiate() throws DecodeBytesException {
		/* NegotiateFlags: */
		flags = decode.getNextInt();

		/* DomainName security buffer: */
		fields.add(new MessageField(decode, "DomainName")); //$NON-NLS-1$

		/* Workstation security buffer: */
		fields.add(new MessageField(decode, "Workstation")); //$NON-NLS-1$

		/*
		 * if the NEGOTIATE_VERSION flag (0x02000000) is set, version information is present:
		 */
		if ((flags.intValue() & 0x2000000) != 0) {
			versionData = decode.getNextBytes(8);
		}
	}

	/**
	 * In a challenge message TargetName comes before the flags, unlike in negotiate.
	 */
	private void decodeChallenge() throws DecodeBytesException, UnsupportedEncodingException {
		/* TargetName data buffer: */
		fields.add(new MessageField(decode, "TargetName")); //$NON-NLS-1$

		/* NegotiateFlags: */
		flags = decode.getNextInt();

		/* Server challenge: */
		serverChallenge = decode.getNextBytes(8);

		/* skip the reserved context field */
		decode.getNextBytes(8);

		/* target info present (flag 0x00800000): */
		if ((flags.intValue() & 0x800000) != 0) {
			// Present only when flag 0x00800000 is set; otherwise getTargetInfo returns null and
			// callers must check for it.
			targetInfo = TargetInfo.decodeTargetInfo(decode);
			fields.add(targetInfo);
		} else {
			targetInfo = null;
		}

		/*
		 * if NEGOTIATE_VERSION flag set, version information is present:
		 */
		if ((flags.intValue() & 0x2000000) != 0) {
			// The 8 version bytes follow the target info buffer descriptor.
			versionData = decode.getNextBytes(8);
		}
	}

	/**
	 * Six security buffers come first and the flags last, the reverse of negotiate order.
	 */
	private void decodeAuthenticate() throws DecodeBytesException {
		/* LmChallengeResponse */
		fields.add(new MessageField(decode, "LmChallengeResponse")); //$NON-NLS-1$

		/* NtChallengeResponse */
		fields.add(new MessageField(decode, "NtChallengeResponse")); //$NON-NLS-1$

		/* DomainName: */
		fields.add(new MessageField(decode, "DomainName")); //$NON-NLS-1$

		/* UserName: */
		fields.add(new MessageField(decode, "UserName")); //$NON-NLS-1$

		/* Workstation: */
		fields.add(new MessageField(decode, "Workstation")); //$NON-NLS-1$

		/* EncryptedRandomSessionKey: */
		fields.add(new MessageField(decode, "EncryptedRandomSessionKey")); //$NON-NLS-1$

		/* NegotiateFlags: */
		flags = decode.getNextInt();

		// Version data is present only when NEGOTIATE_VERSION (0x02000000) is set; otherwise
		// versionData stays null.
		if ((flags.intValue() & 0x2000000) != 0) {
			versionData = decode.getNextBytes(8);
		}
	}
}
