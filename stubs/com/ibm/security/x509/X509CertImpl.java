/*
 * Stand-in for the maker's X.509 certificate class, which is not available.
 * Certificates from the JDK's factory are not of this class.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.cert.X509Certificate;

public abstract class X509CertImpl extends X509Certificate
{
  /**
   * Returns true where the subject and issuer are the same.
   */
  public static boolean isSelfIssued(X509Certificate cert)
  {
    return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
  }

  /**
   * Returns the parsed extension with the identifier, or null.
   */
  public abstract Object getExtension(ObjectIdentifier id) throws IOException;
}
