/*
 * Certificate exception that carries a failure-type tag and the certificate that failed. The tags
 * are shared static objects. The type-only constructors use the tag as the message, while the
 * others take a separate message. CertChainValidator throws it with these tags, and callers read
 * them back through getType and getCert.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ChainValidationException extends CertificateException
{
  private static final long serialVersionUID = -2752173582448460967L;

  public static final Object noValidPath,
      genericFailure, 
      constraintViolation, 
      certExpired, certNotYetValid, 
      signatureInvalid, 
      issuerMismatch, 
      pathValidationFailed,
      untrustedCert;

  /**
   * Stays null when built by one of the message-only constructors.
   */
  private Object type;

  private X509Certificate cert;
  
  static {
    noValidPath = decode("");
    genericFailure = decode("");
    constraintViolation = decode("");
    certExpired = decode("");
    certNotYetValid = decode("");
    signatureInvalid = decode("");
    issuerMismatch = decode("");
    pathValidationFailed = decode("");
    untrustedCert = decode("");
  }

  // Unmasks each character with a repeating five-value key.
  private static String decode(String a)
  {
    char c[] = a.toCharArray();
    int n = 0;
    while (n < c.length)
    {
      // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2 and is masked
      // with 116.
      c[n] ^= switch (n % 5) {
        case 0: yield 127;
        case 1: yield 82;
        case 2: yield 116;
        case 3: yield 28;
        default: yield 49;
      };
      n++;
    }
    // Interning makes equal results the same instance, so the tags can be compared by identity.
    return new String(c).intern();
  }


  public ChainValidationException(String message)
  {
    super(message);
  }

  public ChainValidationException(String message, Throwable cause)
  {
    super(message);
    // The cause is attached separately because only the message is passed to super.
    this.initCause(cause);
  }

  public ChainValidationException(Object type)
  {
    this(type, null);
  }

  public ChainValidationException(Object type, X509Certificate cert)
  {
    // The tag doubles as the message, so a tag that is not a String fails this cast.
    super((String)type);
    this.type = type;
    this.cert = cert;
  }

  public ChainValidationException(Object type, X509Certificate cert, Throwable cause)
  {
    this(type, cert);
    this.initCause(cause);
  }

  public ChainValidationException(String message, Object type, X509Certificate cert)
  {
    super(message);
    this.type = type;
    this.cert = cert;
  }

  public ChainValidationException(String message, Object type, X509Certificate cert, Throwable cause)
  {
    this(message, type, cert);
    this.initCause(cause);
  }

  public Object getType()
  {
    return this.type;
  }

  public X509Certificate getCert()
  {
    return this.cert;
  }
}
