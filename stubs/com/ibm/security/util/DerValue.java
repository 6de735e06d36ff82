/*
 * Stand-in for the maker's DER value, which is not available. It hands on to
 * the JDK's own.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue extends sun.security.util.DerValue
{
  public DerValue(byte[] encoding) throws IOException
  {
    super(encoding);
  }
}
