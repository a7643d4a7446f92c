package com.ibm.cic.common.downloads;

/**
 * Tells whether the work it watches was canceled.
 */
public interface IHasIsCanceled {
	boolean isCanceled();
}
