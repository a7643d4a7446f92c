package com.ibm.cic.common.transports.httpclient;

import org.eclipse.core.runtime.Plugin;

/**
 * The plug-in of this transport. No OSGi framework starts it here, so the one instance is created
 * statically.
 */
public class Activator extends Plugin {
	public static final String PLUGIN_ID = "com.ibm.cic.common.transports.httpclient"; //$NON-NLS-1$

	private static final Activator plugin = new Activator();

	public static Activator getDefault() {
		return plugin;
	}
}
