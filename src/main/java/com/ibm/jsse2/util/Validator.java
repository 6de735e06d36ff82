package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Validates certificate chains against a set of trusted certificates. The
 * type chooses the implementation: "Simple" for CertChainValidator, "PKIX"
 * for CertChainBuilder.
 */
public abstract class Validator
{
  static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

  // The validation variant, such as the purpose the chain is checked for.
  final String variant;

  // The time the chain is validated at; null means now.
  Date validationDate;

  Validator(String type, String variant)
  {
    this.variant = variant;
  }

  public static Validator getInstance(String type, String variant, Collection<X509Certificate> trustedCerts)
  {
    if (type.equals("Simple"))
    {
      return new CertChainValidator(variant, trustedCerts);
    }
    if (type.equals("PKIX"))
    {
      return new CertChainBuilder(variant, trustedCerts);
    }
    throw new IllegalArgumentException("Unknown validator type: " + type);
  }

  public static Validator getInstance(String type, String variant, PKIXBuilderParameters params)
  {
    return new CertChainBuilder(variant, params);
  }

  public abstract Collection<X509Certificate> getTrustedCertificates();

  /**
   * Validates the chain, leaf first, and returns it as validated, ending
   * with a trusted certificate.
   */
  public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
      AlgorithmConstraints constraints, Object parameter) throws CertificateException
  {
    return validateChain(chain, otherCerts, constraints, parameter);
  }

  abstract X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
      AlgorithmConstraints constraints, Object parameter) throws CertificateException;
}
