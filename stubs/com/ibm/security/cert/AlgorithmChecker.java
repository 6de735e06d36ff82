/*
 * Stand-in for the maker's certificate-path algorithm checker, which is not
 * available. It hands on to the JDK's own checker.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * Refuses a certificate whose signature algorithm or key the constraints
 * don't permit; without constraints, the JDK's certificate-path defaults
 * apply.
 */
public class AlgorithmChecker extends PKIXCertPathChecker
{
  private final sun.security.provider.certpath.AlgorithmChecker checker;

  public AlgorithmChecker(TrustAnchor anchor)
  {
    this(anchor, null);
  }

  public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints)
  {
    checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, null, "generic");
  }

  public AlgorithmChecker(AlgorithmConstraints constraints, Date date, String variant)
  {
    checker = new sun.security.provider.certpath.AlgorithmChecker(null, constraints, date, variant);
  }

  @Override
  public void init(boolean forward) throws CertPathValidatorException
  {
    checker.init(forward);
  }

  @Override
  public boolean isForwardCheckingSupported()
  {
    return checker.isForwardCheckingSupported();
  }

  @Override
  public Set<String> getSupportedExtensions()
  {
    return checker.getSupportedExtensions();
  }

  @Override
  public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException
  {
    checker.check(cert, unresolvedCritExts);
  }
}
