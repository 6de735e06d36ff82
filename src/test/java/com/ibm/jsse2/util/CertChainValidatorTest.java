/*
 * Builds an RSA chain Leaf, Inter, Root once and runs the Simple Validator, trusting only Root,
 * over well-formed and broken chains, checking which certificate each ChainValidationException
 * names and what caused it. Broken chains come from issue() with a wrong signer, no
 * BasicConstraints, no keyCertSign or a path length of 0. The last cases run
 * PolicyChecker.isCompliant at each policy level with RSA and EC keys of different sizes and
 * signature hashes.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.TestCerts.CA;
import static com.ibm.jsse2.TestCerts.NO_CA;
import static com.ibm.jsse2.TestCerts.issue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.TestCerts;
import com.ibm.jsse2.util.PolicyChecker.PolicyLevel;

import java.security.AlgorithmConstraints;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

	/**
	 * otherKeys forges a signature, backs an untrusted second root and keys Int2.
	 */
	static KeyPair rootKeys, interKeys, leafKeys, otherKeys;
	static X509Certificate root, inter, leaf;

	@BeforeAll
	static void makeChain() throws Exception {
		rootKeys = TestCerts.rsa(2048);
		interKeys = TestCerts.rsa(2048);
		leafKeys = TestCerts.rsa(2048);
		otherKeys = TestCerts.rsa(2048);
		// Root signs Inter as an unlimited CA; Inter signs Leaf, which has no extensions.
		root = TestCerts.root("Root", rootKeys);
		inter = issue("Inter", interKeys.getPublic(), "Root", rootKeys.getPrivate(), "SHA256withRSA", CA, true);
		leaf = issue("Leaf", leafKeys.getPublic(), "Inter", interKeys.getPrivate(), "SHA256withRSA", NO_CA, false);
	}

	static X509Certificate[] validate(X509Certificate... chain) throws Exception {
		// The third argument, null here, carries algorithm constraints, as appliesGivenConstraints
		// shows.
		return Validator.getInstance("Simple", "", Set.of(root)).validate(chain, null, null, null);
	}

	/**
	 * Returns the exception so a case can check getCert and getCause.
	 */
	static ChainValidationException refused(X509Certificate... chain) {
		return assertThrows(ChainValidationException.class, () -> validate(chain));
	}

	@Test
	void validatesChainEndingInTrustedCertificate() throws Exception {
		X509Certificate[] chain = { leaf, inter, root };
		assertArrayEquals(chain, Validator.getInstance("Simple", "", Set.of(root)).validate(chain, null, null, null));
		// A certificate after the trusted root is dropped, so the result is the same three.
		assertArrayEquals(chain, validate(leaf, inter, root, TestCerts.root("Other", otherKeys)));
		// An unknown variant name throws rather than giving a validator.
		assertThrows(IllegalArgumentException.class, () -> Validator.getInstance("Other", "", Set.of(root)));
	}

	@Test
	void extendsChainByTrustedIssuer() throws Exception {
		// Leaf and Inter alone come back with Root appended, matched through Inter's issuer name.
		assertArrayEquals(new X509Certificate[] { leaf, inter, root }, validate(leaf, inter));
	}

	@Test
	void refusesChainWithoutAnchor() throws Exception {
		X509Certificate otherRoot = TestCerts.root("Other", otherKeys);
		// Inter's issuer is Root, but only a different root is trusted.
		assertThrows(ChainValidationException.class,
				() -> Validator.getInstance("Simple", "", Set.of(otherRoot)).validate(new X509Certificate[] { leaf, inter }, null, null, null));
	}

	@Test
	void refusesIssuerMismatchAndBadSignature() throws Exception {
		// Leaf names Inter as its issuer, yet Root follows it: Leaf is blamed and there is no
		// cause.
		ChainValidationException mismatch = refused(leaf, root);
		assertSame(leaf, mismatch.getCert());
		assertNull(mismatch.getCause());

		// The names are right but the key is wrong, so the signature check fails and its
		// SignatureException is kept as the cause.
		X509Certificate forged = issue("Leaf", leafKeys.getPublic(), "Inter", otherKeys.getPrivate(), "SHA256withRSA", NO_CA, false);
		ChainValidationException badSignature = refused(forged, inter);
		assertSame(forged, badSignature.getCert());
		assertInstanceOf(SignatureException.class, badSignature.getCause());
	}

	@Test
	void refusesIntermediateThatIsNoCaOrMayNotSignCertificates() throws Exception {
		// Neither a certificate without BasicConstraints nor a CA whose KeyUsage has only
		// digitalSignature may issue Leaf; in each case the intermediate is blamed.
		X509Certificate noCa = issue("Inter", interKeys.getPublic(), "Root", rootKeys.getPrivate(), "SHA256withRSA", NO_CA, false);
		assertSame(noCa, refused(leaf, noCa).getCert());
		X509Certificate noCertSign = issue("Inter", interKeys.getPublic(), "Root", rootKeys.getPrivate(), "SHA256withRSA", CA, false);
		assertSame(noCertSign, refused(leaf, noCertSign).getCert());
	}

	@Test
	void enforcesPathLength() throws Exception {
		// Int1 allows no CA below it, yet Int2, issued by Int1, is a CA.
		X509Certificate int1 = issue("Int1", interKeys.getPublic(), "Root", rootKeys.getPrivate(), "SHA256withRSA", 0, true);
		X509Certificate int2 = issue("Int2", otherKeys.getPublic(), "Int1", interKeys.getPrivate(), "SHA256withRSA", CA, true);
		X509Certificate below = issue("Leaf", leafKeys.getPublic(), "Int2", otherKeys.getPrivate(), "SHA256withRSA", NO_CA, false);
		// With Leaf under Int2, Int2 breaks Int1's limit; with Int2 as the end certificate the
		// chain passes and Root is appended, 3 in all.
		assertSame(int2, refused(below, int2, int1).getCert());
		assertEquals(3, validate(int2, int1).length);
	}

	@Test
	void appliesGivenConstraints() {
		AlgorithmConstraints noSha256 = TestCerts.refusing("SHA256withRSA");
		X509Certificate[] chain = { leaf, inter };
		// Leaf and Inter both use SHA256withRSA, but the exception names Inter.
		ChainValidationException e = assertThrows(ChainValidationException.class,
				() -> Validator.getInstance("Simple", "", Set.of(root)).validate(chain, null, noSha256, null));
		assertSame(inter, e.getCert());
		// The same constraints also fail the transitional policy level.
		assertFalse(PolicyChecker.isCompliant(chain, PolicyLevel.SP800_131_TRANS, noSha256));
	}

	@Test
	void policyLevels() throws Exception {
		// 1024-bit RSA and the P-256 and P-384 curves, each paired below with hashes that do and
		// don't suit them.
		KeyPair rsa1024 = TestCerts.rsa(1024), p256 = TestCerts.ec("secp256r1"), p384 = TestCerts.ec("secp384r1");
		X509Certificate rsa2048Sha256 = inter;
		X509Certificate rsa2048Sha1 = issue("A", leafKeys.getPublic(), "Root", rootKeys.getPrivate(), "SHA1withRSA", NO_CA, false);
		X509Certificate rsa2048Md5 = issue("A", leafKeys.getPublic(), "Root", rootKeys.getPrivate(), "MD5withRSA", NO_CA, false);
		X509Certificate rsa1024Sha256 = issue("A", rsa1024.getPublic(), "Root", rootKeys.getPrivate(), "SHA256withRSA", NO_CA, false);
		// The EC certificates are self-signed under name A; the cases pass them singly or in
		// unrelated pairs, so no chain is needed.
		X509Certificate p256Sha256 = issue("A", p256.getPublic(), "A", p256.getPrivate(), "SHA256withECDSA", NO_CA, false);
		X509Certificate p384Sha384 = issue("A", p384.getPublic(), "A", p384.getPrivate(), "SHA384withECDSA", NO_CA, false);
		X509Certificate p256Sha384 = issue("A", p256.getPublic(), "A", p256.getPrivate(), "SHA384withECDSA", NO_CA, false);

		// STRICT takes 2048-bit RSA and P-256 with SHA-256, and refuses SHA-1 or a 1024-bit key.
		assertTrue(compliant(PolicyLevel.SP800_131_STRICT, rsa2048Sha256, p256Sha256));
		assertFalse(compliant(PolicyLevel.SP800_131_STRICT, rsa2048Sha1));
		assertFalse(compliant(PolicyLevel.SP800_131_STRICT, rsa1024Sha256));

		// TRANS still takes SHA-1 and 1024-bit RSA, but not MD5.
		assertTrue(compliant(PolicyLevel.SP800_131_TRANS, rsa2048Sha1, rsa1024Sha256));
		assertFalse(compliant(PolicyLevel.SP800_131_TRANS, rsa2048Md5));

		// SUITEB_128 takes P-256 with SHA-256 and P-384 with SHA-384, but neither P-256 with
		// SHA-384 nor RSA; SUITEB_192 takes only the P-384 pair.
		assertTrue(compliant(PolicyLevel.SUITEB_128, p256Sha256, p384Sha384));
		assertFalse(compliant(PolicyLevel.SUITEB_128, p256Sha384));
		assertFalse(compliant(PolicyLevel.SUITEB_128, rsa2048Sha256));

		assertTrue(compliant(PolicyLevel.SUITEB_192, p384Sha384));
		assertFalse(compliant(PolicyLevel.SUITEB_192, p256Sha256));
	}

	static boolean compliant(PolicyLevel level, X509Certificate... certs) {
		// No extra constraints are given, so only the level applies.
		return PolicyChecker.isCompliant(certs, level, null);
	}
}
