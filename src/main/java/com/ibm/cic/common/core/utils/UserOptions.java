package com.ibm.cic.common.core.utils;

/**
 * User options, kept as system properties.
 */
public class UserOptions {

	/**
	 * One option, named by its system property.
	 */
	public static final class Option {
		private final String name;

		private Option(String name) {
			this.name = name;
		}

		/** True when the property is "true". */
		public boolean isSet() {
			return Boolean.parseBoolean(getValue());
		}

		public void set(int value) {
			System.setProperty(name, Integer.toString(value));
		}

		/** The property value, or null when unset. */
		public String getValue() {
			return System.getProperty(name);
		}
	}

	public static final Option CIC_HTTP_DISABLE_PREEMPTIVATE_AUTHENTICATION = new Option("cic.http.disablePreemptiveAuthentication"); //$NON-NLS-1$
	public static final Option CIC_REPO_ADD_THREADS = new Option("cic.repo.addThreads"); //$NON-NLS-1$
	public static final Option CIC_ENABLE_GZIP_HTTP_REQUEST_HEADER = new Option("cic.http.enableGzip"); //$NON-NLS-1$
	public static final Option CIC_ENABLE_GZIP_HTTP_REQUEST_HEADER_FOR_XML = new Option("cic.http.enableGzipForXml"); //$NON-NLS-1$

	/**
	 * The number of threads to add, from {@link #CIC_REPO_ADD_THREADS}; 0 when unset or not a number.
	 */
	public static int getAddThreads() {
		String value = CIC_REPO_ADD_THREADS.getValue();
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
