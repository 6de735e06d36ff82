package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug output, turned on by options in the system property javax.net.debug.
 */
public final class Debug {

	private static final String options = System.getProperty("javax.net.debug", "").toLowerCase(Locale.ENGLISH);

	private Debug() {
	}

	/**
	 * Returns a Debug where the option is turned on, else null.
	 */
	public static Debug getInstance(String option) {
		return isOn(option) ? new Debug() : null;
	}

	public static boolean isOn(String option) {
		return !options.isEmpty() && (options.equals("all") || options.contains(option.toLowerCase(Locale.ENGLISH)));
	}

	public void println(String message) {
		System.out.println(message);
	}
}
