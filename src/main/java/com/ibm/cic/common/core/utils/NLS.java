package com.ibm.cic.common.core.utils;

/**
 * Message binding ({0} style), as in org.eclipse.osgi.util.NLS.
 */
public class NLS extends org.eclipse.osgi.util.NLS {
}
