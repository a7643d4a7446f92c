/*
 * Builds the client side of an NTLMv1 handshake. It makes a fixed negotiate message with no domain
 * or workstation payload, and an authenticate message derived from the server's challenge.
 * computeAuthenticateMessage first fills the inherited lmChallengeResponse and ntChallengeResponse
 * fields through computeResponse, then passes them with the intersected flags to
 * AuthenticateMessage. The inherited challenge must therefore already hold the parsed server
 * challenge. Whether extended session security is used depends only on one bit in the server's
 * flags.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.auth.AuthenticationException;

/**
 * Generates the messages of the NTLMv1 authentication scheme, with optional
 * extended session security.
 */
public class NTLMv1MessageGenerator extends AbstractNTLMMessageGenerator {

    public NTLMv1MessageGenerator(NTLMUserCredentials userCredentials, String clientWorkStation) {
        super(userCredentials, clientWorkStation);
    }

    @Override
    protected byte[] createNegotiateMessage() throws IOException {
        return NegotiateMessage.createMessage();
    }

    @Override
    protected byte[] computeAuthenticateMessage() throws GeneralSecurityException, IOException {
        // Must run first, because it assigns the two response fields that are passed on below.
        computeResponse();
        // The authenticate message carries only flags that this client offered and the server set
        // in its challenge.
        int negotiateFlags = NegotiateMessage.FLAGS & challenge.getNegotiateFlags();
        return AuthenticateMessage.createAuthenticateMessage(challenge, userCredentials, null,
                negotiateFlags, lmChallengeResponse, ntChallengeResponse);
    }

    /**
     * Note: this class does NOT support 128 bit encryption
     */
    private static class NegotiateMessage extends SendMessage {

        // Negotiate flags sent to the server
        public static final int FLAGS = 0x88607;
        
        /**
         * Writes the signature, message type 1, FLAGS and two zero-length field headers into the
         * stream, then writes the empty payload offsets into the copied array.
         */
        public static byte[] createMessage() throws IOException {
            // Negotiate message Length while creating
            int size = NTLMConstants.SIGNATURE_BYTES.length + 4 + 4 + 2 + 2 + 4 + 2 + 2 + 4;
            // The size is the signature length plus 24 bytes, and it is only an initial capacity,
            // since the stream grows if more is written.
            ByteArrayOutputStream bs = new ByteArrayOutputStream(size);

            // fixed-length part
            bs.write(NTLMConstants.SIGNATURE_BYTES);        // signature/header
            writeInt(bs, 1);                                // negotiate message
            writeInt(bs, FLAGS);                            // negotiate flags 
            int offsetPtrUserDomain = field(bs, 0);         // no domain
            int offsetPtrWorkStation = field(bs, 0);        // no workstation

            // variable-length part
            int pos = bs.size();
            // buf is a fixed-size snapshot, so only the empty payloads below fit in it; the
            // position writeData returns is passed to the next call so the second offset follows
            // the first.
            byte[] buf = bs.toByteArray();
            pos = writeData(buf, offsetPtrUserDomain, pos, EMPTY_BYTES);
            pos = writeData(buf, offsetPtrWorkStation, pos, EMPTY_BYTES);
            return buf;
        }
    }

    /**
     * Derives both challenge responses from the NTOWFv1 key of the password and the server
     * challenge, and stores them in the inherited fields.
     */
    private void computeResponse() throws UnsupportedEncodingException, GeneralSecurityException, AuthenticationException {
        // Checked only when assertions are enabled; otherwise a challenge of another length
        // reaches the crypto calls unchecked.
        assert (challenge.getChallenge().length == 8);
        String password = userCredentials.getPassword();

        byte[] responseKeyNT = NTLMCrypto.NTOWFv1(password);
        // extended session security requested by the server
        if((challenge.getNegotiateFlags() & 0x80000) != 0){
            byte[] random = genRandom(challenge);
            if(log.isDebugLoggable())
                log.debug("NTLMv1 EXTENDED_SESSION_SECURITY computing using server challenge [{0}], client random [{1}]", 
                        new Object[] { BitUtil.bytesToHexString(challenge.getChallenge()), BitUtil.bytesToHexString(random) });
            // With extended session security, the DES input is the first 8 bytes of MD5(server
            // challenge followed by client random), not the raw server challenge.
            byte[] bytes = BitUtil.concat(new byte[][] {challenge.getChallenge(), random});
            bytes = NTLMCrypto.MD5(bytes);
            ntChallengeResponse = NTLMCrypto.DESL(responseKeyNT, BitUtil.subArray(bytes, 0, 8));
            // The LM slot carries the client random followed by 16 zero bytes.
            lmChallengeResponse = BitUtil.concat(new byte[][] {random, new byte[16]});
        }else{
            if(log.isDebugLoggable())
                log.debug("NTLMv1 computing NEGOTIATE_NT_ONLY using server challenge [{0}]", 
                        new Object[] { BitUtil.bytesToHexString(challenge.getChallenge()) });
            // Normal ntlm computation
            ntChallengeResponse = NTLMCrypto.DESL(responseKeyNT, challenge.getChallenge());
            // Both fields reference the same array, so identical bytes fill the LM and NT slots.
            lmChallengeResponse = ntChallengeResponse;
        }
    }


    /**
     * Returns true whatever the state of the generator.
     */
    @Override
    public boolean isLoggingDetails(){
        return true;
    }

}
