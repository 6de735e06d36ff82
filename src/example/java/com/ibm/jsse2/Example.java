/*
 * Checks a certificate chain, then seals and reopens one record. The first file's certificates go
 * into an empty in-memory trust store, and a Simple CertPathTrustManager judges the second file's
 * chain as a server chain. The text is then MACed with HmacSHA256, encrypted with AES-128 CBC
 * under fresh random keys and given a 5-byte header. An InputRecord reads, decrypts and checks it,
 * and the recovered text is printed.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Checks a certificate chain with the trust manager, then seals a line of
 * text into a TLS 1.2 record and reads it back.
 *
 * Usage: Example trusted.pem chain.pem text
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		// 1. the trust manager's verdict on the chain, as a server chain
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream sets up an empty store, which must happen before entries can
		// be added.
		trustStore.load(null, null);
		int n = 0;
		for (X509Certificate cert : readCertificates(args[0])) {
			trustStore.setCertificateEntry("trusted" + n++, cert);
		}
		CertPathTrustManager trustManager = new CertPathTrustManager("Simple", trustStore);
		try {
			// An empty chain or an empty auth type is refused with IllegalArgumentException rather
			// than CertificateException, which is why the catch takes both.
			trustManager.checkServerTrusted(readCertificates(args[1]), "RSA");
			System.out.println("chain: accepted");
		} catch (CertificateException | IllegalArgumentException e) {
			System.out.println("chain: refused, " + e.getClass().getName() + ": " + e.getMessage());
		}

		// 2. one application-data record, sealed with AES-128 CBC and HmacSHA256
		KeyGenerator aes = KeyGenerator.getInstance("AES");
		aes.init(128);
		SecretKey cipherKey = aes.generateKey();
		SecretKey macKey = KeyGenerator.getInstance("HmacSHA256").generateKey();
		ProtocolVersion tls12 = ProtocolVersion.TLS_v1_2;

		byte[] text = args[2].getBytes(StandardCharsets.UTF_8);
		CipherSpec sealMac = new CipherSpec(tls12, "HmacSHA256", macKey);
		// Layout: 5 header bytes, 16 spare bytes for the explicit IV, the text, the MAC, and 16
		// spare bytes for CBC padding.
		byte[] record = new byte[5 + 16 + text.length + sealMac.macLength() + 16];
		System.arraycopy(text, 0, record, 5, text.length);
		// The MAC covers only the text at offset 5, as content type 23, and advances sealMac's
		// sequence number from 0 to 1.
		byte[] mac = sealMac.compute((byte) 23, record, 5, text.length, false);
		System.arraycopy(mac, 0, record, 5 + text.length, mac.length);
		CipherEngine sealer = CipherEngine.create(tls12, CipherSuite.AES_128, cipherKey, null, null, true);
		int length = sealer.encrypt(record, 5, text.length + mac.length, (byte) 23);
		record[0] = 23;
		record[1] = tls12.major;
		record[2] = tls12.minor;
		// The record length goes in big-endian; for example, 300 is written as 0x01 then 0x2C.
		record[3] = (byte) (length >>> 8);
		record[4] = (byte) length;

		InputRecord input = new InputRecord();
		input.readRecord(new ByteArrayInputStream(record, 0, 5 + length), null);
		// A fresh CipherSpec starts at sequence number 0, matching the number the sealing MAC
		// used.
		input.decryptRecord(new CipherSpec(tls12, "HmacSHA256", macKey),
				CipherEngine.create(tls12, CipherSuite.AES_128, cipherKey, null, null, false));
		System.out.println("record: " + new String(input.readAllBytes(), StandardCharsets.UTF_8));
	}

	private static X509Certificate[] readCertificates(String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
		}
	}
}
