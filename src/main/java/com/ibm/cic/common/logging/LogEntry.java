package com.ibm.cic.common.logging;

/**
 * An entry logged by {@link Logger#error(org.eclipse.core.runtime.IStatus)}, numbered in the order of
 * logging within the process.
 */
public class LogEntry {
	private final int num;

	LogEntry(int num) {
		this.num = num;
	}

	public int getNum() {
		return num;
	}
}
