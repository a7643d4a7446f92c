/*
 * Lazily loads and caches the first NTLM auth generator factory contributed to the
 * ntlmAuthGenerator extension point. getFactory reads the registry on first use or when forced,
 * and each read registers this object as a registry listener for the plug-in namespace.
 * registryChanged drops the cache and unregisters the listener, so the next getFactory reads
 * again.
 */
package com.ibm.cic.common.transports.httpclient.internal.ntlm;

import com.ibm.cic.common.transports.httpclient.ntlm.INTLMAuthGeneratorFactory;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;

public class NtlmAuthGeneratorExtension implements IRegistryChangeListener{
	
	private static final String EXT_PT_ID = "ntlmAuthGenerator"; //$NON-NLS-1$
	private static final String ELEMENT_AUTH_GENERATOR = "ntlmAuthGeneratorFactory"; //$NON-NLS-1$
	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$ 

	/**
	 * Single shared instance; getFactory and registryChanged synchronize on it.
	 */
	public static final NtlmAuthGeneratorExtension INSTANCE = new NtlmAuthGeneratorExtension();
	
	/**
	 * Matching configuration elements; null means nothing has been read, which is what getFactory
	 * tests, since factory can stay null after a read.
	 */
	private ArrayList extensions;
	private INTLMAuthGeneratorFactory factory;
	

	
	private void readExtensions() throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		registry.addRegistryChangeListener(this, "com.ibm.cic.common.transports.httpclient"); //$NON-NLS-1$
		INTLMAuthGeneratorFactory ntlmFactory = null;
		IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.ibm.cic.common.transports.httpclient", EXT_PT_ID); //$NON-NLS-1$
		extensions = new ArrayList(elements.length);

		for (int j = 0; j < elements.length; j++) {
			IConfigurationElement ceHandler = elements[j];

			// Elements with other names are ignored; the name comparison ignores case.
			if (ELEMENT_AUTH_GENERATOR.equalsIgnoreCase(ceHandler.getName())) {
				extensions.add(ceHandler);
				
				// Each matching contribution is instantiated in registry order and only the first
				// implementing the factory interface is kept; a CoreException from any of them
				// ends the read and reaches the caller.
				Object obj = ceHandler.createExecutableExtension(ATTRIBUTE_CLASS);
				if (ntlmFactory == null && obj instanceof INTLMAuthGeneratorFactory) {
					ntlmFactory = (INTLMAuthGeneratorFactory)obj;
				}
			}	
		}
		this.factory = ntlmFactory;
	}
	
	/**
	 * 
	 * @param forceReread	set to true to read the extensions again
	 */
	public synchronized INTLMAuthGeneratorFactory getFactory(boolean forceReread) throws CoreException {
		if (extensions == null || forceReread) {
			readExtensions();
		}
		return factory;
	}

	/**
	 * Runs on any registry change in the namespace; the cache is cleared here and reloaded only on
	 * the next getFactory call.
	 */
	public synchronized void registryChanged(IRegistryChangeEvent event) {
		// Clear cached extensions on registry change - new ones will be loaded on next call.
		CustomNTLM.log.debug("Clearing extensions cache for extension point {0}", EXT_PT_ID); //$NON-NLS-1$
		extensions = null;
		factory = null;
		
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		registry.removeRegistryChangeListener(this);
	}
}
