/*
 * Tests CertPathTrustManager built over PKCS12 stores of trusted roots. One RSA root and one leaf
 * it issued are made once. They are then checked directly, through real TLS handshakes over
 * loopback sockets and between paired SSLEngines, and under the compliance system properties. A
 * second, unrelated root gives the cases that must be refused.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestCerts.CA;
import static com.ibm.jsse2.TestCerts.NO_CA;
import static com.ibm.jsse2.TestCerts.issue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CertPathTrustManagerTest {

	static KeyPair rootKeys, leafKeys;
	static X509Certificate root, leaf, otherRoot;

	/**
	 * Runs once before all tests. rootKeys stays shared so later tests can issue more certificates
	 * under Root.
	 */
	@BeforeAll
	static void makeChain() throws Exception {
		rootKeys = TestCerts.rsa(2048);
		leafKeys = TestCerts.rsa(2048);
		root = TestCerts.root("Root", rootKeys);
		leaf = issue("localhost", leafKeys.getPublic(), "Root", rootKeys.getPrivate(), "SHA256withRSA", NO_CA, false);
		otherRoot = TestCerts.root("Other", TestCerts.rsa(2048));
	}

	/**
	 * Trusted certificates are stored under the aliases ca0, ca1 and so on, after the empty store
	 * is set up by loading null.
	 */
	static CertPathTrustManager trusting(X509Certificate... trusted) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		for (int i = 0; i < trusted.length; i++) {
			ks.setCertificateEntry("ca" + i, trusted[i]);
		}
		return new CertPathTrustManager("Simple", ks);
	}

	@Test
	void checksChainsAgainstTrustStore() throws Exception {
		CertPathTrustManager tm = trusting(root);
		X509Certificate[] chain = { leaf };
		tm.checkServerTrusted(chain, "RSA");
		tm.checkClientTrusted(chain, "RSA");
		// getAcceptedIssuers returns exactly the trusted root, not the leaf.
		assertArrayEquals(new X509Certificate[] { root }, tm.getAcceptedIssuers());

		CertPathTrustManager other = trusting(otherRoot);
		assertThrows(CertificateException.class, () -> other.checkServerTrusted(chain, "RSA"));
		assertThrows(CertificateException.class, () -> other.checkClientTrusted(chain, "RSA"));

		// Null or empty chains and auth types are refused with IllegalArgumentException, not
		// CertificateException.
		assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(null, "RSA"));
		assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "RSA"));
		assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain, null));
		assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain, ""));
	}

	static SSLContext server() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The server presents leaf then root. The one-character password must be the same here and
		// in kmf.init.
		ks.setKeyEntry("server", leafKeys.getPrivate(), new char[1], new X509Certificate[] { leaf, root });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, new char[1]);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * The trust manager under test is the client context's only one, so it decides whether the
	 * server's chain is accepted.
	 */
	static SSLContext client(X509Certificate trusted, String protocol) throws Exception {
		SSLContext context = SSLContext.getInstance(protocol);
		context.init(null, new TrustManager[] { trusting(trusted) }, null);
		return context;
	}

	static void socketHandshake(X509Certificate trusted, String protocol) throws Exception {
		try (SSLServerSocket listener = (SSLServerSocket) server().getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getLoopbackAddress())) {
			Thread accepter = new Thread(() -> {
				try (SSLSocket s = (SSLSocket) listener.accept()) {
					s.startHandshake();
				} catch (IOException ignored) {
				}
			});
			accepter.start();
			try (SSLSocket s = (SSLSocket) client(trusted, protocol).getSocketFactory()
					.createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
				s.startHandshake();
			} finally {
				// The join is limited to 10 seconds, so a refused handshake cannot hang the test.
				accepter.join(10000);
			}
		}
	}

	static void engineHandshake(X509Certificate trusted) throws Exception {
		// The host and port are only hints for the engine; nothing connects to them.
		SSLEngine client = client(trusted, "TLSv1.2").createSSLEngine("localhost", 443);
		SSLEngine server = server().createSSLEngine();
		client.setUseClientMode(true);
		server.setUseClientMode(false);
		int size = 1 << 16;
		ByteBuffer toServer = ByteBuffer.allocate(size), toClient = ByteBuffer.allocate(size);
		ByteBuffer app = ByteBuffer.allocate(size), empty = ByteBuffer.allocate(0);
		client.beginHandshake();
		server.beginHandshake();
		// Each round lets both engines move. The loop is capped at 100 rounds, so a stalled
		// handshake ends and the assert below reports it.
		for (int i = 0; i < 100 && !(done(client) && done(server)); i++) {
			step(client, toServer, toClient, app, empty);
			step(server, toClient, toServer, app, empty);
		}
		assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
	}

	static boolean done(SSLEngine engine) {
		return engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING;
	}

	// One round of an engine: wrap into out, unwrap from in, run its tasks.
	static void step(SSLEngine engine, ByteBuffer out, ByteBuffer in, ByteBuffer app, ByteBuffer empty) throws SSLException {
		engine.wrap(empty, out);
		in.flip();
		engine.unwrap(in, app);
		in.compact();
		// Delegated tasks run inline; until they finish, the handshake does not progress.
		for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
			task.run();
		}
	}

	@Test
	void decidesRealHandshakes() {
		assertDoesNotThrow(() -> socketHandshake(root, "TLSv1.2"));
		assertDoesNotThrow(() -> socketHandshake(root, "TLSv1.3"));
		// Trusting only otherRoot makes the client refuse the server chain, which surfaces as an
		// SSLException.
		assertThrows(SSLException.class, () -> socketHandshake(otherRoot, "TLSv1.2"));
		assertDoesNotThrow(() -> engineHandshake(root));
		assertThrows(SSLException.class, () -> engineHandshake(otherRoot));
	}

	/**
	 * The property is cleared in finally so a failing check does not leave a level set for later
	 * tests.
	 */
	static void withProperty(String name, String value, Executable check) throws Throwable {
		System.setProperty(name, value);
		try {
			check.execute();
		} finally {
			System.clearProperty(name);
		}
	}

	@Test
	void refusesChainsBelowComplianceLevel() throws Throwable {
		KeyPair weak = TestCerts.rsa(1024);
		// The leaf has a 1024-bit RSA key signed with SHA256withRSA, so it passes with no level
		// set.
		X509Certificate[] chain = { issue("Weak", weak.getPublic(), "Root", rootKeys.getPrivate(), "SHA256withRSA", NO_CA, false) };
		CertPathTrustManager tm = trusting(root);
		// The same tm is reused under each property, so the level must take effect at each check.
		tm.checkServerTrusted(chain, "RSA");
		withProperty("com.ibm.jsse2.sp800-131", "strict",
				() -> assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA")));
		withProperty("com.ibm.jsse2.sp800-131", "transition", () -> tm.checkServerTrusted(chain, "RSA"));
		// Suite B 128 accepts only EC keys on named curves, so the RSA leaf is refused.
		withProperty("com.ibm.jsse2.suiteb", "128",
				() -> assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { leaf }, "RSA")));

		// Both keys are on secp256r1 and sign with SHA256withECDSA, so the chain passes Suite B
		// 128 but not 192, which needs SHA384withECDSA on another curve.
		KeyPair p256 = TestCerts.ec("secp256r1"), p256Leaf = TestCerts.ec("secp256r1");
		X509Certificate ecRoot = issue("EC Root", p256.getPublic(), "EC Root", p256.getPrivate(), "SHA256withECDSA", CA, true);
		X509Certificate[] ecChain = { issue("EC", p256Leaf.getPublic(), "EC Root", p256.getPrivate(), "SHA256withECDSA", NO_CA, false) };
		CertPathTrustManager ecTm = trusting(ecRoot);
		withProperty("com.ibm.jsse2.suiteb", "128", () -> ecTm.checkServerTrusted(ecChain, "EC"));
		withProperty("com.ibm.jsse2.suiteb", "192",
				() -> assertThrows(CertificateException.class, () -> ecTm.checkServerTrusted(ecChain, "EC")));
	}
}
