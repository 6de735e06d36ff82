package com.ibm.jsse2;

/**
 * The compliance levels in force, read from system properties at each call.
 */
final class CompliancePolicy {

	private CompliancePolicy() {
	}

	/**
	 * Returns 0 when off, 1 for SP 800-131 strict, 2 for SP 800-131 transition
	 * (com.ibm.jsse2.sp800-131).
	 */
	static int getLevel() {
		String level = System.getProperty("com.ibm.jsse2.sp800-131");
		return "strict".equals(level) ? 1 : "transition".equals(level) ? 2 : 0;
	}

	/**
	 * Returns 0 when off, 1 for Suite B 128-bit, 2 for 192-bit
	 * (com.ibm.jsse2.suiteb).
	 */
	static int getSuiteBLevel() {
		String level = System.getProperty("com.ibm.jsse2.suiteb");
		return "128".equals(level) ? 1 : "192".equals(level) ? 2 : 0;
	}
}
