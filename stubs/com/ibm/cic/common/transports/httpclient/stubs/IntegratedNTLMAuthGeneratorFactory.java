/*
 * STAND-IN for the integrated NTLM provider. On its real platform that provider is an OS-native
 * plug-in which authenticates with the logged-on user's credentials; it cannot be had here. This
 * stand-in is contributed through the same extension point (see stubs/integrated-ntlm.xml) and
 * builds real NTLMv2 messages from the credentials it is handed, with the project's own
 * NTLMv2MessageGenerator.
 */
package com.ibm.cic.common.transports.httpclient.stubs;

import com.ibm.cic.common.transports.httpclient.internal.ntlm.portable.NTLMv2MessageGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGenerator;
import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGeneratorFactory;
import com.ibm.cic.common.transports.httpclient.ntlm.NTLMUserCredentials;

public class IntegratedNTLMAuthGeneratorFactory implements INTLMAuthGeneratorFactory {

	public IntegratedNTLMAuthGeneratorFactory() {
		super();
	}

	public INTLMAuthGenerator createAuthGenerator(NTLMUserCredentials creds) {
		return new NTLMv2MessageGenerator(creds, null);
	}
}
