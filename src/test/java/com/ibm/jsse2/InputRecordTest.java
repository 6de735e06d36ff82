/*
 * Feeds hand-built TLS records through InputRecord and checks what comes out. record() lays down
 * the 5-byte header, and sealed() adds an HMAC-SHA256 tag and encrypts with one engine of a pair,
 * so decryptRecord can undo it with the other. read() pulls one record per readRecord call, and
 * because a stream keeps its position, two reads on the same stream yield consecutive records,
 * which the append case relies on. Other cases cover tag failures, the SSLv2 hello rewrite and
 * malformed headers.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class InputRecordTest {

	static final byte[] TEXT = "application data".getBytes();
	/**
	 * A fresh random 32-byte key each run; sealing and checking both go through mac(), so they
	 * always agree on it.
	 */
	static final SecretKeySpec MAC_KEY = new SecretKeySpec(CipherEngineTest.randomBytes(32), "HmacSHA256");

	// Collects what the record delivers.
	static final class Sink extends ByteArrayOutputStream implements DataSink {
		public void putData(byte[] buf, int offset, int length) {
			write(buf, offset, length);
		}
	}

	// Shows the whole record, header too.
	static final class Probe extends InputRecord {
		byte[] bytes() {
			return Arrays.copyOf(buf, count);
		}
	}

	/**
	 * The header is type, major, minor, then the length as two big-endian bytes taken from the
	 * argument rather than the fragment, so a test can declare a length that doesn't match; 33301
	 * (0x8215) becomes 0x82, 0x15.
	 */
	static byte[] record(int type, int major, int minor, int length, byte[] fragment) {
		byte[] r = Arrays.copyOf(new byte[] { (byte) type, (byte) major, (byte) minor, (byte) (length >> 8), (byte) length }, 5 + fragment.length);
		System.arraycopy(fragment, 0, r, 5, fragment.length);
		return r;
	}

	/**
	 * Version 3.3 and the fragment's true length.
	 */
	static byte[] record(int type, byte[] fragment) {
		return record(type, 3, 3, fragment.length, fragment);
	}

	static CipherSpec mac() throws Exception {
		return new CipherSpec(ProtocolVersion.TLS_v1_2, "HmacSHA256", MAC_KEY);
	}

	// The text and its MAC, sealed by the engine.
	static byte[] sealed(CipherEngine engine) throws Exception {
		// Space for the text, its 32-byte tag and 64 more bytes, since encrypt works inside buf
		// and its returned length, used to cut buf, may exceed the length it was given.
		byte[] buf = Arrays.copyOf(TEXT, TEXT.length + 32 + 64);
		// The tag covers only TEXT under content type 23 and sits right after it.
		System.arraycopy(mac().compute((byte) 23, buf, 0, TEXT.length, false), 0, buf, TEXT.length, 32);
		return record(23, Arrays.copyOf(buf, engine.encrypt(buf, 0, TEXT.length + 32, (byte) 23)));
	}

	static InputRecord read(byte[] records) throws Exception {
		return read(new ByteArrayInputStream(records));
	}

	/**
	 * Each call reads a single record, header first, and leaves the stream positioned after it.
	 */
	static InputRecord read(InputStream in) throws Exception {
		InputRecord r = new InputRecord();
		r.readRecord(in, null);
		return r;
	}

	@Test
	void readsDecryptsAndDeliversRecords() throws Exception {
		CipherEngine[] aes = CipherEngineTest.pair(ProtocolVersion.TLS_v1_2, CipherSuite.AES_128, 16);
		// aes[0] seals and aes[1] opens; after decryptRecord the tag is gone and only TEXT
		// remains.
		InputRecord app = read(sealed(aes[0]));
		app.decryptRecord(mac(), aes[1]);
		assertArrayEquals(TEXT, app.readAllBytes());

		byte[] large = CipherEngineTest.randomBytes(20000);
		ByteArrayInputStream stream = new ByteArrayInputStream(
				CipherEngineTest.concat(record(22, large), record(22, new byte[] { 1, 2, 3 })));
		InputRecord handshake = read(stream);
		Sink sink = new Sink();
		handshake.setDataSink(sink);
		// available counts only the 20000-byte fragment, not the record behind it in the stream;
		// 20000 passes the length check that 33301 fails below.
		assertEquals(20000, handshake.available());
		handshake.read(new byte[3]);
		handshake.flushToSink();
		// The two skipped bytes never reach the sink, which holds exactly the 3 bytes read.
		handshake.skip(2);
		handshake.flushToSink();
		assertArrayEquals(Arrays.copyOf(large, 3), sink.toByteArray());

		InputRecord next = read(stream);
		// append moves the second record's 3 bytes onto the end of the first and leaves next
		// empty: 20000 - 3 read - 2 skipped + 3 = 19998 bytes.
		handshake.append(next);
		assertEquals(0, next.available());
		byte[] rest = handshake.readAllBytes();
		assertEquals(20000 - 5 + 3, rest.length);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(rest, rest.length - 3, rest.length));
	}

	@Test
	void refusesWrongMacAndPadding() throws Exception {
		byte[] plain = Arrays.copyOf(TEXT, TEXT.length + 32);
		System.arraycopy(mac().compute((byte) 23, plain, 0, TEXT.length, false), 0, plain, TEXT.length, 32);
		// With the null engine only the tag is checked; flipping one text bit makes it mismatch,
		// which is reported as BadPaddingException.
		assertDoesNotThrow(() -> read(record(23, plain)).decryptRecord(mac(), CipherEngine.nullEngine));
		plain[0] ^= 1;
		assertThrows(BadPaddingException.class, () -> read(record(23, plain)).decryptRecord(mac(), CipherEngine.nullEngine));

		CipherEngine[] aes = CipherEngineTest.pair(ProtocolVersion.TLS_v1_2, CipherSuite.AES_128, 16);
		byte[] sealed = sealed(aes[0]);
		// A flipped ciphertext bit near the end, and 32 zero bytes that were never sealed, fail
		// the same way as a bad tag.
		sealed[sealed.length - 17] ^= 0x80;
		assertThrows(BadPaddingException.class, () -> read(sealed).decryptRecord(mac(), aes[1]));
		assertThrows(BadPaddingException.class, () -> read(record(23, new byte[32])).decryptRecord(mac(), aes[1]));
	}

	@Test
	void convertsSslv2ClientHello() throws Exception {
		byte[] challenge = CipherEngineTest.randomBytes(16);
		// length 31: type 1, version 3.1, cipher specs 6, session id 0, challenge 16
		byte[] hello = CipherEngineTest.concat(new byte[] { (byte) 0x80, 31, 1, 3, 1, 0, 6, 0, 0, 0, 16, 0, 0, 0x2f, 1, 0, (byte) 0x80 }, challenge);
		Probe probe = new Probe();
		Sink sink = new Sink();
		probe.setDataSink(sink);
		probe.readRecord(new ByteArrayInputStream(hello), null);

		// The SSLv2 hello becomes a 45-byte handshake record holding a 41-byte ClientHello for
		// 3.1. Its 32-byte random is the 16-byte challenge behind 16 zero bytes, the session id is
		// empty, the 3-byte spec 00 00 2f becomes suite 0x002f while 01 00 80 is dropped, and
		// there is one null compression method.
		byte[] expected = CipherEngineTest.concat(new byte[] { 22, 3, 1, 0, 45, 1, 0, 0, 41, 3, 1 }, new byte[16], challenge,
				new byte[] { 0, 0, 2, 0, 0x2f, 1, 0 });
		assertArrayEquals(expected, probe.bytes());
		// The sink gets the original message without its 2-byte header, not the rewritten one.
		assertArrayEquals(Arrays.copyOfRange(hello, 2, hello.length), sink.toByteArray());
	}

	@Test
	void refusesBadVersionOrLength() throws Exception {
		// Versions 3.0 and 4.1 are refused, and a declared length of 33301 is refused as a
		// protocol error even though the fragment is empty.
		assertThrows(SSLException.class, () -> read(record(23, 3, 0, 1, new byte[1])));
		assertThrows(SSLException.class, () -> read(record(23, 4, 1, 1, new byte[1])));
		assertThrows(SSLProtocolException.class, () -> read(record(23, 3, 3, 33301, new byte[0])));
		// checkVersion lets SSL20Hello pass only when its flag is true.
		InputRecord.checkVersion(ProtocolVersion.SSL20Hello, true);
		assertThrows(SSLException.class, () -> InputRecord.checkVersion(ProtocolVersion.SSL20Hello, false));
	}

	@Test
	void refusesCutStream() throws Exception {
		// Two bytes end the stream inside the header and give EOFException; a header declaring 10
		// bytes followed by only 7 gives SSLException.
		assertThrows(EOFException.class, () -> read(new byte[] { 23, 3 }));
		assertThrows(SSLException.class, () -> read(Arrays.copyOf(record(23, new byte[10]), 12)));
	}
}
