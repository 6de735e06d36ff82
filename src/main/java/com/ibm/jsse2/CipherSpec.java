package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of TLS records: an HMAC over the sequence number, content type,
 * protocol version, length and fragment of each record.
 */
final class CipherSpec {

	private final ProtocolVersion protocol;
	private final Mac mac;
	private final SequenceNumber sequence = new SequenceNumber();
	// the block length of the hash and the least padding it adds
	private final int blockLength;
	private final int minPaddingLength;

	CipherSpec(ProtocolVersion protocol, String macAlgorithm, SecretKey key)
			throws NoSuchAlgorithmException, InvalidKeyException {
		this.protocol = protocol;
		mac = Mac.getInstance(macAlgorithm);
		mac.init(key);
		boolean sha384 = macAlgorithm.equalsIgnoreCase("HmacSHA384");
		blockLength = sha384 ? 128 : 64;
		minPaddingLength = sha384 ? 17 : 9;
	}

	int macLength() {
		return mac.getMacLength();
	}

	int blockLength() {
		return blockLength;
	}

	int minPaddingLength() {
		return minPaddingLength;
	}

	/**
	 * Computes the MAC of a record's fragment. A dummy computation, made only
	 * to even out timing, leaves the sequence number as it is.
	 */
	byte[] compute(byte type, byte[] buf, int offset, int length, boolean dummy) {
		byte[] header = Arrays.copyOf(sequence.getBytes(), 13);
		header[8] = type;
		header[9] = protocol.major;
		header[10] = protocol.minor;
		header[11] = (byte) (length >> 8);
		header[12] = (byte) length;
		mac.update(header);
		mac.update(buf, offset, length);
		if (!dummy) {
			sequence.increment();
		}
		return mac.doFinal();
	}
}
