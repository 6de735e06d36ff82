package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Checks that a certificate names a host, by the TLS (1) or LDAP (2) rules.
 */
public final class HostnameChecker
{
  private final sun.security.util.HostnameChecker checker;

  private HostnameChecker(byte type)
  {
    checker = sun.security.util.HostnameChecker.getInstance(type);
  }

  public static HostnameChecker getInstance(byte type)
  {
    return new HostnameChecker(type);
  }

  public void match(String host, X509Certificate cert) throws CertificateException
  {
    checker.match(host, cert);
  }
}
