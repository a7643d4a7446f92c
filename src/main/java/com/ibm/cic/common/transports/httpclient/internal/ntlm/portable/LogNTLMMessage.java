package com.ibm.cic.common.transports.httpclient.internal.ntlm.portable;

import com.ibm.cic.common.logging.Logger;

import java.util.Iterator;

/**
 * Logs the content of NTLM messages at debug level, one line per item. The type given by the
 * caller (1 negotiate, 2 challenge, 3 authenticate) tags each line.
 */
public class LogNTLMMessage {

	/**
	 * Decodes the message and logs its type, flags, fields and target info. A message that cannot
	 * be decoded is logged in hex; this never throws.
	 */
	public static void logNTLMMessage(Logger log, byte[] msg, int type) {
		if (!log.isDebugLoggable()) {
			return;
		}
		try {
			DecodedNTLMMessage decoded = DecodedNTLMMessage.decodeNTLMMessage(msg);
			int flags = decoded.getFlags().intValue();
			log.debug("NTLM type {0} message: decoded type {1}, {2} bytes", Integer.valueOf(type), //$NON-NLS-1$
					Integer.valueOf(decoded.getMessageType()), Integer.valueOf(msg.length));
			logFlags(log, type, flags);
			String charset = (flags & 1) != 0 ? "UTF-16LE" : NTLMUtil.getOEMEncoding(); //$NON-NLS-1$
			for (Iterator it = decoded.getFields().iterator(); it.hasNext();) {
				MessageField field = (MessageField) it.next();
				String name = field.getName();
				if (field instanceof TargetInfo) {
					logTargetInfo(log, type, (TargetInfo) field);
				} else if (name.endsWith("Name") || name.equals("Workstation")) { //$NON-NLS-1$ //$NON-NLS-2$
					logStringData(log, type, name, field.getData(), new String(field.getData(), charset));
				} else {
					logData(log, type, name, field.getData());
				}
			}
			if (decoded.getVersionData() != null) {
				logData(log, type, "Version", decoded.getVersionData()); //$NON-NLS-1$
			}
		} catch (Exception e) {
			log.debug("NTLM type {0} message could not be decoded: {1} [{2}]", Integer.valueOf(type), e, //$NON-NLS-1$
					BitUtil.bytesToHexString(msg));
		}
	}

	public static void logFlags(Logger log, int type, int flags) {
		log.debug("NTLM type {0} flags: {1}", Integer.valueOf(type), NTLMUtil.getFlagsDebugString(flags)); //$NON-NLS-1$
	}

	public static void logStringData(Logger log, int type, String name, byte[] data, String value) {
		log.debug("NTLM type {0} {1}: {2} [{3}]", Integer.valueOf(type), name, value, BitUtil.bytesToHexString(data)); //$NON-NLS-1$
	}

	public static void logData(Logger log, int type, String name, byte[] data) {
		log.debug("NTLM type {0} {1}: {2} bytes [{3}]", Integer.valueOf(type), name, Integer.valueOf(data.length), //$NON-NLS-1$
				BitUtil.bytesToHexString(data));
	}

	/**
	 * Logs each AV pair of the target info; a null target info is logged as absent.
	 */
	public static void logTargetInfo(Logger log, int type, TargetInfo targetInfo) {
		if (targetInfo == null) {
			log.debug("NTLM type {0} TargetInfo: none", Integer.valueOf(type)); //$NON-NLS-1$
			return;
		}
		TargetInfo.AVPair[] pairs = targetInfo.getAVPairs();
		for (int i = 0; i < pairs.length; i++) {
			log.debug("NTLM type {0} TargetInfo {1}", Integer.valueOf(type), pairs[i]); //$NON-NLS-1$
		}
	}
}
