package com.ibm.tsm.gui.connections;

/**
 * A server's level: version, release, modification and fix level.
 */
public class TsmServerVRMF {
	/** The first level whose certificates are approved by fingerprint alone. */
	public static final TsmServerVRMF CERTIFICATE_FINGERPRINT_VRMF = new TsmServerVRMF("7.1.8.000", ".");

	private final int[] parts = new int[4];

	/** Reads a level such as "8.1.17.000" whose parts stand apart by the separator. */
	public TsmServerVRMF(String vrmf, String separator) {
		String[] split = vrmf.trim().split(java.util.regex.Pattern.quote(separator));
		for (int i = 0; i < parts.length && i < split.length; i++) {
			parts[i] = Integer.parseInt(split[i].trim());
		}
	}

	/** Whether this level is above the other one, or equal to it when orEqual is set. */
	public boolean isLaterVRMF(TsmServerVRMF other, boolean orEqual) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != other.parts[i]) {
				return parts[i] > other.parts[i];
			}
		}
		return orEqual;
	}
}
