package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.core.utils.NLS;
import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.DecodeBytes.DecodeBytesException;

import java.io.UnsupportedEncodingException;

/**
 * An NTLM Challenge message.
 * 
 */
public class ChallengeMessage {
	private final DecodedNTLMMessage decodedMessage;
	
	private ChallengeMessage(DecodedNTLMMessage decodedMessage) {
		this.decodedMessage = decodedMessage;
	}
	
	/**
	 * Decodes an NTLM Challenge message.
	 * 
	 * @param bytes
	 * @return
	 * @throws DecodeBytesException
	 * @throws UnsupportedEncodingException
	 */
	public static ChallengeMessage decode(byte[] bytes) throws DecodeBytesException, UnsupportedEncodingException {
		DecodedNTLMMessage decodedMsg = DecodedNTLMMessage.decodeNTLMMessage(bytes);
		
		// decodeNTLMMessage accepts types 1 to 3, so this rejects a negotiate or authenticate
		// message passed in as a challenge.
		if (decodedMsg.getMessageType() != 0x02) {
			throw new DecodeBytesException(NLS.bind(Messages.ChallengeMessage_unexpectedMessageType, decodedMsg.getMessageType()));
		}
		
		return new ChallengeMessage(decodedMsg);
	}
	

	/**
	 * The target info blob.
	 * 
	 * @return the target info or <code>null</code>.
	 */
	public TargetInfo getTargetInfo() {
		
		return decodedMessage.getTargetInfo();
	}

	/**
	 * Gets the raw bytes.
	 * 
	 * @return the array representing this message.
	 */
	public byte[] getBytes() {
		// Returns the decoded message's own array, not a copy.
		return decodedMessage.getBytes();
	}

	public int getNegotiateFlags() {
		// A type 2 decode always sets the flags, so the unboxing cannot hit null.
		return decodedMessage.getFlags().intValue();
	}
	
	public byte[] getChallenge() {
		// Always 8 bytes once decode has succeeded.
		return decodedMessage.getServerChallenge();
	}
}
