/*
 * Generates RSA and EC key pairs and builds X.509 v3 certificates with Bouncy Castle for the
 * certificate tests, plus AlgorithmConstraints that refuse signature names by suffix. Names become
 * CN=<name>, so a chain links up only when a certificate's issuer string equals its parent's
 * subject string. The ca argument selects which BasicConstraints and KeyUsage extensions a
 * certificate carries.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes keys and certificates for the tests. */
public final class TestCerts {

	/** CA: a CA without a path length; NO_CA: no BasicConstraints. */
	public static final int CA = Integer.MAX_VALUE, NO_CA = -1;

	/**
	 * Shared by all calls, so each certificate gets a distinct serial, across threads too.
	 */
	private static final AtomicLong serial = new AtomicLong(1);

	public static KeyPair rsa(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(bits);
		return g.generateKeyPair();
	}

	public static KeyPair ec(String curve) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		// curve is a standard name such as secp256r1 or secp384r1.
		g.initialize(new ECGenParameterSpec(curve));
		return g.generateKeyPair();
	}

	/** Constraints that refuse the signature algorithms ending with the suffix. */
	public static AlgorithmConstraints refusing(String suffix) {
		return new AlgorithmConstraints() {
			// Only the name is tested; the key overload always permits, and the four-argument one
			// ignores the key.
			public boolean permits(Set<CryptoPrimitive> p, String alg, AlgorithmParameters params) {
				return !alg.endsWith(suffix);
			}
			public boolean permits(Set<CryptoPrimitive> p, Key key) {
				return true;
			}
			public boolean permits(Set<CryptoPrimitive> p, String alg, Key key, AlgorithmParameters params) {
				return permits(p, alg, params);
			}
		};
	}

	/** A self-signed CA. */
	public static X509Certificate root(String name, KeyPair keys) throws Exception {
		// Subject and issuer carry the same name and the key signs its own certificate, so the
		// keys must be RSA for SHA256withRSA; the result is a CA with no path length and with
		// keyCertSign.
		return issue(name, keys.getPublic(), name, keys.getPrivate(), "SHA256withRSA", CA, true);
	}

	/**
	 * A certificate valid from yesterday to tomorrow; a CA (ca >= 0) gets
	 * keyCertSign, or only digitalSignature where keyCertSign is false.
	 */
	public static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer,
			String sigAlg, int ca, boolean keyCertSign) throws Exception {
		// 86400000 ms is 24 hours, so validity spans 48 hours centred on now.
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal("CN=" + issuer),
				BigInteger.valueOf(serial.getAndIncrement()), new Date(now - 86400000L), new Date(now + 86400000L),
				new X500Principal("CN=" + subject), key);
		// NO_CA (-1) adds neither extension, so such a certificate has no KeyUsage either; CA
		// gives cA true with no limit, and any other non-negative value becomes the path length.
		if (ca >= 0) {
			b.addExtension(Extension.basicConstraints, true, ca == CA ? new BasicConstraints(true) : new BasicConstraints(ca));
			// Both extensions are critical, and keyCertSign also sets cRLSign.
			b.addExtension(Extension.keyUsage, true,
					new KeyUsage(keyCertSign ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
		}
		// Signs with signer under sigAlg, whose key type must fit that algorithm, and converts the
		// result to a JDK X509Certificate.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(sigAlg).build(signer)));
	}
}
