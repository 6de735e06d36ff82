package com.ibm.jsse2;

/**
 * A record sequence number: an 8-byte big-endian counter.
 */
final class SequenceNumber {

	private long value;

	byte[] getBytes() {
		byte[] bytes = new byte[8];
		for (int i = 7, shift = 0; i >= 0; i--, shift += 8) {
			bytes[i] = (byte) (value >>> shift);
		}
		return bytes;
	}

	void increment() {
		value++;
	}
}
