package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The cryptographic functions of MS-NLMP (section 3.3): the NTLMv1 and NTLMv2 response keys and
 * challenge responses.
 */
public class NTLMCrypto {

	/**
	 * Supplies the 8-byte client challenge (nonce) of an authenticate message.
	 */
	public static class ClientNonceProvider {
		private final SecureRandom random = new SecureRandom();

		public byte[] nonce(ChallengeMessage challenge) {
			byte[] nonce = new byte[8];
			random.nextBytes(nonce);
			return nonce;
		}
	}

	private static final ClientNonceProvider nonceProvider = new ClientNonceProvider();

	/** 100ns intervals between 1601-01-01 and 1970-01-01, in milliseconds. */
	private static final long FILETIME_EPOCH_DIFF_MILLIS = 11644473600000L;

	public static ClientNonceProvider getClientNonceProvider() {
		return nonceProvider;
	}

	/**
	 * NTOWFv1 = MD4(UNICODE(password)).
	 */
	public static byte[] NTOWFv1(String password) {
		byte[] pw = password.getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(pw, 0, pw.length);
		byte[] hash = new byte[md4.getDigestSize()];
		md4.doFinal(hash, 0);
		return hash;
	}

	/**
	 * NTOWFv2 = HMAC_MD5(NTOWFv1(password), UNICODE(Uppercase(user) + domain)).
	 */
	public static byte[] NTOWFv2(String password, String user, String domain) throws GeneralSecurityException {
		return HMAC_MD5(NTOWFv1(password), (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
	}

	public static byte[] MD5(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance("MD5").digest(data); //$NON-NLS-1$
	}

	private static byte[] HMAC_MD5(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5"); //$NON-NLS-1$
		mac.init(new SecretKeySpec(key, "HmacMD5")); //$NON-NLS-1$
		return mac.doFinal(data);
	}

	/**
	 * DESL(K, D) = DES(K[0..6], D) + DES(K[7..13], D) + DES(K[14..15] + 5 zero bytes, D), where K
	 * has 16 bytes and D 8 bytes; the result has 24 bytes.
	 */
	public static byte[] DESL(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] k3 = new byte[7];
		System.arraycopy(key, 14, k3, 0, 2);
		return BitUtil.concat(new byte[][] { DES(BitUtil.subArray(key, 0, 7), data), DES(BitUtil.subArray(key, 7, 14), data),
				DES(k3, data) });
	}

	/**
	 * Encrypts 8 bytes with DES under a 7-byte key, expanded to 8 bytes by spreading its 56 bits
	 * over the high 7 bits of each key byte.
	 */
	private static byte[] DES(byte[] key7, byte[] data) throws GeneralSecurityException {
		long bits = 0;
		for (int i = 0; i < 7; i++) {
			bits = (bits << 8) | (key7[i] & 0xFF);
		}
		byte[] key8 = new byte[8];
		for (int i = 0; i < 8; i++) {
			key8[i] = (byte) (((bits >>> (49 - 7 * i)) & 0x7F) << 1);
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding"); //$NON-NLS-1$
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, "DES")); //$NON-NLS-1$
		return des.doFinal(data);
	}

	/**
	 * NtChallengeResponse = NTProofStr + temp, where temp = 0x01 0x01, 6 zero bytes, time, client
	 * challenge, 4 zero bytes, target info, 4 zero bytes, and NTProofStr = HMAC_MD5(keyNT, server
	 * challenge + temp).
	 */
	public static byte[] v2NtChallengeResponse(byte[] keyNT, byte[] time, byte[] targetInfo, byte[] serverChallenge,
			byte[] clientRandom) throws GeneralSecurityException {
		byte[] temp = BitUtil.concat(new byte[][] { { 1, 1, 0, 0, 0, 0, 0, 0 }, time, clientRandom, new byte[4], targetInfo,
				new byte[4] });
		byte[] ntProofStr = HMAC_MD5(keyNT, BitUtil.concat(new byte[][] { serverChallenge, temp }));
		return BitUtil.concat(new byte[][] { ntProofStr, temp });
	}

	/**
	 * LmChallengeResponse = HMAC_MD5(keyNT, server challenge + client challenge) + client challenge.
	 */
	public static byte[] v2LmChallengeResponse(byte[] keyNT, byte[] serverChallenge, byte[] clientRandom)
			throws GeneralSecurityException {
		byte[] hmac = HMAC_MD5(keyNT, BitUtil.concat(new byte[][] { serverChallenge, clientRandom }));
		return BitUtil.concat(new byte[][] { hmac, clientRandom });
	}

	/**
	 * @return the current time as a little-endian FILETIME: 100ns intervals since 1601-01-01 UTC
	 */
	public static byte[] currenttime() {
		return BitUtil.toLittleEndian((System.currentTimeMillis() + FILETIME_EPOCH_DIFF_MILLIS) * 10000L);
	}
}
