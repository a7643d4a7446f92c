package com.ibm.cic.common.transports.httpclient;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.cic.common.transports.httpclient.messages"; //$NON-NLS-1$

	public static String HttpClientDownloadHandler_retryingAfterDisablingPreemptiveAuthentication;
	public static String HttpClientDownloadHandler_disablingPreemptiveAuthenticationAsConfigured;	
	static Class ownClass;

	private Messages() {
		// Do not instantiate
	}

	static {
		// The field is always null during class initialization, so the lookup runs exactly once. A
		// missing class becomes NoClassDefFoundError.
		if(ownClass == null)
		{
			try
			{
				ownClass = Class.forName("com.ibm.cic.common.transports.httpclient.Messages"); //$NON-NLS-1$
			}
			catch(ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		// Fills the public static String fields from the bundle. Field names must match the keys
		// in the bundle.
		NLS.initializeMessages(BUNDLE_NAME, ownClass);
	}
}
