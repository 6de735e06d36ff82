/*
 * Decides whether every certificate of a chain meets one compliance level. For each certificate,
 * isCompliant reads the key algorithm and size, and hashName derives the signature's hash. A
 * switch on the level then applies that level's rules: minimum key sizes and allowed hashes for
 * the SP 800-131 levels, or a named EC curve paired with one ECDSA signature for Suite B. Optional
 * AlgorithmConstraints must also permit each signature algorithm.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import sun.security.util.CurveDB;
import sun.security.util.KeyUtil;
import sun.security.util.NamedCurve;

/**
 * Checks certificates against the key sizes and signature algorithms of a
 * compliance level: NIST SP 800-131 (strict or transition) or Suite B.
 */
public final class PolicyChecker
{
  public enum PolicyLevel
  {
    SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192
  }

  private static final Set<CryptoPrimitive> SIGNATURE_PRIMITIVE_SET =
      Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

  private PolicyChecker()
  {
  }

  /**
   * Returns true when the key and signature of every certificate meet the
   * level and, where constraints are given, they permit each signature
   * algorithm.
   */
  public static boolean isCompliant(X509Certificate[] certs, PolicyLevel level, AlgorithmConstraints constraints)
  {
    // An empty array returns true, and the first failing certificate ends the loop.
    for (X509Certificate cert : certs)
    {
      String sigAlg = cert.getSigAlgName();
      if (!isCompliant(cert.getPublicKey(), sigAlg, hashName(cert), level))
      {
        return false;
      }
      // A null constraints argument skips this check, so only the level applies.
      if ((constraints != null) && !constraints.permits(SIGNATURE_PRIMITIVE_SET, sigAlg, null))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean isCompliant(PublicKey key, String sigAlg, String hash, PolicyLevel level)
  {
    String keyAlg = key.getAlgorithm();
    int keySize = KeyUtil.getKeySize(key);
    boolean ec = keyAlg.equals("EC");
    switch (level)
    {
      case SP800_131_STRICT:
        // A 1024-bit RSA key with SHA256withRSA fails here because it is below 2048 bits, but it
        // passes transition, which needs 1024. SHA1 fails here since the pattern takes only SHA224
        // to SHA512 and SHA3-.
        return keySize >= (ec ? 224 : 2048) && isKnownKey(keyAlg)
            && (hash.matches("SHA(224|256|384|512)") || hash.startsWith("SHA3-"));
      case SP800_131_TRANS:
        return keySize >= (ec ? 160 : 1024) && isKnownKey(keyAlg) && !hash.equals("MD2") && !hash.equals("MD5");
      case SUITEB_128:
        // The key's curve OID and the signature name must match as a pair. Any other key type,
        // including RSA, fails.
        return (isCurve(key, "1.2.840.10045.3.1.7") && sigAlg.equalsIgnoreCase("SHA256withECDSA"))
            || (isCurve(key, "1.3.132.0.34") && sigAlg.equalsIgnoreCase("SHA384withECDSA"));
      // The default branch is SUITEB_192, which allows only the second curve with SHA384withECDSA.
      default:
        return isCurve(key, "1.3.132.0.34") && sigAlg.equalsIgnoreCase("SHA384withECDSA");
    }
  }

  private static boolean isKnownKey(String keyAlg)
  {
    return keyAlg.equals("RSA") || keyAlg.equals("DSA") || keyAlg.equals("DH") || keyAlg.equals("EC");
  }

  // True for an EC key on the named curve with the given object identifier.
  private static boolean isCurve(PublicKey key, String curveOid)
  {
    if (!(key instanceof ECPublicKey))
    {
      return false;
    }
    NamedCurve curve = CurveDB.lookup(((ECPublicKey) key).getParams());
    // An unnamed curve gives null from CurveDB.lookup and fails.
    return (curve != null) && curve.getObjectId().equals(curveOid);
  }

  // The hash of the certificate's signature, such as SHA256 for SHA256withRSA.
  private static String hashName(X509Certificate cert)
  {
    String sigAlg = cert.getSigAlgName().toUpperCase(Locale.ENGLISH);
    if (sigAlg.equals("RSASSA-PSS"))
    {
      try
      {
        AlgorithmParameters params = AlgorithmParameters.getInstance(sigAlg);
        params.init(cert.getSigAlgParams());
        String digest = params.getParameterSpec(PSSParameterSpec.class).getDigestAlgorithm();
        // SHA-256 becomes SHA256 to match the other hash names. SHA-1 and SHA3-256 stay as they
        // are, because the pattern needs exactly three digits after SHA-.
        return digest.toUpperCase(Locale.ENGLISH).replaceFirst("^SHA-(?=\\d{3}$)", "SHA");
      }
      catch (Exception e)
      {
        return sigAlg;
      }
    }
    int with = sigAlg.indexOf("WITH");
    // SHA256WITHRSA gives SHA256. A name without WITH, or one starting with it, is returned whole.
    return (with > 0) ? sigAlg.substring(0, with) : sigAlg;
  }
}
