/*
 * Encrypts and decrypts TLS/SSL record payloads with a JCE Cipher, working in place on byte arrays
 * (encrypt, decrypt) or on ByteBuffers (encryptBuffer, decryptBuffer). create returns a shared
 * no-op engine for the null suite; otherwise it builds an engine whose cipher is initialized once.
 * Block and stream records then pass through cipher.update, with padding and, from TLS 1.1 on, a
 * per-record explicit IV block. GCM records are detected by algorithm name and re-initialized for
 * each record with a 12-byte nonce and 13 bytes of additional data taken from a per-engine
 * sequence counter. The counter advances only after a record succeeds, so calls must follow record
 * order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class CipherEngine {

	/**
	 * Built by the private no-argument constructor, so its cipher is null and every
	 * encrypt/decrypt path hands the length back unchanged without touching the data.
	 */
	static final CipherEngine nullEngine;

	private final ProtocolVersion protocol;
	private final Cipher cipher;
	private final SecretKey key;
	/**
	 * Set to 0 when the cipher reports a block size of 1 (a stream cipher). A value of 0 turns off
	 * padding and the explicit IV block in every path.
	 */
	private int blockSize;
	/**
	 * Copied from suite.isCBCMode; hasFullRecord reads it to decide whether the record length must
	 * be block-aligned.
	 */
	private final boolean explicitIvMode;
	private SecureRandom random;
	/**
	 * Holds the IV passed to create, or a zero IV for TLS 1.1+ decryption. The GCM paths cast it
	 * to IvParameterSpec and use its bytes as the fixed front part of each nonce, so it must be
	 * non-null for GCM.
	 */
	private AlgorithmParameterSpec paramSpec;
	/**
	 * Created only for GCM on TLS 1.1 or later. It supplies the first 8 bytes of the additional
	 * data and is incremented once per successfully processed GCM record.
	 */
	private SequenceNumber counter;

	static private final String[] strings;

	static final int TAG_LENGTH = 16;
	private static final Debug debug;

	// zero IVs, cached by length
	private static Hashtable<Integer, IvParameterSpec> ivCache;

	/**
	 * A suite whose allowed flag is false is rejected before anything else. NULL_CIPHER always
	 * yields the same shared nullEngine instance rather than a new object.
	 */
	static CipherEngine create(ProtocolVersion protocol, CipherSuite.BulkCipher suite,
			SecretKey key, IvParameterSpec iv, SecureRandom r, boolean encrypt)
			throws NoSuchAlgorithmException {
		if (!suite.allowed)
			throw new NoSuchAlgorithmException(strings[32] + suite);
		if (suite == CipherSuite.NULL_CIPHER) {
			return nullEngine;
		} else {

			return new CipherEngine(protocol, suite, key, iv, r, encrypt);
		}
	}

	/**
	 * Leaves random, paramSpec and counter null and blockSize at 0. This is harmless only because
	 * every public path returns early when cipher is null.
	 */
	private CipherEngine() {
		protocol = ProtocolVersion.NONE;
		cipher = null;
		explicitIvMode = false;
		key = null;
	}

	private CipherEngine(ProtocolVersion protocol, CipherSuite.BulkCipher suite,
			SecretKey key, IvParameterSpec iv, SecureRandom r, boolean encrypt)
			throws NoSuchAlgorithmException {
		try {
			this.protocol = protocol;
			cipher = JsseJce.getCipher(suite.transformation);
			this.key = key;
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			explicitIvMode = suite.isCBCMode;
			// When the caller passes no SecureRandom, a fresh one is taken from JsseJce. It is
			// used for the explicit IVs and the GCM explicit nonces.
			if (r == null) {
				r = JsseJce.getSecureRandom();
			}
			random = r;
			// For TLS 1.1+ decryption without an IV, a zero IV of suite.ivSize is used. Under CBC
			// only the first decrypted block depends on the IV, and decrypt discards that block as
			// the record's explicit IV, so the chosen value never reaches the returned plaintext.
			if (iv == null && suite.ivSize != 0) {
				if (mode == Cipher.DECRYPT_MODE
						&& protocol.v >= ProtocolVersion.TLS11.v) {
					iv = zeroIv(suite.ivSize);
				}
			}
			paramSpec = iv;
			// Non-GCM ciphers are initialized once here and then fed every record through update.
			// For SSLv3 and TLS 1.0, CBC chaining therefore carries over from one record to the
			// next.
			if (!isGcmCipher(cipher)) {
				cipher.init(mode, key, iv, r);
				if (debug != null && Debug.isOn(strings[4])) {
					System.out.println(strings[16] + suite.transformation
							+ strings[15] + cipher.getProvider());
				}
			} else {
				// For GCM this initialization is only a placeholder. gcmEncrypt, gcmEncryptBuffer,
				// gcmDecrypt and gcmDecryptBuffer re-run init with a real nonce before each
				// record.
				byte[] initialIV = {};
				byte[] buf = { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 };
				GCMParameterSpec p = new GCMParameterSpec(TAG_LENGTH * 8, initialIV);
				cipher.init(mode, key, p);
				cipher.updateAAD(buf, 0, buf.length);
			}

			blockSize = cipher.getBlockSize();
			if (blockSize == 1) // stream cipher
				blockSize = 0;
			// The counter exists only in this case. A GCM engine on an older protocol would have
			// no counter for buildAad to read.
			if (protocol.v >= ProtocolVersion.TLS11.v
					&& isGcmCipher(cipher)) {
				counter = new SequenceNumber();
			}
		} catch (NoSuchAlgorithmException nsae) {
			throw nsae;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(strings[17] + suite,
					e);
		} catch (ExceptionInInitializerError eie) { // if JCA fails
			throw new NoSuchAlgorithmException(strings[17] + suite,
					eie);
		}
	}

	/**
	 * The cache is created lazily and keyed by IV length. Repeated sizes get back the same
	 * IvParameterSpec instance, whose backing array is all zero.
	 */
	private static IvParameterSpec zeroIv(int size) {
		if (ivCache == null) {
			ivCache = new Hashtable<Integer, IvParameterSpec>(5);
		}
		IvParameterSpec iv = ivCache.get(size);
		if (iv == null) {
			iv = new IvParameterSpec(new byte[size]);
			ivCache.put(size, iv);
		}
		return iv;
	}

	/**
	 * Works in place and returns the new record length. The caller must leave room in buf after
	 * offset+len for the IV block (TLS 1.1+) and up to one block of padding, or addPadding throws
	 * IllegalArgumentException.
	 */
	int encrypt(byte[] buf, int offset, int len, byte type) {
		if (cipher == null) {
			return len;
		}
		if (isGcmCipher(cipher)) {
			return gcmEncrypt(buf, offset, len, type);
		}
		try {
			if (blockSize != 0) {
				// The payload is shifted right by one block and a random IV block is written in
				// front. Example with blockSize 16 and len 20: the length becomes 36, and
				// addPadding then takes it to 48.
				if (protocol.v >= ProtocolVersion.TLS11.v) {
					byte[] iv = new byte[blockSize];
					random.nextBytes(iv);
					System.arraycopy(buf, offset, buf, offset + iv.length, len);
					System.arraycopy(iv, 0, buf, offset, iv.length);
					len = len + iv.length;
				}
				len = addPadding(buf, offset, len, blockSize);
			}

			if (debug != null && Debug.isOn(strings[14])) {
				HexDumpEncoder encoder = new HexDumpEncoder();
				System.out.println(strings[13] + len);
				dumpHexRange(encoder, buf, offset, len);
			}
			// Input is block-aligned after padding, so the provider should return exactly len
			// bytes. Any other count is treated as a provider error rather than buffered data.
			int newLen = cipher.update(buf, offset, len, buf, offset);
			if (newLen != len)
				throw new RuntimeException(strings[11]
						+ cipher.getProvider().getName());
			return newLen;
		} catch (ShortBufferException sbe) {
			throw new ArrayIndexOutOfBoundsException(sbe.toString());
		}
	}

	/**
	 * Encrypts out's position..limit in place. On return, position sits at the end of the
	 * ciphertext and the ciphertext length is returned. The type argument is unboxed only on the
	 * GCM path.
	 */
	int encryptBuffer(ByteBuffer out, Byte type) {
		int len = out.remaining();

		if (cipher == null) {
			out.position(out.limit());
			return len;
		}

		if (isGcmCipher(cipher)) {
			return gcmEncryptBuffer(out, type.byteValue());
		}

		try {
			int pos = out.position();
			if (blockSize != 0) {
				if (protocol.v >= ProtocolVersion.TLS11.v) {
					byte[] iv = new byte[blockSize];
					random.nextBytes(iv);
					byte[] b = null;

					int lim = out.limit();
					// The array-backed branch shifts inside the backing array and needs capacity
					// for lim+iv.length, or out.limit throws. The other branch copies the
					// remaining bytes out and writes them back one block later.
					if (out.hasArray()) {
						int a_off = out.arrayOffset();
						b = out.array();
						/*
						 * shift the remaining data to the right by iv.length
						 * to make room for the iv
						 */
						System.arraycopy(b, pos + a_off, b, pos + a_off + iv.length, lim - pos);

						/*
						 * new end is position of the original end plus iv.length
						 */
						out.limit(lim + iv.length);
					} else { /* ByteBuffer doesn't expose the raw array*/
						b = new byte[lim - pos];
						out.get(b, 0, lim - pos);
						out.limit(lim + iv.length);
						out.position(pos + iv.length);
						out.put(b);
					}
					// After the IV is written, position is rewound so that addBufferPadding sees
					// IV plus payload as the remaining region.
					out.position(pos);
					out.put(iv);
					out.position(pos);
				}
				// addBufferPadding leaves position at the padded end, so the next line rewinds to
				// the record start before encryption.
				len = addBufferPadding(out, blockSize);
				out.position(pos);
			}

			if (debug != null && Debug.isOn(strings[14])) {
				HexDumpEncoder encoder = new HexDumpEncoder();
				System.out.println(strings[13] + len);
				dumpHexBuffer(encoder, out);
				out.position(pos);
			}
			// The duplicate is the input view of the same bytes. Input and output positions must
			// advance together, otherwise the in-place update read and wrote different regions.
			ByteBuffer dup = out.duplicate();
			int newLen = cipher.update(dup, out);
			if (out.position() != dup.position())
				throw new RuntimeException(strings[12]);

			if (newLen != len)
				throw new RuntimeException(strings[11]
						+ cipher.getProvider().getName());
			return newLen;
		} catch (ShortBufferException sbe) {
			RuntimeException re = new RuntimeException(sbe.toString());
			re.initCause(sbe);
			throw re;
		}
	}

	/**
	 * Reads position..limit as plaintext and rewrites the region as 8 explicit nonce bytes, then
	 * the ciphertext, then a 16-byte tag. Example: 100 plaintext bytes become 124, so the buffer's
	 * capacity must reach start+len+24.
	 */
	int gcmEncryptBuffer(ByteBuffer out, byte type) {
		/*
		 * output layout: nonce_explicit, then the encrypted data followed by
		 * the authentication tag.
		 */
		int start = out.position();
		int len = out.remaining();
		int end = out.limit();

		byte[] nonce_explicit = new byte[8];
		random.nextBytes(nonce_explicit); // appended to the fixed iv to form
									// the 12-byte nonce used for GCM encryption.
		byte[] aad = buildAad(counter.getBytes(), type, len);
		byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), nonce_explicit);

		byte[] src = new byte[end - start];
		byte[] dest;

		for (int i = 0; i < src.length; i++) {
			src[i] = out.get(start + i);
		}

		if (debug != null && Debug.isOn(strings[14])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[27]);
			dumpHex(encoder, nonce);
			System.out.println(strings[29]);
			dumpHex(encoder, aad);
			System.out.println(strings[26] + len);
			dumpHex(encoder, src);
		}

		dest = new byte[(end - start) + TAG_LENGTH];

		GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);

		try {
			// Re-initializing with the fresh nonce per record keeps each encryption under its own
			// nonce. If init or doFinal fails, a RuntimeException is thrown before the counter
			// moves.
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(src, 0, src.length, dest, 0);

			if (debug != null && Debug.isOn(strings[14])) {
				HexDumpEncoder encoder = new HexDumpEncoder();
				System.out.println(strings[31]);
				dumpHex(encoder, dest);
			}
		} catch (Exception e) {
			throw new RuntimeException(strings[30] + e.getMessage());
		}

		// create resulting byte[]
		byte[] result = new byte[dest.length + nonce_explicit.length];
		// nonce_explicit
		System.arraycopy(nonce_explicit, 0, result, 0, nonce_explicit.length);
		System.arraycopy(dest, 0, result, nonce_explicit.length, dest.length);

		// The increment happens only after a successful encryption, so the next record's
		// additional data carries the next sequence value.
		counter.increment(); // counter is incremented per record sent
		// adjust buffer to new size
		// nonce_explicit + ciphertext + tag
		end = start + result.length;
		out.limit(end);

		// write result to buffer
		out.position(start);
		out.put(result, 0, result.length);
		out.position(end);

		return result.length;
	}

	/**
	 * Decrypts in place and returns the plaintext length. bias is the number of bytes that must
	 * remain after padding removal; fewer makes removePadding throw BadPaddingException.
	 */
	int decrypt(byte[] buf, int offset, int len, int bias, byte type)
			throws BadPaddingException {
		if (cipher == null) {
			return len;
		}
		if (isGcmCipher(cipher)) {
			return gcmDecrypt(buf, offset, len, type);
		}
		try {
			int newLen = cipher.update(buf, offset, len, buf, offset);
			if (newLen != len)
				throw new RuntimeException(strings[11]
						+ cipher.getProvider().getName());
			len = newLen;

			if (debug != null && Debug.isOn(strings[14])) {
				HexDumpEncoder encoder = new HexDumpEncoder();
				dumpHexRange(encoder, buf, offset, len);
			}
			// Padding comes off before the IV block. Example: len 48, blockSize 16, last byte 11
			// gives 36; for TLS 1.1+ the first block is then dropped by shifting left, leaving 20.
			if (blockSize != 0) {
				len = removePadding(buf, offset, len, bias, blockSize, protocol);
				if (protocol.v >= ProtocolVersion.TLS11.v) {
					if (len < blockSize)
						throw new BadPaddingException(strings[24]);
					System.arraycopy(buf, offset + blockSize, buf, offset, len
							- blockSize);

					len = len - blockSize;
				}
			}
		} catch (ShortBufferException sbe) {
			throw new ArrayIndexOutOfBoundsException(sbe.toString());
		}
		return len;
	}

	/**
	 * On return from the block and stream paths, both position and limit sit at the end of the
	 * plaintext, which starts at the original position.
	 */
	int decryptBuffer(ByteBuffer in, int bias, byte type)
			throws BadPaddingException {
		int len = in.remaining();

		if (cipher == null) {
			in.position(in.limit());
			return len;
		}
		if (isGcmCipher(cipher)) {
			// The record needs at least 8 explicit nonce bytes plus a 16-byte tag (24 bytes).
			// Otherwise gcmDecryptBuffer would size its arrays negatively.
			if (len < 8 + TAG_LENGTH) {
				throw new BadPaddingException("record too short: " + len);
			}
			return gcmDecryptBuffer(in, type);
		}
		try {
			int pos = in.position();
			ByteBuffer dup = in.duplicate();
			// The update runs in place using a duplicate as the input view, as in encryptBuffer.
			int newLen = cipher.update(dup, in);
			if (newLen != len)
				throw new RuntimeException(strings[11]
						+ cipher.getProvider().getName());
			len = newLen;

			if (debug != null && Debug.isOn(strings[14])) {
				try {
					HexDumpEncoder encoder = new HexDumpEncoder();
					System.out.println(strings[33]
							+ len);
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					encoder.encodeBuffer(in.duplicate().position(pos), ostream);
					System.out.println(ostream.toString(strings[2]));
				} catch (IOException e) {
				}
			}

			// removeBufferPadding sets position and limit to the unpadded end. For TLS 1.1+ the
			// leading IV block is then removed by shifting the remaining bytes left by blockSize
			// and shrinking the limit.
			if (blockSize != 0) {
				in.position(pos);
				len = removeBufferPadding(in, bias, blockSize, protocol);
				if (protocol.v >= ProtocolVersion.TLS11.v) {
					if (len < blockSize)
						throw new BadPaddingException(strings[24]);

					byte[] b = null;
					int lim = in.limit();
					if (in.hasArray()) {
						int a_off = in.arrayOffset();
						b = in.array();
						System.arraycopy(b, pos + a_off + blockSize, b, pos
								+ a_off, lim - pos - blockSize);
						in.limit(lim - blockSize);
					} else { // ByteBuffer doesn't expose the raw array
						b = new byte[lim - pos - blockSize];
						in.position(pos + blockSize);
						in.get(b);
						in.position(pos);
						in.put(b);
						in.limit(lim - blockSize);
					}
					in.position(in.limit());
					len -= blockSize;
				}
			}
		} catch (ShortBufferException sbe) {
			RuntimeException re = new RuntimeException(sbe.toString());
			re.initCause(sbe);
			throw re;
		}
		return len;
	}

	/**
	 * Pads to the smallest multiple of blockSize that is strictly greater than len, so at least
	 * one byte is always added. Every added byte holds plen-1. Example: len 36, blockSize 16 gives
	 * newlen 48 and 12 bytes of value 11.
	 */
	private static int addPadding(byte[] buf, int offset, int len, int blockSize) {
		int newlen = len + 1;
		int plen;

		if (newlen % blockSize != 0) {
			newlen = newlen + blockSize - 1;
			newlen = newlen - newlen % blockSize;
		}

		plen = (byte) (newlen - len);

		if (buf.length < offset + newlen) {
			throw new IllegalArgumentException(strings[6]);
		}

		int position = offset + len;

		for (int i = 0; i < plen; i++) {
			buf[position++] = (byte) (plen - 1);
		}

		return newlen;
	}

	/**
	 * Same padding on a ByteBuffer using absolute puts. The limit must be able to grow to
	 * position+newlen within capacity. Position and limit are left at the padded end.
	 */
	private static int addBufferPadding(ByteBuffer bb, int blockSize) {
		int len = bb.remaining();
		int pos = bb.position();
		int newlen = len + 1;

		if (newlen % blockSize != 0) {
			newlen = newlen + blockSize - 1;
			newlen = newlen - newlen % blockSize;
		}
		byte plen = (byte) (newlen - len); // <= blockSize

		bb.limit(newlen + pos);

		int position = pos + len;
		for (int i = 0; i < plen; i++) {
			bb.put(position++, (byte) (plen - 1));
		}
		bb.position(position);
		bb.limit(position);
		return newlen;
	}

	/**
	 * Scans buf[offset..offset+len) again and again until exactly 257 comparisons are made,
	 * whatever len is. Since a checked range is at most 256 bytes, each byte is examined at least
	 * once. Counts may therefore exceed len, and callers rely only on counter[0] being zero,
	 * meaning no byte differed.
	 */
	private static int[] countMatches(byte[] buf, int offset, int len, byte val) {
		if (len <= 0) {
			throw new RuntimeException(strings[5]);
		}

		/*
		 * Timing effect of branch prediction on the following for loop. To
		 * ameliorate this, the comparison always runs 257 times in total.
		 */
		int[] counter = { 0, 0 };

		int j = 0;
		while (j <= 256) {
			for (int k = 0; k < len && j <= 256; k++, j++) {
				if (buf[offset + k] != val) {
					counter[0]++;
				} else {
					/*
					 * timing similar to the counter[0]++, secondary precaution
					 */
					counter[1]++;
				}
			}
		}
		return counter;
	}

	/**
	 * Same cycling scan over the buffer's remaining bytes, rewinding with mark/reset. Callers pass
	 * a duplicate, so their own position and mark are left alone.
	 */
	private static int[] countBufferMatches(ByteBuffer bb, byte val) {
		if (!bb.hasRemaining()) {
			throw new RuntimeException(strings[0]);
		}

		/*
		 * Timing effect of branch prediction on the following for loop. To
		 * ameliorate this, the comparison always runs 257 times in total.
		 */
		int[] counter = { 0, 0 };

		bb.mark();
		int j = 0;
		while (j <= 256) {
			for (; bb.hasRemaining() && j <= 256; j++) {
				if (bb.get() != val) {
					counter[0]++;
				} else {
					/*
					 * timing similar to the counter[0]++, secondary precaution
					 */
					counter[1]++;
				}
			}
			bb.reset();
		}
		return counter;
	}

	/**
	 * The last byte is the pad length. If too few bytes would remain, the whole record is still
	 * scanned before throwing, to keep the work similar to the valid case. TLS 1.0+ requires all
	 * padlen+1 trailing bytes to equal padlen. SSLv3 checks only that padlen does not exceed
	 * blockSize.
	 */
	private static int removePadding(byte[] buf, int offset, int len, int bias,
			int blockSize, ProtocolVersion protocol) throws BadPaddingException {
		int padlen = buf[offset + len - 1] & 0xFF;
		int newlen = len - (padlen & 0xFF) - 1;

		if (newlen - bias < 0) {
			// same comparisons as the valid case, to keep timing uniform
			countMatches(buf, offset, len, (byte) (padlen & 0xFF));
			throw new BadPaddingException(strings[9] + padlen);
		}

		int[] match = countMatches(buf, offset + newlen, 1 + (padlen & 0xFF), (byte) (padlen & 0xFF));

		if (protocol.v >= ProtocolVersion.TLS10.v) {
			if (match[0] != 0) {
				throw new BadPaddingException(strings[7]);
			}
		} else { // check padding length, if SSLv3
			if (padlen > blockSize) {
				throw new BadPaddingException(strings[8]);
			}
		}

		return newlen;
	}

	/**
	 * Same checks as removePadding, applied to the remaining bytes. On success, position and limit
	 * are both set to the end of the unpadded data.
	 */
	private static int removeBufferPadding(ByteBuffer bb, int bias,
			int blockSize, ProtocolVersion protocol) throws BadPaddingException {
		int len = bb.remaining();
		int offset = bb.position();
		int padlen = bb.get(offset + len - 1) & 0xFF;
		int newlen = len - (padlen & 0xFF) - 1;

		if (newlen - bias < 0) {
			// same comparisons as the valid case, to keep timing uniform
			countBufferMatches(bb.duplicate(), (byte) (padlen & 0xFF));
			throw new BadPaddingException(strings[9] + padlen);
		}

		int[] match = countBufferMatches(bb.duplicate().position(offset + newlen), (byte) (padlen & 0xFF));

		if (protocol.v >= ProtocolVersion.TLS10.v) {
			if (match[0] != 0) {
				throw new BadPaddingException(strings[7]);
			}
		} else { // check padding length, if SSLv3
			if (padlen > blockSize) {
				throw new BadPaddingException(strings[8]);
			}
		}

		bb.position(offset + newlen);
		bb.limit(offset + newlen);
		return newlen;
	}

	/**
	 * Any exception from the cipher is swallowed and reported to the caller as a null result.
	 */
	byte[] doFinal(byte[] buf) {
		try {
			return cipher.doFinal(buf);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The output of the final doFinal is discarded. A P11Key is released through rm, and every
	 * exception here is ignored.
	 */
	void finish() {
		try {
			if (cipher != null) {
				cipher.doFinal();
			}
			if (key != null && key instanceof P11Key) {
				if (debug != null && Debug.isOn(strings[4])) {
					System.out.println(strings[3]);
				}
				((P11Key) key).rm();
			}
		} catch (Exception e) {
		}
	}

	boolean isExplicitIvMode() {
		return explicitIvMode;
	}

	boolean isNull() {
		return cipher == null;
	}

	/**
	 * Checks whether len bytes can hold a whole record. For CBC, len must be a multiple of
	 * blockSize and at least max(bias+1, blockSize), plus one IV block for TLS 1.1+. Example: bias
	 * 20, blockSize 16, TLS 1.2 needs 37, so 48 passes while 32 or 40 fail.
	 */
	boolean hasFullRecord(int bias, int len) {
		if (!explicitIvMode) {
			return len >= bias;
		}
		if ((len % blockSize) == 0) {
			int need = bias + 1;
			if (need < blockSize) {
				need = blockSize;
			}
			if (protocol.v >= ProtocolVersion.TLS11.v) {
				need += blockSize;
			}
			return len >= need;
		} else {
			return false;
		}
	}

	/**
	 * Overwrites buffer from offset with 8 nonce bytes, then ciphertext and tag, returning
	 * count+24. The buffer must have room for those 24 extra bytes.
	 */
	private int gcmEncrypt(byte[] buffer, int offset, int count, byte type) {
		// create data to be encrypted
		byte[] data = new byte[count];
		System.arraycopy(buffer, offset, data, 0, count);
		// create nonce_explicit
		byte[] nonce_explicit = new byte[8];
		random.nextBytes(nonce_explicit);

		byte[] aad = buildAad(counter.getBytes(), type, count);

		byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), nonce_explicit);

		if (debug != null && Debug.isOn(strings[14])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[27]);
			dumpHex(encoder, nonce);
			System.out.println(strings[29]);
			dumpHex(encoder, aad);
			System.out.println(strings[26] + count);
			dumpHex(encoder, data);
		}

		byte[] result = new byte[data.length + TAG_LENGTH];

		GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);

		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			if (debug != null && Debug.isOn(strings[4])) {
				System.out.println(strings[16]
						+ cipher.getAlgorithm() + strings[15]
						+ cipher.getProvider());
			}
			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(data, 0, count, result, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[30] + e.getMessage());
		}

		// create resulting byte[]
		byte[] temp = new byte[nonce_explicit.length + result.length];
		System.arraycopy(nonce_explicit, 0, temp, 0, nonce_explicit.length);
		System.arraycopy(result, 0, temp, nonce_explicit.length, result.length);
		System.arraycopy(temp, 0, buffer, offset, temp.length);

		if (debug != null && Debug.isOn(strings[14])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[25]
					+ result.length);
			dumpHex(encoder, result);
		}

		counter.increment(); // counter is incremented per record sent

		return temp.length;
	}

	/**
	 * Reads the explicit nonce from the first 8 bytes and decrypts the rest. The plaintext is
	 * written back at the original position; position and limit then both end at pos plus the
	 * plaintext length. A tag failure surfaces as BadPaddingException and leaves the counter
	 * unchanged.
	 */
	private int gcmDecryptBuffer(ByteBuffer in, byte type)
			throws BadPaddingException {
		int pos = in.position();
		int end = in.limit();

		byte[] nonce_explicit = new byte[8];
		for (int i = 0; i < 8; i++) {
			nonce_explicit[i] = in.get(pos + i);
		}

		byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), nonce_explicit);

		byte[] aad = buildAad(counter.getBytes(), type, end - pos - nonce_explicit.length - TAG_LENGTH);
		byte[] result = new byte[end - pos - nonce_explicit.length
				- TAG_LENGTH];
		byte[] encryptedData = new byte[end - pos - nonce_explicit.length];
		for (int i = 0; i < encryptedData.length; i++) {
			encryptedData[i] = in.get(pos + 8 + i);
		}

		try {
			GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
			cipher.init(Cipher.DECRYPT_MODE, key, spec);
			if (debug != null && Debug.isOn(strings[4])) {
				System.out.println(strings[16]
						+ cipher.getAlgorithm() + strings[15]
						+ cipher.getProvider());
			}
			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(encryptedData, 0, encryptedData.length, result, 0);
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(strings[18] + e.getMessage());
		}

		if (debug != null && Debug.isOn(strings[14])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[20]);
			dumpHex(encoder, nonce);
			System.out.println(strings[22]);
			dumpHex(encoder, aad);
			System.out.println(strings[23]
					+ result.length);
			dumpHex(encoder, result);
		}

		in.put(result, 0, result.length);
		in.limit(pos + result.length);
		counter.increment();
		return result.length;
	}

	/**
	 * Example: a 124-byte record yields 100 plaintext bytes, copied back to offset. The counter
	 * advances only after authentication succeeds.
	 */
	private int gcmDecrypt(byte[] buffer, int offset, int count, byte type)
			throws BadPaddingException {
		if (count < 8 + TAG_LENGTH) {
			throw new BadPaddingException("record too short: " + count);
		}
		byte[] inputRec = new byte[count];
		System.arraycopy(buffer, offset, inputRec, 0, count);

		byte[] nonce_explicit = new byte[8];
		System.arraycopy(inputRec, 0, nonce_explicit, 0,
				nonce_explicit.length);

		byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), nonce_explicit);

		byte[] encryptedRec = new byte[inputRec.length - nonce_explicit.length];
		System.arraycopy(inputRec, nonce_explicit.length, encryptedRec, 0, encryptedRec.length);

		byte[] aad = buildAad(counter.getBytes(), type, encryptedRec.length
				- TAG_LENGTH);
		byte[] result = new byte[encryptedRec.length - TAG_LENGTH];

		if (debug != null && Debug.isOn(strings[14])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[20]);
			dumpHex(encoder, nonce);
			System.out.println(strings[22]);
			dumpHex(encoder, aad);
			System.out.println(strings[19] + encryptedRec.length);
			dumpHex(encoder, encryptedRec);
		}
		try {
			GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
			cipher.init(Cipher.DECRYPT_MODE, key, spec);
			if (debug != null && Debug.isOn(strings[4])) {
				System.out.println(strings[16]
						+ cipher.getAlgorithm() + strings[15]
						+ cipher.getProvider());
			}

			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(encryptedRec, 0, encryptedRec.length, result, 0);
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(strings[18] + e.getMessage());
		}

		if (debug != null && Debug.isOn(strings[14])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[23]
					+ result.length);
			dumpHex(encoder, result);
		}

		int newCount = count - 8 - TAG_LENGTH;
		System.arraycopy(result, 0, buffer, offset, result.length);
		counter.increment(); // counter is incremented per record received

		return newCount;
	}

	/**
	 * The cipher's algorithm name is compared, ignoring case, with one entry of the strings table.
	 */
	private boolean isGcmCipher(Cipher c) {
		String algorithm = c.getAlgorithm();
		if (algorithm.equalsIgnoreCase(strings[10])) {
			return true;
		}
		return false;
	}

	/**
	 * Layout: 8 sequence bytes, content type, protocol major and minor, then the length as two
	 * big-endian bytes. Example: len 300 gives 0x01, 0x2C; only the low 16 bits are kept.
	 */
	private byte[] buildAad(byte[] sequenceNumber, byte type, int len) {
		byte[] aad = new byte[13];
		System.arraycopy(sequenceNumber, 0, aad, 0, sequenceNumber.length);
		aad[8] = type;
		aad[9] = protocol.major;
		aad[10] = protocol.minor;
		aad[aad.length - 2] = (byte) (len >> 8);
		aad[aad.length - 1] = (byte) (len);
		return aad;
	}

	/**
	 * Puts the fixed IV first and the 8 explicit bytes after it. The fixed IV may be at most 4
	 * bytes or the copy throws; if it is shorter, the trailing bytes stay zero.
	 */
	private byte[] buildNonce(byte[] fixedIv, byte[] explicitNonce) {
		byte[] result = new byte[12];
		int fixedLength = fixedIv.length;
		System.arraycopy(fixedIv, 0, result, 0, fixedLength);
		System.arraycopy(explicitNonce, 0, result, fixedLength, 8);
		return result;
	}

	/**
	 * A null array prints a placeholder line. IOException from the encoder is ignored because the
	 * output is only diagnostic.
	 */
	private static void dumpHex(HexDumpEncoder encoder, byte[] data) {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		if (data == null) {
			System.out.println(strings[1]);
		} else {
			try {
				encoder.encodeBuffer(data, ostream);
				System.out.println(ostream.toString(strings[2]));
				ostream.reset();
			} catch (IOException e) {
			}
		}
	}

	private static void dumpHexRange(HexDumpEncoder encoder, byte[] buf, int offset,
			int len) {
		byte[] t = new byte[len];
		System.arraycopy(buf, offset, t, 0, len);
		dumpHex(encoder, t);
	}

	/**
	 * The encoder may move the buffer's position, so callers restore it afterwards, as
	 * encryptBuffer does.
	 */
	private static void dumpHexBuffer(HexDumpEncoder encoder, ByteBuffer bb) {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		if (bb.limit() == 0) {
			System.out.println(strings[1]);
		} else {
			try {
				encoder.encodeBuffer(bb, ostream);
				System.out.println(ostream.toString(strings[2]));
				ostream.reset();
			} catch (IOException e) {
			}
		}
	}

	// single-character strings carry an extra XOR layer
	private static char[] toKeyedChars(String s) {
		// A one-character string has its single char XORed with a constant; any other length is
		// returned as is. The loop body runs only once.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x79;
		return chars;
	}

	// XORs each character with a repeating five-value key
	private static String decode(char[] chars) {
		// Each char is XORed with one of five constants chosen by its index modulo 5, and the
		// result is interned.
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 126;
				break;
			default:
				key = 121;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	// String array
	static {
		// Every entry passes through toKeyedChars and then decode. Code across the class reads
		// strings by fixed index, so entries must keep their order.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "" };
		String[] tempStrings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			tempStrings[i] = decode(toKeyedChars(encoded[i]));
		}
		strings = tempStrings;
		nullEngine = new CipherEngine();
		// All dump output is guarded by debug != null, so a null instance silences every trace.
		debug = Debug.getInstance(decode(toKeyedChars("")));
	}
}
