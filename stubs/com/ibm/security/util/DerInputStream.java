/*
 * Stand-in for the maker's DER input stream, which is not available. It
 * hands on to the JDK's own.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream extends sun.security.util.DerInputStream
{
  public DerInputStream(byte[] data) throws IOException
  {
    super(data);
  }
}
