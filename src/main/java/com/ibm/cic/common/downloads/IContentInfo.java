package com.ibm.cic.common.downloads;

/**
 * What is known about a downloaded content.
 */
public interface IContentInfo {
	/**
	 * @return the size in bytes, or -1 when unknown
	 */
	long getSize();
}
