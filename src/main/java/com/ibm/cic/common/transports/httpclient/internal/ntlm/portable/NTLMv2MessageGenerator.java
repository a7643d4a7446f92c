/*
 * Builds the client side of an NTLMv2 handshake. It makes a fixed negotiate message with empty
 * domain and workstation payloads, and an authenticate message computed from the server's
 * challenge. computeAuthenticateMessage calls computeResponse first. That call fills the inherited
 * lmChallengeResponse and ntChallengeResponse fields from an NTOWFv2 key over password, username
 * and domain, a client random, the server challenge, its target info and a timestamp. The flags
 * sent back are the bitwise AND of this client's FLAGS and the server's, and the inherited
 * challenge must already hold the parsed server challenge.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.auth.AuthenticationException;

/**
 * Generates the messages of the NTLMv2 authentication scheme.
 */
public class NTLMv2MessageGenerator extends AbstractNTLMMessageGenerator {
    public NTLMv2MessageGenerator(NTLMUserCredentials userCredentials, String clientWorkStation) {
        super(userCredentials, clientWorkStation);
    }

    @Override
    protected byte[] createNegotiateMessage() throws IOException {
        return NegotiateMessage.createMessage();
    }

    @Override
    protected byte[] computeAuthenticateMessage() throws UnsupportedEncodingException,
                                                     GeneralSecurityException,
                                                     DecodeBytes.DecodeBytesException,
                                                     IOException {
        // Must run first, since it assigns the two response fields used on the return line.
        computeResponse();
        // Only flags offered by the client and set by the server are kept.
        int negotiateFlags = NegotiateMessage.FLAGS & challenge.getNegotiateFlags();
        return AuthenticateMessage.createAuthenticateMessage(challenge, userCredentials, null, negotiateFlags, lmChallengeResponse, ntChallengeResponse);
    }

    private static class NegotiateMessage extends SendMessage {
        // NTLM Message Flags
        public static final int FLAGS = 0x8207;
    
        /**
         * Negotiate message
         * 
         * <pre>
         * 
         * signature            8
         * msg type             4
         * flags                4
         * DomainNameFields     8
         * WorkstationFields    8
         * </pre>
         */
        public static byte[] createMessage() throws IOException {
            // Negotiate message Length while creating
            int size = NTLMConstants.SIGNATURE_BYTES.length + 4 + 4 + 2 + 2 + 4 + 2 + 2 + 4;
            // The size is the signature length plus 24 bytes, and it is only an initial capacity
            // hint for the growable stream.
            ByteArrayOutputStream bs = new ByteArrayOutputStream(size);

            // fixed-length part
            bs.write(NTLMConstants.SIGNATURE_BYTES);        // signature/header
            writeInt(bs, 1);                                // negotiate message
            writeInt(bs, FLAGS);                            // negotiate flags 
            int offsetPtrUserDomain = field(bs, 0);         // no domain
            int offsetPtrWorkStation = field(bs, 0);        // no workstation

            // variable-length part
            int pos = bs.size();
            // buf is a fixed-size snapshot, so only the empty payloads fit; the returned position
            // is passed on so the workstation offset follows the domain offset.
            byte[] buf = bs.toByteArray();
            pos = writeData(buf, offsetPtrUserDomain, pos, EMPTY_BYTES);
            pos = writeData(buf, offsetPtrWorkStation, pos, EMPTY_BYTES);
            return buf;
        }
    }

    /**
     * Computes both NTLMv2 responses and stores them in the inherited fields. The assert below is
     * only active when assertions are enabled.
     */
    private void computeResponse() throws UnsupportedEncodingException, GeneralSecurityException, DecodeBytes.DecodeBytesException, AuthenticationException {
        assert (challenge.getChallenge().length == 8);
        String password = userCredentials.getPassword();

        // One client random is generated and shared by the NT and LM responses and the debug log,
        // so all three see the same value.
        byte[] random = genRandom(challenge);
        // The key depends on username and domain as well as the password.
        byte[] responseKeyNT = NTLMCrypto.NTOWFv2(password, userCredentials.getUsername(), userCredentials.getDomain());
        
        if(log.isDebugLoggable())
            log.debug("NTLMv2 computing using server challenge [{0}], client random [{1}]", 
                    new Object[] { BitUtil.bytesToHexString(challenge.getChallenge()), BitUtil.bytesToHexString(random) });
        
        // May be null when the challenge carries no target info, and the lookups below test for
        // that before use.
        TargetInfo targetInfo = challenge.getTargetInfo();
        if(log.isDebugLoggable()){
            LogNTLMMessage.logTargetInfo(log, 2, targetInfo);
        }
        
    
        // A server-supplied timestamp takes precedence; the local clock is used only when target
        // info or its timestamp pair is absent.
        TargetInfo.AVPair avp = targetInfo != null ? targetInfo.getAVPair(TargetInfo.ID_MSV_AV_TIMESTAMP) : null;
        byte[] time;
        if(avp != null){
            time = avp.getData();
            if(log.isDebugLoggable()){
                log.debug("NTLMv2 computing using time from challenge.target info [{0}]", new Object[] {BitUtil.bytesToHexString(time)});
            }
        }else{
            time = getTime();
            if(log.isDebugLoggable()){
                log.debug("NTLMv2 computing using current time [{0}]", new Object[] {BitUtil.bytesToHexString(time)});
            }
        }
        
        // With no target info, an empty array is passed as its data instead of null.
        ntChallengeResponse = NTLMCrypto.v2NtChallengeResponse(responseKeyNT, time,
                targetInfo != null ? targetInfo.getData() : new byte[0], challenge
                        .getChallenge(), random);
        // The LM response reuses the same key, server challenge and client random, but takes no
        // timestamp or target info.
        lmChallengeResponse = NTLMCrypto.v2LmChallengeResponse(responseKeyNT, challenge.getChallenge(), random);
    }

    /**
     * Supplies the timestamp used only when the server sends none.
     */
    private byte[] getTime() {
        return NTLMCrypto.currenttime();
    }

    /**
     * Returns true whatever the state of the generator.
     */
    @Override
    public boolean isLoggingDetails(){
        return true;
    }
}
