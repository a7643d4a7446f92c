package com.ibm.cic.common.downloads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets the host program drop the idle connections of every registered transport, for example after
 * a change of security settings.
 */
public class NonsecureConnectionManager {
	public static final NonsecureConnectionManager INSTANCE= new NonsecureConnectionManager();

	public interface IDropConnectionsListener {
		void dropConnections();
	}

	private final List<IDropConnectionsListener> listeners= new CopyOnWriteArrayList<IDropConnectionsListener>();

	private NonsecureConnectionManager() {
	}

	public void addListener(IDropConnectionsListener listener) {
		listeners.add(listener);
	}

	/** Tells every listener to drop its connections. */
	public void dropConnections() {
		for (IDropConnectionsListener listener : listeners) {
			listener.dropConnections();
		}
	}
}
