/*
 * Checks that JsseAlgorithmConstraints, built from an engine and an optional list of signature
 * algorithms, permits a name only when the list holds it, ignoring case, and the engine's own
 * constraints allow it. Built from null constraints, it permits any non-empty name. Empty names
 * and empty primitive sets throw in either form. The last case checks how
 * LegacyAlgorithmDecomposer splits cipher-suite and signature names.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JsseAlgorithmConstraintsTest {

	static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);
	static PublicKey rsaKey;

	@BeforeAll
	static void makeKey() throws Exception {
		// One 1024-bit key, made once and shared by all cases.
		rsaKey = TestCerts.rsa(1024).getPublic();
	}

	// The engine's own constraints refuse ECDSA signatures.
	static SSLEngine engine() throws Exception {
		// Each call builds a new engine from the default context, so the constraints set here stay
		// with that engine.
		SSLEngine engine = SSLContext.getDefault().createSSLEngine();
		SSLParameters params = engine.getSSLParameters();
		// Only the name matters; keys always pass these constraints.
		params.setAlgorithmConstraints(TestCerts.refusing("withECDSA"));
		engine.setSSLParameters(params);
		return engine;
	}

	static JsseAlgorithmConstraints allowing(String... algorithms) throws Exception {
		return new JsseAlgorithmConstraints(engine(), algorithms, false);
	}

	@Test
	void permitsAlgorithmThatEveryPartPermits() throws Exception {
		JsseAlgorithmConstraints constraints = allowing("SHA256withRSA", "SHA256withECDSA");
		assertTrue(constraints.permits(SIGNATURE, "SHA256withRSA", null));
		assertTrue(constraints.permits(SIGNATURE, rsaKey));
		// A lower-case name still matches the listed SHA256withRSA, and adding the key doesn't
		// change the outcome.
		assertTrue(constraints.permits(SIGNATURE, "sha256withrsa", rsaKey, null));
		// With no list and null constraints, a name that appears in no list is still permitted.
		assertTrue(new JsseAlgorithmConstraints((AlgorithmConstraints) null).permits(SIGNATURE, "SHA384withRSA", null));
	}

	@Test
	void refusesUnlistedAlgorithm() throws Exception {
		JsseAlgorithmConstraints constraints = allowing("SHA256withRSA");
		assertFalse(constraints.permits(SIGNATURE, "SHA384withRSA", null));
		assertFalse(constraints.permits(SIGNATURE, "SHA384withRSA", rsaKey, null));
		// An empty list permits nothing, not even SHA256withRSA.
		assertFalse(allowing().permits(SIGNATURE, "SHA256withRSA", null));
	}

	@Test
	void refusesWhatTheEngineRefuses() throws Exception {
		// Listing SHA256withECDSA doesn't help when the engine refuses it; without a list, the
		// engine's refusal still holds when a key is given.
		assertFalse(allowing("SHA256withRSA", "SHA256withECDSA").permits(SIGNATURE, "SHA256withECDSA", null));
		assertFalse(new JsseAlgorithmConstraints(engine(), false).permits(SIGNATURE, "SHA256withECDSA", rsaKey, null));
	}

	@Test
	void checksArguments() throws Exception {
		Set<CryptoPrimitive> none = EnumSet.noneOf(CryptoPrimitive.class);
		for (JsseAlgorithmConstraints constraints : new JsseAlgorithmConstraints[] {
				allowing("SHA256withRSA"), new JsseAlgorithmConstraints((AlgorithmConstraints) null) }) {
			// An empty name is an argument error rather than a refusal, with or without a key, and
			// so is an empty primitive set.
			assertThrows(IllegalArgumentException.class, () -> constraints.permits(SIGNATURE, "", null));
			assertThrows(IllegalArgumentException.class, () -> constraints.permits(SIGNATURE, "", rsaKey, null));
			assertThrows(IllegalArgumentException.class, () -> constraints.permits(none, "SHA256withRSA", null));
		}
	}

	@Test
	void decomposesCipherSuiteNames() {
		// A TLS 1.2 name yields the key exchange whole and split, the cipher with and without its
		// mode, and the hash; the TLS 1.3 name has no key-exchange part.
		assertEquals(Set.of("ECDHE_RSA", "ECDHE", "RSA", "AES_128_CBC", "AES", "SHA256"),
				new LegacyAlgorithmDecomposer().decompose("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"));
		assertEquals(Set.of("AES_128_GCM", "AES", "SHA256"), new LegacyAlgorithmDecomposer().decompose("TLS_AES_128_GCM_SHA256"));
		// With true, RC4_128 is left out of the parts.
		assertFalse(new LegacyAlgorithmDecomposer(true).decompose("SSL_RSA_WITH_RC4_128_MD5").contains("RC4_128"));
		assertTrue(new LegacyAlgorithmDecomposer().decompose("SHA256withRSA").contains("RSA"));
	}
}
