package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class InputRecord extends ByteArrayInputStream implements Record {

    private DataSink dataSink;
    private int flushPos;
    boolean started;
    private boolean closed;
    private boolean active;
    private ProtocolVersion version;
    private int bytesRead;
    private byte[] v2Buffer;

    InputRecord() {
	super(new byte[16921]);
	setVersion(ProtocolVersion.DEFAULT);
	this.pos = 5;
	this.count = 5;
	this.flushPos = this.count;
	bytesRead = 0;
	v2Buffer = null;
    }

    /**
     * Set the version for this record.
     */
    void setVersion(ProtocolVersion version) {
	this.version = version;
    }

    /**
     * Get the version for this record.
     */
    ProtocolVersion getVersion() {
	return version;
    }

    void clearStarted() {
	started = false;
    }

    /**
     * Get the state of this input record.
     */
    boolean isActive() {
	return active;
    }

    /**
     * Set the active state.
     */
    void setActive(boolean active) {
	this.active = active;
    }

    /**
     * Returns the type of this record
     */
    byte getContentType() {
	return buf[0];
    }

    void setDataSink(DataSink dataSink) {
	this.dataSink = dataSink;
    }

    DataSink getDataSink() {
	return dataSink;
    }

    void decryptRecord(CipherSpec cipherSpec, CipherEngine cipherEngine) throws BadPaddingException {
	BadPaddingException delayedException = null;

	int macLen = cipherSpec.macLength();
	int cipheredFragmentLen = count - 5;
	if (!cipherEngine.isNull()) {
	    if (!cipherEngine.hasFullRecord(macLen, cipheredFragmentLen))
		throw new BadPaddingException(strings[12]);

	        try {
			count = 5 + cipherEngine.decrypt(
					buf, 5, cipheredFragmentLen,
					macLen, getContentType());
		    } catch (BadPaddingException e) {
			delayedException = e;
		    }
	}
	if (macLen != 0) {

	    // Check the MAC.
	    int fragmentLen = count - macLen - 5;
	    if (fragmentLen < 0) {
		if (delayedException == null)
		    delayedException = new BadPaddingException(strings[11]);

		fragmentLen = cipheredFragmentLen - macLen;
	    }
	    count -= macLen;
	    if (checkMac(getContentType(), buf, 5, fragmentLen, cipherSpec, false) && delayedException == null)
		delayedException = new BadPaddingException(strings[13]);
	    if (cipherEngine.isExplicitIvMode()) {

		// Extra dummy MAC computation over a block-padded length.
		int recNumBlocks = getPaddingBlocks(cipherSpec, cipheredFragmentLen, fragmentLen);
		if (recNumBlocks > buf.length)
		    throw new RuntimeException(strings[14]);

		checkMac(getContentType(), buf, 0, recNumBlocks, cipherSpec, true);
	    }
	}
	if (delayedException != null)
	    throw delayedException;
    }

    /**
     * Checks the MAC stored after the message against the computed one.
     * @param contentType the type of the record
     * @param message buffer holding the fragment and its MAC
     * @param pos start of the fragment in <i>message</i>
     * @param length length of the fragment
     * @param cipherSpec computes the MAC
     * @param dummy passed on to the MAC computation
     * @return true if the MAC does not match
     * @throws RuntimeException if the computed MAC is null or has the wrong length
     */
    static boolean checkMac(final byte contentType, final byte[] message, final int pos, final int length, final CipherSpec cipherSpec, final boolean dummy) {

	final int macLen = cipherSpec.macLength();

	// Calculate the real MAC from the message.
	byte [] realMac = cipherSpec.compute(contentType, message, pos, length, dummy);
	
	if (realMac == null || macLen != realMac.length) {
	    throw new RuntimeException(strings[5]);
	}

	final int [] statistics = compareBytes(message, pos+length, realMac);
	
	return statistics[0] != 0;
    }
    
    /**
     * Compares all bytes of the MAC without stopping at the first mismatch.
     * @param message the message to be compared
     * @param pos the starting index in the <i>message</i>
     * @param currentMac the correct mac
     * @return how many bytes were incorrect and how many were correct
     */
    private static int [] compareBytes(byte [] message, int pos, byte[] currentMac)
    {
        int nDiff = 0;
        int nEqual = 0;
    	for (int i = 0; i < currentMac.length; i++) {
    		if (message[pos + i] != currentMac[i]) {
    			nDiff++;
    		}
    		else {
    			nEqual++;
    		}
    	}
    	return new int[]{nDiff, nEqual};
    }

    /**
     * Gives back the length for the dummy MAC computation: one plus a whole
     * number of MAC blocks.
     * @param cipherSpec computes the MAC
     * @param totalBytesInMac length of the fragment before the MAC was removed
     * @param realBytesInMac length of the fragment without the MAC
     * @return the number of bytes for the dummy MAC computation
     */
    static int getPaddingBlocks(final CipherSpec cipherSpec, final int totalBytesInMac, final int realBytesInMac)
    { 	
    	int blockLen = cipherSpec.blockLength();
    	int minPadding = cipherSpec.minPaddingLength();
    	return 1 + (int) (
    			 		Math.ceil((totalBytesInMac+(13-(blockLen - minPadding))) / (1.0*blockLen)) - 
    			 		Math.ceil(( realBytesInMac+(13-(blockLen - minPadding))) / (1.0*blockLen))	
    					) * cipherSpec.blockLength();
    }
    /**
     * Skips the indicated number of bytes in the InputRecord
     */
    void skip(int n) {
	if ( n > 0 ) {
	    pos += n ;
	    flushPos = pos ;
	}
    }

    void flushToSink() {
	int avail = pos - flushPos;
	if (avail > 0) {
	    deliver(buf , flushPos, avail );
	    flushPos = pos;
	}
    }

    private void deliver(byte [] b, int off, int len) {
	if (debug != null && Debug.isOn(strings[8])) {
	    try {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(strings[7] + len);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		hd.encodeBuffer(
			new ByteArrayInputStream(b, off, len),
			bOut);
		System.out.println(bOut.toString(strings[6]));
	    } catch (IOException e) { }
	}
	dataSink.putData(b, off, len);
    }

    /**
     * Appends the passed record ir to current record.
     * ir is left empty.
     */
    void append(InputRecord ir) throws IOException {
	flushToSink();
	if (pos > 5) {
	    int unread = count - pos;
	    if (unread != 0)
		System.arraycopy(buf, pos, buf, 5, unread);
	    pos = 5;
	    flushPos = pos;
	    count = 5+unread;
	}
	int newCount = count + ir.available();
	if (buf.length < newCount) {
	    byte newBuf[] = new byte[newCount];
	    System.arraycopy(buf, 0, newBuf, 0, count);
	    buf = newBuf;
	}
	System.arraycopy(ir.buf, ir.pos, buf, count, newCount-count);
	count = newCount;
	int flushcount = ir.flushPos - ir.pos;
	if (pos == 5) {
	    flushPos += flushcount;
	    ir.pos = ir.count;
	} else {
	    throw new SSLProtocolException(strings[18]);
	}
    }

    @Override
    public void close() {
	active = false;
	closed = true;
	pos = count = mark = 0;
    }

    /**
     * Keep reading from input stream until buffer is filled.  Returns
     * length read, or the negative result of the stream's read.
     */
    private int readFully(InputStream in, byte[] buffer, int start, int len)
	throws IOException {
	int    offset = 0;
	
	while (offset < len) {
	    int read = in.read(buffer, start + offset, len - offset);
	    if (read < 0)
		return read;
	    
	    if (debug != null && Debug.isOn(strings[17])) {
		try {
		    HexDumpEncoder hd = new HexDumpEncoder();
		    ByteBuffer bb = ByteBuffer.wrap(buffer, start + offset, read);
		    System.out.println(strings[16] + bb.remaining());
		    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		    hd.encodeBuffer(bb, bOut);
		    System.out.println(bOut.toString(strings[6]));
		} catch (IOException e) {
		}
	    }
	    
	    offset += read;
	    bytesRead += read;
	}
	
	return offset;
    }

    /**
     * Reads the next record from the input stream.
     *
     * throws IOException if the end of stream is reached.
     */
    void readRecord(InputStream in,
	OutputStream eng) throws IOException {
	
	if (closed)
	    return;

	// Read header
	if (bytesRead < 5) {
	    int avail = readFully(in, buf, bytesRead, 5-bytesRead);
	    if (avail == -1) throw new EOFException(strings[9]);
	    
	    if (avail == -2){
	        bytesRead = 0;
	        pos = 5;
	        count = 5;
	        flushPos = pos;
	        
	        SSLException ssl = new SSLException("");
	        throw (SSLException) ssl.initCause(new BufferUnderflowException());
	    }
	    
	    if (bytesRead != 5)
		throw new SSLProtocolException(strings[10] + avail);

	    pos = 5;
	    count = 5;
	    flushPos = pos;
	}

	if (started)
	    readStandardRecord(in, eng);
	else {
	    started = true;
	    if (buf[0] < 20 || buf[0] > 23)
		readSslv2Record(in, eng);
	    else
		readStandardRecord(in, eng);
	}
    }

    static void checkVersion(ProtocolVersion version, boolean allowSsl20)
	throws SSLException {

	if (
	    !(version.v >= ProtocolVersion.MIN.v &&
	      (version.major & 0xff) <= (ProtocolVersion.MAX.major & 0xff)) &&
	    !(allowSsl20 && version.v == ProtocolVersion.SSL20Hello.v)) {
		
	    throw new SSLException(strings[15] + version);
	}
    }
    
    private void readStandardRecord(InputStream in, OutputStream eng)
	throws IOException {
	
	ProtocolVersion recVer = ProtocolVersion.valueOf(buf[1], buf[2]);

	checkVersion(recVer, false);
	int rlen = ((buf[3] & 0xff)<< 8) + (buf[4] & 0xff);
	if (rlen < 0 || rlen > 33300)
	    throw new SSLProtocolException(strings[30] + rlen
		+ strings[29] + buf.length);

	// Grow buffer if necessary
	if (rlen > buf.length-5) {
	    byte[] newBuf = new byte[rlen + 5];
	    System.arraycopy(buf, 0, newBuf, 0, 5);
	    buf = newBuf;
	}
	
	if (bytesRead < 5 + rlen) {
	    readFully(in, buf, bytesRead, 5 + rlen - bytesRead);
	    
	    if ((bytesRead-5) != rlen) {
	        SSLException ssl = new SSLException(strings[9]);
	        
	        if ((bytesRead-5) < rlen){
	            bytesRead = 0; pos = 0; count = 0;
	            throw (SSLException) ssl.initCause(new BufferUnderflowException());
	        } else{
		     throw ssl;
	        }
	    }
	}

	if (bytesRead >= 5 + rlen) {
	    count = 5 + rlen;
	    bytesRead = 0;
	}

	if (debug != null && Debug.isOn(strings[19])) {
	    if (count < 0 || count > 16916) {
		System.out.println(Thread.currentThread().getName() + strings[28] + strings[26] + count);
	}
	    System.out.println(
		Thread.currentThread().getName() + strings[25] +
		recVer + " " +
		describeContentType(getContentType()) +
		strings[27] + available());
	}
    }

    private void readSslv2Record(InputStream in,
	OutputStream eng) throws IOException {
	
	if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
	    ProtocolVersion v = ProtocolVersion.valueOf(buf[3], buf[4]);
	    if (v == ProtocolVersion.SSL20Hello) {
		try {
		    writeBytes(eng, emptyBytes, 0, emptyBytes.length);
		} catch (Exception e) { }
		throw new SSLException(strings[24]);
	    }

	    int len = ((buf[0] & 0x7f)<<8) + (buf[1] & 0xff) - 3;
	    if (len < 0)
		throw new SSLProtocolException("Invalid SSLv2 record length: " + len);
	    if (v2Buffer == null)
		v2Buffer = new byte[len];

	    if (bytesRead < 5 + len) {
		int avail = readFully(in, v2Buffer, bytesRead-5, (5+len)-bytesRead);
		
		if (avail < 0) {
		    if (avail == -2) {
		            bytesRead = 0; pos = 0; count = 0;
		            SSLException ssl = new SSLException("");
		            throw (SSLException) ssl.initCause(new BufferUnderflowException());
		    } else{
		            throw new EOFException(strings[9]);
		    }
		}

		bytesRead = 0;
	    }
	    deliver(buf, 2, 3);
	    deliver(v2Buffer, 0, len);
	    convertV2Hello(v2Buffer);
	    v2Buffer = null;

	} else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
	    throw new SSLException(strings[22]);

	} else { // improperly formatted v2 or v3 msg
	    for (int i = 0; i < emptyBytes.length; i++) {
		if (buf[i] != emptyBytes[i])
		    throw new SSLException(strings[21]);
	    }
	    throw new SSLException(strings[22]);
	}

	flushPos = count;
	if (debug != null && Debug.isOn(strings[19]) ) {
	    System.out.println(
		Thread.currentThread().getName() +
		strings[23] +
		describeContentType(getContentType()) + 
		strings[20] + available());
	}
    }

    void writeBytes(
	OutputStream out, byte[] bytes, int offset, int length) 
	throws IOException {
	
	out.write(bytes, 0, length);
	out.flush();
    }

    /*
     * Converts an SSLv2 client hello into an SSLv3 handshake record in buf.
     */
    private void convertV2Hello(byte[] helloBytes) throws SSLException {

	int headerSize = 11; // header is this many bytes
	int i, j, csLen, sidLen, ridLen;

	if (helloBytes.length < 6)
	    throw new SSLProtocolException("Invalid V2ClientHello message");
        
	buf[0] = 22;
	buf[1] = buf[3];	// major
	buf[2] = buf[4];	// minor
	buf[5] = 1;
	buf[9] = buf[1];
	buf[10] = buf[2];
        
	count = headerSize;
	csLen  = ((helloBytes[0] & 0xff)<< 8) + (helloBytes[1] & 0xff);
	sidLen = ((helloBytes[2] & 0xff)<< 8) + (helloBytes[3] & 0xff);
	ridLen = ((helloBytes[4] & 0xff)<< 8) + (helloBytes[5] & 0xff);

	if (csLen % 3 != 0
		|| 6 + csLen + sidLen + ridLen > helloBytes.length
		|| headerSize + 32 + 1 + sidLen + 2 + (csLen / 3) * 2 + 2 > buf.length)
	    throw new SSLProtocolException("Invalid V2ClientHello message");
        
	i = 6 + csLen + sidLen;		// offset of rid data
        
	if (ridLen < 32) {
	    // pad on left with zeros
	    for (j = 0; j < 32 - ridLen; j++)
		buf[count++] = 0;
	    System.arraycopy(helloBytes, i, buf, count, ridLen);
	    count += ridLen;
	} else { // truncate on left
	    System.arraycopy(helloBytes, i + (ridLen - 32), buf, count, 32);
	    count += 32;
	}
        
	int sidOffset = i - sidLen;	// offset SID data
        
	buf[count++] = (byte) sidLen;
	System.arraycopy(helloBytes, sidOffset, buf, count, sidLen);
	count += sidLen;
        
	j = sidOffset - csLen;	// j = offset of CS data
	i = count+2;		// we'll write the length later
	for (; j < sidOffset; j += 3) {
	    if (helloBytes[j] == 0) {
		buf[i++] = helloBytes[j+1];
		buf[i++] = helloBytes[j+2];
	    }
	}
	ridLen = i - (count+2);	// length of the converted cipher suites
	buf[count++] = (byte) (ridLen >>> 8);
	buf[count++] = (byte) ridLen;
	count += ridLen;
	
	buf[count++] = 1;   // single NULL compression
	buf[count++] = 0;
	
	// pack in length of record.
	buf[3] = (byte) ((count - 5) >>> 8);
	buf[4] = (byte) (count - 5);
	buf[6] = 0;		// handshake body length
	buf[7] = (byte) ((count - 5 - 4) >>> 8);
	buf[8] = (byte) (count - 5 - 4);

	pos = 5;
	
    }
    
    static String describeContentType(int contentType) {
	switch (contentType) {
	case 20:
	    return strings[3];
	case 21:
	    return strings[1];
	case 22:
	    return strings[4];
	case 23:
	    return strings[0];
	default:
	    return strings[2] + contentType;
	}
    }

    // Masks the only char of a one-char string; longer strings stay as they are.
    private static char[] toXorChars(final String string) {
    	char [] chars = string.toCharArray();
    	int length;
    	do {
    	    length = chars.length;
    	    if (length != 1)
    	        return chars;
    	} while (length == 0);
    	chars[0] ^= 0x4e;
    	return chars;
    }
    
    // Unmasks every char with a key that cycles over five values.
    private static String fromXorChars(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int c;
            switch (i % 0x5) {
            case 0:
                c = 0x14;
                break;
            case 1:
                c = 0x17;
                break;
            case 2:
                c = 0x16;
                break;
            case 3:
                c = 0x6e;
                break;
            default:
                c = 0x4e;
                break;
            }
            chars[i] ^= c;
            i++;
        }
        return new String(chars).intern();
    }
    
    private static final String strings[] = {
    	fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
    };

    static final Debug debug = Debug.getInstance(fromXorChars(toXorChars("")));

    private static final byte[] emptyBytes = new byte[]{};
}
