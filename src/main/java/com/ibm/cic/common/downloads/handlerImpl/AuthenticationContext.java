package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.downloads.ProxyInfo;
import com.ibm.cic.common.downloads.RequestStatus;
import com.ibm.cic.common.logging.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * The authentication and proxy setup of one request. It is told how the request ended
 * (onState), says whether asking for credentials was canceled on this thread, and is released
 * when the request is done.
 */
public abstract class AuthenticationContext {
	private static final Trace trace= new Trace("downloads/auth"); //$NON-NLS-1$

	private boolean released;
	private RequestStatus lastState;
	private Throwable lastThrowable;

	public AuthenticationContext() {
	}

	public void release() {
		released= true;
		trace.println("released {0}", this); //$NON-NLS-1$
	}

	public void onState(RequestStatus state, Throwable t) {
		lastState= state;
		lastThrowable= t;
		trace.println("state of {0}: {1}", this, t != null ? state + " " + t : state); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Whether asking for credentials was canceled on this thread; reset clears that record.
	 */
	public abstract boolean checkThreadCanceled(boolean reset);

	/** How many times credentials were asked for. */
	public abstract int getAskedCount();

	@Override
	public String toString() {
		return getClass().getSimpleName() + (released ? "(released, " : "(") + lastState + ", " + lastThrowable + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Several contexts acting as one.
	 */
	public static class CompositeAuthContext extends AuthenticationContext {
		private final List<AuthenticationContext> contexts= new ArrayList<AuthenticationContext>();

		public void add(AuthenticationContext context) {
			contexts.add(context);
		}

		@Override
		public void release() {
			super.release();
			for (AuthenticationContext context : contexts) {
				context.release();
			}
		}

		@Override
		public void onState(RequestStatus state, Throwable t) {
			super.onState(state, t);
			for (AuthenticationContext context : contexts) {
				context.onState(state, t);
			}
		}

		/** Asks every context, so that each one resets when asked to. */
		@Override
		public boolean checkThreadCanceled(boolean reset) {
			boolean canceled= false;
			for (AuthenticationContext context : contexts) {
				canceled|= context.checkThreadCanceled(reset);
			}
			return canceled;
		}

		@Override
		public int getAskedCount() {
			int count= 0;
			for (AuthenticationContext context : contexts) {
				count+= context.getAskedCount();
			}
			return count;
		}
	}

	/**
	 * Routes new sockets through a SOCKS proxy by setting the JVM's SOCKS properties. Release
	 * leaves them: the next request's setup replaces or clears them.
	 */
	public static class SocksAuthenticationContext extends AuthenticationContext {
		public SocksAuthenticationContext init(ProxyInfo proxyInfo) {
			System.setProperty("socksProxyHost", proxyInfo.getHost()); //$NON-NLS-1$
			System.setProperty("socksProxyPort", Integer.toString(proxyInfo.getPort())); //$NON-NLS-1$
			trace.println("set SOCKS proxy {0}", proxyInfo); //$NON-NLS-1$
			return this;
		}

		@Override
		public boolean checkThreadCanceled(boolean reset) {
			return false;
		}

		@Override
		public int getAskedCount() {
			return 0;
		}
	}

	/**
	 * Clears the JVM's SOCKS properties, so new sockets connect directly.
	 */
	public static class NoSocksProxy extends AuthenticationContext {
		public static final NoSocksProxy INSTANCE= new NoSocksProxy();

		public void init() {
			System.clearProperty("socksProxyHost"); //$NON-NLS-1$
			System.clearProperty("socksProxyPort"); //$NON-NLS-1$
		}

		@Override
		public boolean checkThreadCanceled(boolean reset) {
			return false;
		}

		@Override
		public int getAskedCount() {
			return 0;
		}
	}
}
