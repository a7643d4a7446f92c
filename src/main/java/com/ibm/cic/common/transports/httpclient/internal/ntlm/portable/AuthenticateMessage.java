package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Create an NTLM Authenticate message.
 * 
 */
public class AuthenticateMessage extends SendMessage {

	/**
	 * Writes the fixed header with empty security buffer descriptors first, then fills the data
	 * area and patches each descriptor's offset. A null workstation is sent as an empty string.
	 */
	public static byte[] createAuthenticateMessage(ChallengeMessage challenge, NTLMUserCredentials userCredentials,
			String workStation, int flags, byte[] lmChallengeResponse, byte[] ntChallengeResponse) throws IOException {

		/* workstation may be null */
		if (workStation == null)
			workStation = ""; //$NON-NLS-1$

		/* get domain and username */
		String userDomain = userCredentials.getDomain();
		String userName = userCredentials.getUsername();

		/*
		 * ok we're off to generate the message. The sizes here don't really matter, but they shouldn't be
		 * so low to require expanding the byte array
		 */
		int size = 100;
		// The capacity is only a starting size; the stream grows as needed.
		ByteArrayOutputStream bs = new ByteArrayOutputStream(size);

		/* [00-07] "NTLMSSP",0 */
		bs.write(NTLMConstants.SIGNATURE_BYTES);
		/*
		 * put message type 3 in little endian (this is always 3)
		 */
		bs.write(3);
		// The three padding bytes after the 3 complete the 32-bit little-endian message type.
		fill(bs, 3);

		/* set LmChallengeResponse: */
		int offsetPtrLmChallengeResponse = field(bs, lmChallengeResponse.length);

		/* set NtChallengeResponse: */
		int offsetPtrNtChallengeResponse = field(bs, ntChallengeResponse.length);

		byte[] bUserDomain;
		byte[] bUserName;
		byte[] bWorkStation;
		// Bit 0x1 of the server's challenge flags, not the flags argument, picks UTF-16LE
		// encoding.
		if ((challenge.getNegotiateFlags() & 1) != 0) {
			/* unicode flag is set, so encode into unicode: */
			bUserDomain = userDomain.getBytes("UTF-16LE"); //$NON-NLS-1$
			bUserName = userName.getBytes("UTF-16LE"); //$NON-NLS-1$
			bWorkStation = workStation.getBytes("UTF-16LE"); //$NON-NLS-1$

		} else {
			// Only the user name may use a per-credential OEM charset; domain and workstation
			// always use the default OEM encoding.
			String credentialCharset = userCredentials.getUsernameOemCharset();
			if (credentialCharset == null) {
				credentialCharset = NTLMUtil.getOEMEncoding();
			}

			bUserDomain = userDomain.getBytes(NTLMUtil.getOEMEncoding());
			bUserName = userName.getBytes(credentialCharset);
			bWorkStation = workStation.getBytes(NTLMUtil.getOEMEncoding());
		}

		if (log.isDebugLoggable()) {
			LogNTLMMessage.logFlags(log, 3, flags);
			LogNTLMMessage.logStringData(log, 3, "DomainName", bUserDomain, userDomain); //$NON-NLS-1$
			LogNTLMMessage.logStringData(log, 3, "UserName", bUserName, userName); //$NON-NLS-1$
			LogNTLMMessage.logStringData(log, 3, "Workstation", bWorkStation, workStation); //$NON-NLS-1$

			LogNTLMMessage.logData(log, 3, "LmChallengeResponse", lmChallengeResponse); //$NON-NLS-1$
			LogNTLMMessage.logData(log, 3, "NtChallengeResponse", ntChallengeResponse); //$NON-NLS-1$
		}

		/* set remaining fields: */
		int offsetPtrUserDomain = field(bs, bUserDomain.length);
		int offsetPtrUserName = field(bs, bUserName.length);
		int offsetPtrWorkStation = field(bs, bWorkStation.length);
		// A zero length still gets a descriptor and an offset.
		int offsetPtrEncryptedRandomSessionKey = field(bs, 0); /* we don't use a session key */

		/* set NTLM flags: */
		writeInt(bs, flags);

		/* reserve the data area, which begins at the current position: */
		int dataLen = lmChallengeResponse.length + ntChallengeResponse.length + bUserDomain.length + bUserName.length
				+ bWorkStation.length;
		// The data area starts right after the flags. For example, responses of 24 and 24 bytes, a
		// UTF-16LE domain "AB" (4), user "ABC" (6) and an empty workstation reserve 58 bytes.
		int pos = bs.size();
		fill(bs, dataLen);

		// The snapshot is taken after reserving the data, so writeData patches this array, not the
		// stream. The writes must keep the order used to compute dataLen, each one advancing pos.
		byte[] buf = bs.toByteArray();

		/* write off data area: */
		pos = writeData(buf, offsetPtrLmChallengeResponse, pos, lmChallengeResponse);
		pos = writeData(buf, offsetPtrNtChallengeResponse, pos, ntChallengeResponse);
		pos = writeData(buf, offsetPtrUserDomain, pos, bUserDomain);
		pos = writeData(buf, offsetPtrUserName, pos, bUserName);
		pos = writeData(buf, offsetPtrWorkStation, pos, bWorkStation);
		pos = writeData(buf, offsetPtrEncryptedRandomSessionKey, pos, EMPTY_BYTES);

		return buf;
	}
}
