/*
 * Bridges Apache Commons Logging to the internal Logger. setup names this adapter as the
 * commons-logging Log class through a system property, so the Log instances the library creates
 * from then on by name are adapters. Each adapter wraps two internal debug-style loggers, one for
 * the name and one for the name plus ".trace". Each constructor reports both loggers to the
 * registered create listeners before logging its own creation. Calls and level checks go to the
 * main logger, except trace calls and isTraceEnabled, which use the trace logger, and fatal, which
 * is handled as error.
 */
package com.ibm.cic.common.transports.httpclient;

import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;

/**
 * This delegates to our internal logging.  It will not alter the log level.
 */
public class JCLToCommonsLogAdapter implements Log {

    /**
     * Logger for the adapter's own messages, separate from the per-name loggers each instance
     * wraps.
     */
    final static Logger myLog = Logger.getLogger(JCLToCommonsLogAdapter.class, Activator.getDefault());
	private Logger log;
	private Logger logTrace;
    private static final String ORG_APACHE_COMMONS_LOGGING_LOG_CLASS = "org.apache.commons.logging.Log"; //$NON-NLS-1$
    /**
     * Holds the property value that setup saw before overwriting it; null when the property was
     * unset.
     */
    static String previousLogClassName = null;
    
    
    /**
     * Callback for every adapter built, given the logger name and both wrapped loggers.
     */
    interface ICreateListener {
        public void created(String name, Logger logger, Logger loggerTrace);
    }
    
    
    /**
     * Raw list shared by all adapters; add, remove and the notify loop all synchronize on the
     * class, so iteration never overlaps a change.
     */
    private static ArrayList listeners = new ArrayList();
    public static synchronized void addCreateListener(ICreateListener listener) {
        listeners.add(listener);
    }
    public static synchronized void removeCreateListener(ICreateListener listener) {
        listeners.remove(listener);
    }
    

    /**
     * Overwrites any earlier value of the property, saving it in previousLogClassName first; only
     * Log instances created after this call can see the new value.
     */
    public static void setup() {
        previousLogClassName = System.getProperty(ORG_APACHE_COMMONS_LOGGING_LOG_CLASS);
        String logClassname = JCLToCommonsLogAdapter.class.getName();
        System.setProperty(ORG_APACHE_COMMONS_LOGGING_LOG_CLASS, logClassname);
    }
    
    public JCLToCommonsLogAdapter(String name) {
		
		log = Logger.getLoggerUsingDebug(name, Activator.getDefault());
		// Treats any stack frame whose class is this adapter as part of the logger; the same
		// filter object is set on both wrapped loggers.
		Logger.LogStackFilter stackFilter = new Logger.LogStackFilter() {
			public boolean isLogger(StackTraceElement ste) {
				if(ste.getClassName().equals(JCLToCommonsLogAdapter.class.getName())) {
					return true;
				}
				return false;
			}
		}; 
		log.setStackFilter(stackFilter);
		
		// Trace output goes to a sibling logger, so its level can be set apart from debug on the
		// main logger.
		String nameTrace = name + ".trace"; //$NON-NLS-1$
		logTrace = Logger.getLoggerUsingDebug(nameTrace, Activator.getDefault());
		logTrace.setStackFilter(stackFilter);
		
		// Listeners run here, under the class lock, before the creation message is logged.
		created(name, log, logTrace);
	
  
		myLog.debug("Adapting {0}" , log); //$NON-NLS-1$
	}
	
	private static synchronized void created(String name, Logger log, Logger logTrace) {
       Iterator iter = listeners.iterator();
       while(iter.hasNext())  {
           ICreateListener listener = (ICreateListener) iter.next();
           listener.created(name, log, logTrace);
       }
	}
	

	/**
	 * A string that starts with an Authorization or Proxy-Authorization header line is replaced by
	 * a fixed line with the value masked, so credentials don't reach the log; every other message,
	 * including non-strings, passes through unchanged.
	 */
	public void debug(Object message) {
		if (message instanceof String) {
        	String response = (String) message;
        	if (response.startsWith(">> \"Authorization:")) { //$NON-NLS-1$
        		log.debug(">> \"Authorization: ****** \""); //$NON-NLS-1$
        		return;
        	} else if (response.startsWith(">> \"Proxy-Authorization:")) { //$NON-NLS-1$
        		log.debug(">> \"Proxy-Authorization: ****** \""); //$NON-NLS-1$
         		return;
        	}
        }
		log.debug(message);
	}

	/**
	 * The Throwable variants turn the message into text with String.valueOf, so a null message is
	 * logged as "null".
	 */
	public void debug(Object message, Throwable throwable) {
		log.debug(String.valueOf(message), throwable);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void error(Object message, Throwable throwable) {
		log.error(String.valueOf(message), throwable);
	}

	/**
	 * Fatal has no level of its own; it reuses error, and isFatalEnabled reuses isErrorEnabled.
	 */
	public void fatal(Object message) {
		error(message);
	}

	public void fatal(Object message, Throwable throwable) {
		error(message, throwable);		
	}

	public void info(Object message) {
	    log.info(message);		
	}

	public void info(Object message, Throwable throwable) {
		log.info(String.valueOf(message), throwable);
	}

	public boolean isDebugEnabled() {
		return log.isDebugLoggable();
	}

	public boolean isErrorEnabled() {
		return log.isErrorLoggable();
	}

	public boolean isFatalEnabled() {
		return isErrorEnabled();
	}

	public boolean isInfoEnabled() {
		return log.isInfoLoggable();
	}

	/**
	 * Trace is enabled when the trace logger allows debug, independent of the main logger's level.
	 */
	public boolean isTraceEnabled() {
		return logTrace.isDebugLoggable();
	}

	public boolean isWarnEnabled() {
		return log.isWarningLoggable();
	}

	public void trace(Object message) {
		logTrace.debug(message);
	}

	public void trace(Object message, Throwable throwable) {
		logTrace.debug(String.valueOf(message), throwable);
	}

	public void warn(Object message) {
		log.warning(message);
	}

	public void warn(Object message, Throwable throwable) {
		log.warning(String.valueOf(message), throwable);
	}

}
