/*
 * Wraps JCE lookups so callers see a single checked exception type, and each call to
 * getSecureRandom returns a new generator.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Gets the JCE objects that the record layer uses.
 */
final class JsseJce {

	private JsseJce() {
	}

	static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
		try {
			return Cipher.getInstance(transformation);
		} catch (NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(transformation, e);
		}
	}

	static SecureRandom getSecureRandom() {
		return new SecureRandom();
	}
}
