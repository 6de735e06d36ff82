/*
 * Collects the X.509 certificates of a key store's trusted-certificate entries into a set, so
 * duplicates under different aliases collapse into one entry.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public final class TrustStoreUtil
{
  private TrustStoreUtil()
  {
  }

  /**
   * Returns the X.509 certificates of the trusted-certificate entries of a
   * key store.
   */
  public static Set<X509Certificate> getTrustedCerts(KeyStore ks) throws KeyStoreException
  {
    Set<X509Certificate> certs = new HashSet<X509Certificate>();
    for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
    {
      String alias = aliases.nextElement();
      // Key entries are skipped, even when they hold certificate chains.
      if (ks.isCertificateEntry(alias))
      {
        Certificate cert = ks.getCertificate(alias);
        // Certificates of other types are left out, so an empty store or one of only key entries
        // gives an empty set.
        if (cert instanceof X509Certificate)
        {
          certs.add((X509Certificate) cert);
        }
      }
    }
    return certs;
  }
}
