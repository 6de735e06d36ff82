/*
 * Plain stand-in for a key held on a PKCS#11 token, a device that is not
 * here: no key is ever of this class.
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key
{
  private static final long serialVersionUID = 1L;

  /**
   * Removes the key from the token.
   */
  public abstract void rm();
}
