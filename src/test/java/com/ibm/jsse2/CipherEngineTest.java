/*
 * Tests CipherEngine through encrypting and decrypting engines built in pairs with the same random
 * key and IV. Arrays and ByteBuffers are sealed and opened for RC4, AES-128 and 3DES under TLS
 * 1.0, 1.1 and 1.2. Expected ciphertext lengths are worked out from the 40-byte TEXT. Flipped
 * padding-length bits must be refused, and a record must have a length the cipher can hold.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherEngineTest {

	static final byte APP = 23;
	static final SecureRandom random = new SecureRandom();
	/**
	 * TEXT is 40 bytes, so one padding-length byte plus 7 padding bytes fill exactly three 16-byte
	 * AES blocks, or 48 bytes.
	 */
	static final byte[] TEXT = "forty bytes of application data, padded.".getBytes();

	static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.writeBytes(part);
		}
		return all.toByteArray();
	}

	// An encrypting and a decrypting engine with the same key and IV.
	static CipherEngine[] pair(ProtocolVersion v, CipherSuite.BulkCipher bulk, int keyLength) throws Exception {
		// The key algorithm is the transformation's first part: AES, DESede or RC4.
		SecretKeySpec key = new SecretKeySpec(randomBytes(keyLength), bulk.transformation.split("/")[0]);
		IvParameterSpec iv = bulk.ivSize == 0 ? null : new IvParameterSpec(randomBytes(bulk.ivSize));
		return new CipherEngine[] { CipherEngine.create(v, bulk, key, iv, null, true),
				CipherEngine.create(v, bulk, key, iv, null, false) };
	}

	static byte[] seal(CipherEngine engine, byte[] plain) {
		// The 64 spare bytes leave room for an explicit IV and padding. The result is cut to the
		// length that encrypt returns.
		byte[] buf = Arrays.copyOf(plain, plain.length + 64);
		return Arrays.copyOf(buf, engine.encrypt(buf, 0, plain.length, APP));
	}

	static byte[] open(CipherEngine engine, byte[] sealed) throws BadPaddingException {
		byte[] buf = sealed.clone();
		// The sealed array is copied, since decryption works in place.
		return Arrays.copyOf(buf, engine.decrypt(buf, 0, buf.length, 0, APP));
	}

	static byte[] roundTripBuffers(CipherEngine[] engines, ByteBuffer buf, byte[] text) throws BadPaddingException {
		buf.put(text).flip();
		engines[0].encryptBuffer(buf, APP);
		buf.flip();
		// decryptBuffer returns the plaintext length, and the plaintext is then read from index 0.
		int n = engines[1].decryptBuffer(buf, 0, APP);
		byte[] plain = new byte[n];
		buf.position(0);
		buf.get(plain);
		return plain;
	}

	@Test
	void sealsAndOpensRecords() throws Exception {
		CipherEngine[] aes = pair(ProtocolVersion.TLS_v1_2, CipherSuite.AES_128, 16);
		assertTrue(aes[0].isExplicitIvMode());
		assertFalse(aes[0].isNull());
		byte[] first = seal(aes[0]), second = seal(aes[0]);
		// The 16-byte explicit IV plus 48 padded bytes gives 64.
		assertEquals(16 + 48, first.length);
		// Sealing the same text twice gives different records, and each one opens on its own.
		assertFalse(Arrays.equals(first, second));
		assertArrayEquals(TEXT, open(aes[1], first));
		assertArrayEquals(TEXT, open(aes[1], second));
		aes[0].finish();

		// The NULL cipher gives the shared nullEngine, which returns data unchanged.
		assertSame(CipherEngine.nullEngine, CipherEngine.create(ProtocolVersion.TLS10, CipherSuite.NULL_CIPHER, null, null, null, true));
		assertTrue(CipherEngine.nullEngine.isNull());
		assertArrayEquals(TEXT, open(CipherEngine.nullEngine, seal(CipherEngine.nullEngine, TEXT)));
		// The made-up transformation is not offered by the JCE, so create fails with
		// NoSuchAlgorithmException.
		assertThrows(NoSuchAlgorithmException.class, () -> pair(ProtocolVersion.TLS_v1_2,
				new CipherSuite.BulkCipher("NONE", "None/CBC/NoPadding", 16, true), 16));
	}

	static byte[] seal(CipherEngine engine) {
		return seal(engine, TEXT);
	}

	@Test
	void roundTripsEachMode() throws Exception {
		CipherEngine[][] modes = { pair(ProtocolVersion.TLS10, CipherSuite.RC4_128, 16),
				pair(ProtocolVersion.TLS10, CipherSuite.AES_128, 16), pair(ProtocolVersion.TLS11, CipherSuite.TRIPLE_DES, 24) };
		// RC4 keeps 40 bytes, TLS 1.0 AES pads to 48, and TLS 1.1 3DES pads 41 to 48 in 8-byte
		// blocks and adds an 8-byte IV, giving 56.
		int[] sealedLengths = { TEXT.length, 48, 8 + 48 };
		for (int mode = 0; mode < modes.length; mode++) {
			// A second record checks that the two engines stay in step from one record to the
			// next.
			for (int record = 0; record < 2; record++) {
				byte[] sealed = seal(modes[mode][0]);
				assertEquals(sealedLengths[mode], sealed.length);
				assertArrayEquals(TEXT, open(modes[mode][1], sealed));
			}
		}
	}

	@Test
	void roundTripsBuffers() throws Exception {
		for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS_v1_2 }) {
			CipherEngine[] aes = pair(v, CipherSuite.AES_128, 16);
			assertArrayEquals(TEXT, roundTripBuffers(aes, ByteBuffer.allocate(128), TEXT));
			assertArrayEquals(TEXT, roundTripBuffers(aes, ByteBuffer.allocateDirect(128), TEXT));
		}
		// These 15 bytes plus the padding-length byte fill exactly one 16-byte block.
		byte[] shortText = "buffer text one".getBytes();
		assertArrayEquals(shortText, roundTripBuffers(pair(ProtocolVersion.TLS_v1_2, CipherSuite.AES_128, 16), ByteBuffer.allocateDirect(128), shortText));
		assertArrayEquals(TEXT, roundTripBuffers(pair(ProtocolVersion.TLS10, CipherSuite.RC4_128, 16), ByteBuffer.allocate(128), TEXT));
	}

	@Test
	void refusesBadPadding() throws Exception {
		for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS_v1_2 }) {
			for (int flip : new int[] { 0x80, 0x01 }) {
				CipherEngine[] aes = pair(v, CipherSuite.AES_128, 16);
				byte[] sealed = seal(aes[0]);
				// In CBC, flipping a byte of the second-to-last ciphertext block flips the same
				// bit of the last plaintext byte. Flipping 0x80 turns a padding length of 7 into
				// 135, which is past the record. Flipping 0x01 turns it into 6, which no longer
				// matches the padding bytes of 7.
				sealed[sealed.length - 17] ^= flip; // the last plaintext byte, the padding length
				assertThrows(BadPaddingException.class, () -> open(aes[1], sealed));
				ByteBuffer buf = ByteBuffer.wrap(seal(aes[0]));
				buf.put(buf.limit() - 17, (byte) (buf.get(buf.limit() - 17) ^ flip));
				assertThrows(BadPaddingException.class, () -> aes[1].decryptBuffer(buf, 0, APP));
			}
		}
	}

	@Test
	void tellsFullRecords() throws Exception {
		CipherEngine explicit = pair(ProtocolVersion.TLS_v1_2, CipherSuite.AES_128, 16)[1];
		// With a 32-byte MAC, TLS 1.2 AES needs 16 for the IV plus 48 (33 bytes padded to whole
		// blocks), so 64. A length of 48 is too short, and 65 is not whole blocks.
		assertFalse(explicit.hasFullRecord(32, 48));
		assertTrue(explicit.hasFullRecord(32, 64));
		assertFalse(explicit.hasFullRecord(32, 65));
		assertTrue(pair(ProtocolVersion.TLS10, CipherSuite.AES_128, 16)[1].hasFullRecord(32, 48));
		CipherEngine rc4 = pair(ProtocolVersion.TLS10, CipherSuite.RC4_128, 16)[1];
		// RC4 has no padding, so any length of at least 20 holds the 20-byte MAC.
		assertTrue(rc4.hasFullRecord(20, 20));
		assertFalse(rc4.hasFullRecord(20, 19));
	}
}
