package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

/**
 * Validates a certificate chain against a set of trusted CA certificates.
 * The chain is extended by a trusted issuer where possible; algorithm
 * constraints, validity, signatures and the CA extensions (BasicConstraints,
 * KeyUsage, NetscapeCertType) of the certificates are checked.
 */
public final class CertChainValidator extends Validator
{
  // FIELDS

  static final String basicConstraintsOid;

  static final String netscapeCertTypeOid;

  static final String keyUsageOid;

  static final String extKeyUsageOid;

  static final String nameConstraintsOid;

  static final ObjectIdentifier netscapeCertTypeId;

  private static final String sslServerCaUsage;

  private static final String sslClientCaUsage;

  private static final Debug debug;

  // Maps each subject to the trusted certificates that carry it.
  private Map<X500Principal, List<X509Certificate>> certsBySubject;

  private Collection<X509Certificate> trustedCerts;

  private static final String[] strings;

  // -----------------------------------------

  // CONSTRUCTORS

  CertChainValidator(String variant, Collection<X509Certificate> trustedCerts)
  {
    super(strings[19], variant);
    this.trustedCerts = trustedCerts;
    this.certsBySubject = new HashMap<X500Principal, List<X509Certificate>>();
    for (X509Certificate trustedCert : trustedCerts)
    {
      // Get the subject for this certificate
      X500Principal certSubject = trustedCert.getSubjectX500Principal();
      // Look into the map and fetch the existing value
      List<X509Certificate> oldValue = certsBySubject.get(certSubject);
      // If there isn't an existing value
      if (oldValue == null)
      {
        // ...create a new list...
        oldValue = new ArrayList<X509Certificate>(2);
        // ... and add it to the certsBySubject map.
        certsBySubject.put(certSubject, oldValue);
      }
      oldValue.add(trustedCert);
    }
  }

  // -----------------------------------------

  // GETTERS

  @Override
  public Collection<X509Certificate> getTrustedCertificates()
  {
    return trustedCerts;
  }

  // -----------------------------------------

