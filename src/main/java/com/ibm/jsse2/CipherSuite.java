/*
 * Defines each bulk cipher once, as shared constants. When the class loads, each constant tries to
 * get its JCE Cipher, so a cipher's availability is fixed for the life of the JVM.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;

/**
 * The bulk ciphers of the record layer.
 */
final class CipherSuite {

	static final BulkCipher NULL_CIPHER = new BulkCipher("NULL", "NULL", 0, false);
	static final BulkCipher RC4_128 = new BulkCipher("RC4_128", "RC4", 0, false);
	/**
	 * ivSize is the block length in bytes: 8 for DESede and 16 for AES, while the stream cipher
	 * has 0.
	 */
	static final BulkCipher TRIPLE_DES = new BulkCipher("3DES_EDE_CBC", "DESede/CBC/NoPadding", 8, true);
	static final BulkCipher AES_128 = new BulkCipher("AES_128_CBC", "AES/CBC/NoPadding", 16, true);

	private CipherSuite() {
	}

	static final class BulkCipher {
		private final String description;
		// the JCE transformation
		final String transformation;
		final int ivSize;
		final boolean isCBCMode;
		// true where the JCE offers the transformation
		final boolean allowed;

		BulkCipher(String description, String transformation, int ivSize, boolean isCBCMode) {
			this.description = description;
			this.transformation = transformation;
			this.ivSize = ivSize;
			this.isCBCMode = isCBCMode;
			// The NULL cipher has no JCE transformation to look up, so it is always allowed.
			this.allowed = transformation.equals("NULL") || isAvailable(transformation);
		}

		/**
		 * JsseJce.getCipher turns NoSuchPaddingException into NoSuchAlgorithmException, so this
		 * catch sees both kinds of failure.
		 */
		private static boolean isAvailable(String transformation) {
			try {
				JsseJce.getCipher(transformation);
				return true;
			} catch (GeneralSecurityException e) {
				return false;
			}
		}

		@Override
		public String toString() {
			return description;
		}
	}
}
