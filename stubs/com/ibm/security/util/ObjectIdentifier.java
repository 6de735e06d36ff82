/*
 * Stand-in for the maker's object identifier, which is not available. It
 * hands on to the JDK's own.
 */
package com.ibm.security.util;

import java.io.IOException;

public final class ObjectIdentifier
{
  private final sun.security.util.ObjectIdentifier oid;

  public ObjectIdentifier(String oid)
  {
    try
    {
      this.oid = sun.security.util.ObjectIdentifier.of(oid);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