  /**
   * Validate the certificate chain.
   * 
   * @param chain The certificate chain to validate.
   * @param trustedCerts Not used by this implementation.
   * @param constraints Additional algorithm constraints to check, or null.
   * @param authType Not used by this implementation.
   * @return the validated chain, extended by a trusted issuer if one was found
   * @throws CertificateException If a failure occurs during validation
   */
  @Override
  X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> trustedCerts,
      AlgorithmConstraints constraints, Object authType) throws CertificateException
  {
    if ((chain == null) || (chain.length == 0))
    {
      throw new CertificateException(strings[9]);
    }
    Date date = validationDate;
    if (date == null)
    {
      date = new Date();
    }

    // Extend the chain if possible.
    chain = extendChain(chain, date);

    // Check trustedness of last cert.
    X509Certificate topCert = chain[chain.length - 1];
    if (UntrustedCertificates.isUntrusted(topCert))
    {
      throw new ChainValidationException(strings[7] + topCert.getSubjectX500Principal(),
          ChainValidationException.untrustedCert, topCert);
    }
    TrustAnchor anch = new TrustAnchor(topCert, null);
    AlgorithmChecker algorithmChecker = new AlgorithmChecker(anch);
    AlgorithmChecker algorithmCheckerWithConstraints = null;
    if (constraints != null)
    {
      algorithmCheckerWithConstraints = new AlgorithmChecker(anch, constraints);
    }
    // Now move to each successive cert.
    int maxPathLength = chain.length - 1;
    for (int i = chain.length - 2; i >= 0; i--)
    {
      X509Certificate issuerCert = chain[i + 1];
      X509Certificate cert = chain[i];

      // Check trustedness.
      if (UntrustedCertificates.isUntrusted(cert))
      {
        throw new ChainValidationException(strings[7] + cert.getSubjectX500Principal(),
            ChainValidationException.untrustedCert, cert);
      }

      // Check algorithm constraints
      try
      {
        algorithmChecker.check(cert, Collections.<String> emptySet());
        if (algorithmCheckerWithConstraints != null)
        {
          algorithmCheckerWithConstraints.check(cert, Collections.<String> emptySet());
        }
      }
      catch (CertPathValidatorException cpve)
      {
        throw new ChainValidationException(ChainValidationException.pathValidationFailed, cert, cpve);
      }

      // Check time validity.
      try
      {
        if (!variant.equals(strings[10]) && !variant.equals(strings[8]))
        {
          cert.checkValidity(date);
        }
      }
      catch (CertificateExpiredException e)
      {
        throw new ChainValidationException(ChainValidationException.certExpired, cert);
      }
      catch (CertificateNotYetValidException e)
      {
        throw new ChainValidationException(ChainValidationException.certNotYetValid, cert);
      }

      // Check subject/issuer match.
      if (!cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal()))
      {
        throw new ChainValidationException(ChainValidationException.issuerMismatch, cert);
      }

      // Verify signature.
      try
      {
        cert.verify(issuerCert.getPublicKey());
      }
      catch (GeneralSecurityException e)
      {
        throw new ChainValidationException(ChainValidationException.signatureInvalid, cert, e);
      }

      if (i != 0)
      {
        // Check policy of intermediate cert.
        maxPathLength = checkIntermediate(cert, maxPathLength);
      }
    }

    // Check time validity of the top cert.
    int topIndex = chain.length - 1;
    topCert = chain[topIndex];
    try
    {
      topCert.checkValidity(date);
    }
    catch (CertificateExpiredException e)
    {
      throw new ChainValidationException(ChainValidationException.certExpired, topCert);
    }
    catch (CertificateNotYetValidException e)
    {
      throw new ChainValidationException(ChainValidationException.certNotYetValid, topCert);
    }
    // Apply the intermediate checks to a v3 top cert.
    if ((topIndex != 0) && (topCert.getVersion() == 3))
    {
      checkIntermediate(topCert, chain.length - 1);
    }
    return chain;
  }

  private int checkIntermediate(X509Certificate cert, int maxPathLength) throws CertificateException
  {
    // Check (and remove) extensions.
    Set<String> critical = cert.getCriticalExtensionOIDs();
    if (critical == null)
    {
      critical = Collections.emptySet();
    }

    // Check policies.
    maxPathLength = checkBasicConstraints(cert, critical, maxPathLength);
    // Make sure that the X.509 v3 KeyUsage extension allows the associated
    // public key to be used for verifying certificate signatures.
    checkKeyUsage(cert, critical);
    // Check NetscapeCertType.
    checkCertType(cert, critical);

    return maxPathLength;
  }

  private void checkCertType(X509Certificate cert, Set<String> critical) throws CertificateException
  {
    // Check NetscapeCertType for the usage the variant needs. If it agrees,
    // strip the extension from the critical set.
    if (!variant.equals(strings[17]))
    {
      if (!variant.equals(strings[14]) && !variant.equals(strings[18]))
      {
        if (!variant.equals(strings[10]) && !variant.equals(strings[8]))
        {
          throw new CertificateException(strings[13] + variant);
        }
        else if (!hasNetscapeUsage(cert, sslClientCaUsage))
        {
          throw new ChainValidationException(strings[16], ChainValidationException.constraintViolation, cert);
        }
        critical.remove(netscapeCertTypeOid);
      }
      else
      {
        if (!hasNetscapeUsage(cert, sslServerCaUsage))
        {
          throw new ChainValidationException(strings[15], ChainValidationException.constraintViolation, cert);
        }
        critical.remove(netscapeCertTypeOid);
      }
    }
  }

  static boolean hasNetscapeUsage(X509Certificate cert, String usage)
  {
    try
    {
      NetscapeCertTypeExtension netscapeExt;
      if (cert instanceof X509CertImpl)
      {
        netscapeExt = (NetscapeCertTypeExtension) ((X509CertImpl) cert).getExtension(netscapeCertTypeId);
        if (netscapeExt == null)
        {
          return true;
        }
      }
      else
      {
        byte[] netscapeExtBytes = cert.getExtensionValue(netscapeCertTypeOid);
        if (netscapeExtBytes == null)
        {
          return true;
        }
        // Extension is DER encoded.  Next lines 
        // let's you retrieve the actual certtype:
        DerInputStream extstr = new DerInputStream(netscapeExtBytes);
        byte[] derValue = extstr.getOctetString();
        byte[] netscapeCertType = new DerValue(derValue).getUnalignedBitString().toByteArray();
        netscapeExt = new NetscapeCertTypeExtension(netscapeCertType);
      }
      return ((Boolean) netscapeExt.get(usage)).booleanValue();
    }
    catch (IOException e)
    {
      return false;
    }
  }

  private int checkBasicConstraints(X509Certificate cert, Set<String> critical, int maxPathLength)
      throws CertificateException
  {
    // Check basic constraints.
    critical.remove(basicConstraintsOid);
    // Check for CA-ness.
    int maxPath = cert.getBasicConstraints();
    if (maxPath < 0)
    {
      throw new ChainValidationException(strings[12], ChainValidationException.constraintViolation, cert);
    }
    if (!X509CertImpl.isSelfIssued(cert))
    {
      if (maxPathLength <= 0)
      {
        throw new ChainValidationException(strings[11], ChainValidationException.constraintViolation, cert);
      }
      maxPathLength--;
    }
    // The maximum path length is the smaller of the incoming value and the
    // maximum path length from the BasicConstraints extension.
    if (maxPathLength > maxPath)
    {
      maxPathLength = maxPath;
    }
    return maxPathLength;
  }

  private void checkKeyUsage(X509Certificate cert, Set<String> critical) throws CertificateException
  {
    critical.remove(keyUsageOid);
    critical.remove(extKeyUsageOid);
    // Bit 5 is keyCertSign.
    boolean[] keyUsage = cert.getKeyUsage();
    if ((keyUsage != null) && ((keyUsage.length < 6) || !keyUsage[5]))
    {
      throw new ChainValidationException(strings[20], ChainValidationException.constraintViolation, cert);
    }
  }

  private X509Certificate[] extendChain(X509Certificate[] chain, Date date) throws CertificateException
  {
    List<X509Certificate> certArray = new ArrayList<X509Certificate>(chain.length);
    // If any cert of the chain is trusted, the chain is cut after it.
    for (int i = 0; i < chain.length; i++)
    {
      X509Certificate matchingCert = findMatchingCert(chain[i]);
      if (matchingCert != null)
      {
        if (debug != null && Debug.isOn(strings[2]))
        {
          System.out.println(strings[0]);
          System.out.println(matchingCert);
        }
        return Arrays.copyOf(chain, i + 1);
      }
    }
    // Copy the original chain into certArray.
    for (int i = 0; i < chain.length; i++)
    {
      certArray.add(chain[i]);
      if (debug != null && Debug.isOn(strings[2]))
      {
        System.out.println(strings[1] + chain[i].toString());
      }
    }
    X509Certificate topCert = chain[chain.length - 1];
    X500Principal topSubject = topCert.getSubjectX500Principal();
    X500Principal topIssuer = topCert.getIssuerX500Principal();
    // If top of chain is not self-issued, attempt to extend it.
    if (!topSubject.equals(topIssuer))
    {
      List<X509Certificate> possibles = certsBySubject.get(topIssuer);
      if (possibles != null)
      {
        for (X509Certificate possible : possibles)
        {
          try
          {
            possible.checkValidity(date);
            topCert.verify(possible.getPublicKey());
            certArray.add(possible);
            if (debug != null && Debug.isOn(strings[2]))
            {
              System.out.println(strings[0]);
              System.out.println(possible);
            }
            // Convert the list into an array.
            return certArray.toArray(EMPTY_CHAIN);
          }
          catch (CertificateExpiredException e)
          {
            if (debug != null && Debug.isOn(strings[2]))
            {
              System.out.println(strings[4]);
              System.out.println(possible);
            }
          }
          catch (CertificateNotYetValidException e)
          {
            if (debug != null && Debug.isOn(strings[2]))
            {
              System.out.println(strings[6]);
              System.out.println(possible);
            }
          }
          catch (GeneralSecurityException e)
          {
            if (debug != null && Debug.isOn(strings[2]))
            {
              System.out.println(strings[5]);
              System.out.println(possible);
            }
          }
        }
      }
    }
    if (debug != null && Debug.isOn(strings[2]))
    {
      System.out.println(strings[3]);
    }
    // No anchor for chain found.
    throw new ChainValidationException(ChainValidationException.noValidPath);
  }

  /*
   * Determine whether a certificate is listed in the certsBySubject map.
   */
  private X509Certificate findMatchingCert(X509Certificate cert)
  {
    X500Principal subject = cert.getSubjectX500Principal();
    List<X509Certificate> possibles = certsBySubject.get(subject);
    if (possibles == null)
    {
      return null;
    }
    for (X509Certificate possible : possibles)
    {
      if (possible.equals(cert))
      {
        return cert; // NOTE: as soon as an equal cert found, return it
      }
    }
    return null;
  }
  
  // A single character is masked with a fixed key.
  private static char[] xorToChars(String a)
  {
    char[] c = a.toCharArray();
    int length;
    do
    {
      length = c.length;
      if (length != 1)
        return c;
    }
    while (length == 0);
    c[0] = (char) (c[0] ^ 0x69);
    return c;
  }

  // Unmasks each character with a repeating five-value key.
  private static String decodeString(char c[])
  {
    int i = 0;
    while (i < c.length)
    {
      c[i] ^= switch (i % 5) {
        case 0: 
          yield 82;
        case 1: 
          yield 7;
        case 2: 
          yield 53;
        case 3: 
          yield 80;
        default: 
          yield 105;
      };
      i++;
    }

    return new String(c).intern();
  }

  static
  {
    extKeyUsageOid = decodeString(xorToChars(""));
    nameConstraintsOid = decodeString(xorToChars(""));
    keyUsageOid = decodeString(xorToChars(""));
    netscapeCertTypeOid = decodeString(xorToChars(""));
    sslClientCaUsage = decodeString(xorToChars(""));
    sslServerCaUsage = decodeString(xorToChars(""));
    basicConstraintsOid = decodeString(xorToChars(""));

    strings = new String[] {
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars(""))
    };

    netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
    debug = Debug.getInstance(decodeString(xorToChars("")));
  }
}
