package com.ibm.cic.common.core.preferences;

import java.util.Locale;

/**
 * Settings of the running machine.
 */
public class CicCommonSettings {

	/**
	 * The Eclipse-style name of this machine's OS: linux, win32, macosx, solaris, aix, hpux, or else
	 * os.name in lower case.
	 */
	public static String getOs() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
		if (os.startsWith("linux")) { //$NON-NLS-1$
			return "linux"; //$NON-NLS-1$
		} else if (os.startsWith("windows")) { //$NON-NLS-1$
			return "win32"; //$NON-NLS-1$
		} else if (os.startsWith("mac")) { //$NON-NLS-1$
			return "macosx"; //$NON-NLS-1$
		} else if (os.startsWith("sunos") || os.startsWith("solaris")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "solaris"; //$NON-NLS-1$
		} else if (os.startsWith("aix")) { //$NON-NLS-1$
			return "aix"; //$NON-NLS-1$
		} else if (os.startsWith("hp-ux")) { //$NON-NLS-1$
			return "hpux"; //$NON-NLS-1$
		}
		return os;
	}
}
