/*
 * Validates X.509 certificate chains against a fixed set of trusted certificates using the PKIX
 * certificate path API. Both constructors turn the trusted certificates into a set, a map from
 * subject name to public keys, and shared PKIX builder parameters. validateChain clones those
 * parameters on each call and walks the supplied chain looking for a trusted certificate or a
 * trusted subject and key pair. It then either validates the prefix up to that point or passes
 * everything to a path builder. Results end with the trust anchor's certificate, and validatePath
 * records the length of the last path it checked.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class CertChainBuilder extends Validator
{
	/**
	 * Read once at class load and used only by configureRevocation for the two variants it
	 * matches.
	 */
	private static final boolean revocationEnabled;
	private final PKIXBuilderParameters builderParams;
	private final Set<X509Certificate> trustedCerts;
	/**
	 * A subject can map to several keys when more than one trusted certificate shares that
	 * subject, so a chain may match any of them.
	 */
	private final Map<X500Principal, List<PublicKey>> keysBySubject;
	private final CertificateFactory certFactory;
	/**
	 * Set when the variant equals strings[9]; it changes both the signature check in
	 * verifyWithAnyKey and the fallback at the end of validateChain.
	 */
	private final boolean strict;
	/**
	 * Stays -1 until validatePath runs; buildPath never updates it.
	 */
	private int chainLength = -1;
	private static final String[] strings;
	
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
		// GetBooleanAction reads the boolean system property named by strings[15], wrapped in
		// doPrivileged so the read does not depend on the caller's permissions.
		revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(strings[15]));
	}

	// XORs each character with a repeating five-value key; results are interned because they are compared by reference.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 25;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 113;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	CertChainBuilder(String variant, Collection<X509Certificate> trustedCertificates)
	{
		super(strings[4], variant);
		// A Set argument is kept as the same reference, not copied, so getTrustedCertificates
		// returns the caller's own set.
		if (trustedCertificates instanceof Set<?>)
		{
			this.trustedCerts = (Set<X509Certificate>) trustedCertificates;
		}
		else
		{
			this.trustedCerts = new HashSet<X509Certificate>(trustedCertificates);
		}
		// Each anchor gets null name constraints; an empty collection makes the
		// PKIXBuilderParameters constructor throw, which surfaces as a RuntimeException.
		Set<TrustAnchor> ta = new HashSet<TrustAnchor>();
		Iterator<X509Certificate> iterator = trustedCertificates.iterator();
		while (iterator.hasNext())
		{
			ta.add(new TrustAnchor(iterator.next(), null));
		}
		try
		{
			this.builderParams = new PKIXBuilderParameters(ta, null);
		}
		catch (InvalidAlgorithmParameterException ex)
		{
			throw new RuntimeException(strings[13] + ex.toString(), ex);
		}
		configureRevocation(variant);
		this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
		Iterator<X509Certificate> trustedIterator = trustedCertificates.iterator();
		while (trustedIterator.hasNext())
		{
			X509Certificate trustedCert = trustedIterator.next();
			X500Principal subject = trustedCert.getSubjectX500Principal();
			List<PublicKey> keys;
			if (this.keysBySubject.containsKey(subject))
			{
				keys = this.keysBySubject.get(subject);
			}
			else
			{
				this.keysBySubject.put(subject, keys = new ArrayList<PublicKey>());
			}
			keys.add(trustedCert.getPublicKey());
		}
		try
		{
			certFactory = CertificateFactory.getInstance(strings[8], strings[7]);
		}
		catch (CertificateException ex)
		{
			throw new RuntimeException(strings[6], ex);
		}
		catch (NoSuchProviderException ex)
		{
			throw new RuntimeException(strings[5], ex);
		}
		// The factory and the strict flag are fixed here, so each later call uses the same
		// provider and mode.
		strict = variant.equals(strings[9]);
	}

	/**
	 * Anchors that carry only a name and key, with no certificate, are skipped here and so are
	 * absent from trustedCerts and keysBySubject, though p still holds them. The revocation
	 * setting of p is left as the caller set it.
	 */
	CertChainBuilder(String variant, PKIXBuilderParameters p)
	{
		super(strings[4], variant);
		this.trustedCerts = new HashSet<X509Certificate>();
		Iterator<TrustAnchor> iterator = p.getTrustAnchors().iterator();
		while (iterator.hasNext())
		{
			X509Certificate trustedCert = iterator.next().getTrustedCert();
			if (trustedCert != null)
			{
				this.trustedCerts.add(trustedCert);
			}
		}
		this.builderParams = p;
		this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
		Iterator<X509Certificate> trustedIterator = trustedCerts.iterator();
		while (trustedIterator.hasNext())
		{
			X509Certificate trustedCert = trustedIterator.next();
			X500Principal subject = trustedCert.getSubjectX500Principal();
			List<PublicKey> keys;
			if (this.keysBySubject.containsKey(subject))
			{
				keys = this.keysBySubject.get(subject);
			}
			else
			{
				this.keysBySubject.put(subject, keys = new ArrayList<PublicKey>());
			}
			keys.add(trustedCert.getPublicKey());
		}
		try
		{
			certFactory = CertificateFactory.getInstance(strings[8], strings[7]);
		}
		catch (CertificateException ex)
		{
			throw new RuntimeException(strings[6], ex);
		}
		catch (NoSuchProviderException ex)
		{
			throw new RuntimeException(strings[5], ex);
		}
		strict = variant.equals(strings[9]);
	}

	@Override
    public Collection<X509Certificate> getTrustedCertificates()
	{
		return trustedCerts;
	}

    public int getChainLength()
	{
		return chainLength;
	}

	@SuppressWarnings("boxing")
    private void configureRevocation(String variant)
	{
		// Reference comparison relies on the interned table entries; every other variant turns
		// revocation checking off.
		if (variant == strings[10] || variant == strings[11])
		{
			builderParams.setRevocationEnabled(revocationEnabled);
		}
		else
		{
			builderParams.setRevocationEnabled(false);
		}
	}

	public PKIXBuilderParameters getBuilderParameters()
	{
		return builderParams;
	}

	@Override
	X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> intermediateCertificates, AlgorithmConstraints constraints, Object parameters) throws CertificateException
	{
		if (chain == null || chain.length == 0)
		{
			throw new CertificateException(strings[12]);
		}
		// Working on a clone keeps the checker, date, target constraints and cert stores added
		// below from accumulating on the shared builderParams.
		PKIXBuilderParameters p = (PKIXBuilderParameters) builderParams.clone();
		if (constraints != null)
		{
			p.addCertPathChecker(new AlgorithmChecker(constraints, null, variant));
		}
		X500Principal issuer = null;
		// Walk the chain until a trusted certificate (or a trusted subject/key pair) is reached.
		for (int i = 0; i < chain.length; i++)
		{
			X509Certificate cert = chain[i];
			X500Principal certSubject = cert.getSubjectX500Principal();
			// A break in subject/issuer linkage means the chain is not in order, so the builder is
			// left to find a path from all the certificates.
			if (i != 0 && !certSubject.equals(issuer))
			{
				return buildPath(chain, intermediateCertificates, p);
			}
			if (!trustedCerts.contains(cert))
			{
				// A certificate that is not itself trusted but has a trusted subject and key
				// counts as trusted too, which covers a re-issued root.
				if (keysBySubject.containsKey(certSubject) && keysBySubject.get(certSubject).contains(cert.getPublicKey()))
			{
				if (i == 0)
				{
					return new X509Certificate[] { chain[0] };
				}
				// For [leaf, intermediate, root] with root trusted, i is 2, so [leaf,
				// intermediate] is validated and toCertArray appends the anchor, giving three
				// certificates back.
				X509Certificate[] path = new X509Certificate[i];
				System.arraycopy(chain, 0, path, 0, i);
				return validatePath(path, p);
				}
				issuer = cert.getIssuerX500Principal();
			}
			else
			{
				if (i == 0)
				{
					return new X509Certificate[] { chain[0] };
				}
				X509Certificate[] path = new X509Certificate[i];
				System.arraycopy(chain, 0, path, 0, i);
				return validatePath(path, p);
			}
		}
		// Reached only when no certificate in a well-linked chain is trusted.
		X509Certificate last = chain[chain.length - 1];
		X500Principal lastIssuer = last.getIssuerX500Principal();
		X500Principal lastSubject = last.getSubjectX500Principal();
		// If the last certificate's issuer is a trusted subject, the whole chain is validated
		// against the anchors.
		if (keysBySubject.containsKey(lastIssuer) && verifyWithAnyKey(keysBySubject.get(lastIssuer), last))
		{
			return validatePath(chain, p);
		}
		if (strict)
		{
			if (chain.length > 1)
			{
				X509Certificate[] firstPart = new X509Certificate[chain.length - 1];
				System.arraycopy(chain, 0, firstPart, 0, firstPart.length);
				try
				{
					// The last certificate becomes the only anchor for validating the rest.
					p.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
				}
				catch (InvalidAlgorithmParameterException ex)
				{
					throw new CertificateException(ex);
				}
				// The result of this check only decides which exception leaves the method. A
				// failure throws from validatePath, while success still reaches the noValidPath
				// throw below.
				validatePath(firstPart, p);
			}
			throw new ChainValidationException(ChainValidationException.noValidPath);
		}
		return buildPath(chain, intermediateCertificates, p);
	}

	private boolean verifyWithAnyKey(List<PublicKey> keys, X509Certificate cert)
	{
		// Each key is tried in turn, and a failing verify is ignored, so the first key that
		// verifies the signature gives true.
		if (strict)
		{
			Iterator<PublicKey> iterator = keys.iterator();
			while (iterator.hasNext())
			{
				PublicKey pk = iterator.next();
				try
				{
					cert.verify(pk);
					return true;
				}
				catch (Exception ex)
				{
				}
			}
			return false;
		}
		else
		{
			// Outside strict mode, having the issuer's subject in the map is enough.
			return true;
		}
	}

	private static X509Certificate[] toCertArray(CertPath path, TrustAnchor ta) throws CertificateException
	{
		List<? extends Certificate> certList = path.getCertificates();
		// One extra slot holds the anchor certificate; toArray fills the first entries because the
		// array is large enough. For example, a path of 2 gives an array of 3.
		X509Certificate[] certs = new X509Certificate[certList.size() + 1];
		certList.toArray(certs);
		X509Certificate trustedCert = ta.getTrustedCert();
		if (trustedCert == null)
		{
			throw new ChainValidationException(strings[0]);
		}
		certs[certs.length - 1] = trustedCert;
		return certs;
	}

	private void applyDate(PKIXBuilderParameters p)
	{
		// With no validation date set, the parameters keep their own date.
		if (validationDate != null)
		{
			p.setDate(validationDate);
		}
	}

	private X509Certificate[] validatePath(X509Certificate[] certificates, PKIXBuilderParameters p) throws CertificateException
	{
		try
		{
			applyDate(p);
			CertPathValidator validator = CertPathValidator.getInstance(strings[4], strings[3]);
			CertPath path = certFactory.generateCertPath(Arrays.asList(certificates));
			// Set before validate runs, so it holds the attempted length even when validation then
			// fails.
			chainLength = certificates.length;
			return toCertArray(path, ((PKIXCertPathValidatorResult) validator.validate(path, p)).getTrustAnchor());
		}
		catch (GeneralSecurityException ex)
		{
			throw new ChainValidationException(strings[14] + ex.toString(), ex);
		}
	}

	private X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> intermediateCertificates, PKIXBuilderParameters p) throws CertificateException
	{
		try
		{
			applyDate(p);
			X509CertSelector targetConstraints = new X509CertSelector();
			// Pinning the target to chain[0] makes the builder end its path at that exact
			// certificate.
			targetConstraints.setCertificate(chain[0]);
			p.setTargetCertConstraints(targetConstraints);
			Collection<X509Certificate> allCertificates = new ArrayList<X509Certificate>();
			allCertificates.addAll(Arrays.asList(chain));
			// A null intermediate collection is allowed; then only the chain itself is offered to
			// the builder.
			if (intermediateCertificates != null)
			{
				allCertificates.addAll(intermediateCertificates);
			}
			p.addCertStore(CertStore.getInstance(strings[2], new CollectionCertStoreParameters(allCertificates), strings[3]));
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance(strings[4], strings[3]).build(p);
			return toCertArray(result.getCertPath(), result.getTrustAnchor());
		}
		catch (GeneralSecurityException ex)
		{
			throw new ChainValidationException(strings[1] + ex.toString(), ex);
		}
	}
}
