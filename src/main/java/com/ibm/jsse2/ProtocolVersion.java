/*
 * Holds each known SSL/TLS version as one shared instance, so the known versions can be compared
 * with ==. Each version keeps its two wire bytes and v, the 16-bit value they form. valueOf maps
 * wire bytes to these instances, and forName maps their names.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: its major and minor bytes and one number
 * for comparisons.
 */
final class ProtocolVersion {

	/**
	 * v of -1 makes both major and minor 0xFF. NONE is left out of KNOWN, so neither lookup
	 * returns it.
	 */
	static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
	static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
	static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
	static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
	static final ProtocolVersion TLS_v1_2 = new ProtocolVersion(0x0303, "TLSv1.2");
	static final ProtocolVersion TLS13 = new ProtocolVersion(0x0304, "TLSv1.3");

	// the version of a new record, and the range that checkVersion accepts
	static final ProtocolVersion DEFAULT = TLS_v1_2;
	static final ProtocolVersion MIN = TLS10;
	static final ProtocolVersion MAX = TLS_v1_2;

	private static final ProtocolVersion[] KNOWN = { SSL20Hello, TLS10, TLS11, TLS_v1_2, TLS13 };

	final int v;
	final byte major;
	final byte minor;
	private final String name;

	private ProtocolVersion(int v, String name) {
		this.v = v;
		this.name = name;
		// For 0x0303, major is 3 and minor is 3.
		major = (byte) (v >>> 8);
		minor = (byte) v;
	}

	static ProtocolVersion valueOf(byte major, byte minor) {
		// Masking with 0xff stops a sign extension, so a byte such as 0x80 counts as 128 and not
		// as -128.
		int v = ((major & 0xff) << 8) | (minor & 0xff);
		for (ProtocolVersion known : KNOWN) {
			if (known.v == v) {
				return known;
			}
		}
		// An unlisted pair gets a new instance, such as Unknown-3.5 for (3, 5). Two such lookups
		// give distinct objects, so compare them by v.
		return new ProtocolVersion(v, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
	}

	static ProtocolVersion forName(String name) {
		for (ProtocolVersion known : KNOWN) {
			if (known.name.equals(name)) {
				return known;
			}
		}
		// Names must match exactly and are case-sensitive, and NONE is not accepted.
		throw new IllegalArgumentException("Unsupported protocol: " + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
