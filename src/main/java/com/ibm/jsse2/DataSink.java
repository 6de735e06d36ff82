package com.ibm.jsse2;

/**
 * Receives the bytes of the records read, such as for the handshake hash.
 */
interface DataSink {

	void putData(byte[] buf, int offset, int length);
}
