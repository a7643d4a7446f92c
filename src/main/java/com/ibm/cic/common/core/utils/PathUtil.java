package com.ibm.cic.common.core.utils;

/**
 * Helpers for path and URL names.
 */
public class PathUtil {

	/**
	 * The last segment of a path or URL (after the last '/' or '\\'), without any query.
	 */
	public static String getSimpleName(String path) {
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}

	/**
	 * True when name ends with '.' followed by ext.
	 */
	public static boolean hasExtension(String name, String ext, boolean ignoreCase) {
		int start = name.length() - ext.length() - 1;
		return start >= 0 && name.charAt(start) == '.' && name.regionMatches(ignoreCase, start + 1, ext, 0, ext.length());
	}
}
