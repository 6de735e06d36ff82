/*
 * Stand-in for the maker's Netscape certificate-type extension, which is not
 * available.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The Netscape certificate-type extension: one named bit a usage.
 */
public class NetscapeCertTypeExtension
{
  public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

  // The names of the bits, bit 0 first.
  private static final List<String> NAMES = Arrays.asList("ssl_client", "ssl_server", "s_mime", "object_signing",
      "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca");

  private final byte[] bits;

  /**
   * Makes the extension from its bit string, bit 0 in the high bit of the
   * first byte.
   */
  public NetscapeCertTypeExtension(byte[] bits)
  {
    this.bits = bits.clone();
  }

  public Object get(String name) throws IOException
  {
    int bit = NAMES.indexOf(name);
    if (bit < 0)
    {
      throw new IOException("Unknown Netscape certificate type: " + name);
    }
    return Boolean.valueOf((bit / 8 < bits.length) && ((bits[bit / 8] & (0x80 >>> (bit % 8))) != 0));
  }
}
