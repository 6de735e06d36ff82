/*
 * Validates peer X.509 certificate chains during TLS handshakes as a trust manager whose trust
 * anchors come from a KeyStore or from PKIX builder parameters. Every client or server check entry
 * point funnels into one of two checkTrusted routines, one for sockets and one for engines. Each
 * routine picks a cached client or server Validator and optionally checks the peer host name
 * against the leaf certificate. It then builds algorithm constraints from the handshake session,
 * validates the chain, and applies compliance-policy checks to the validated result. The two
 * validators are the only state that changes after construction; the trusted certificate set is
 * fixed once built.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.PolicyChecker;
import com.ibm.jsse2.util.TrustStoreUtil;
import com.ibm.jsse2.util.Validator;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Both constructors leave the object ready for concurrent use, since later calls only read final
 * fields or go through the guarded validator cache.
 */
@SuppressWarnings("deprecation")
final class CertPathTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
    /**
     * The type of validator to use when validating certificate chains.
     */
    private final String validatorType;

    /**
     * Our list of trusted X509Certificates
     */
    private final Collection<X509Certificate> trustedCerts;

    /**
     * The PKIX parameters used to create the validators, or null.
     */
    private final PKIXBuilderParameters pkixParams;

    /**
     * Our client certificate validator.
     */
    private volatile Validator clientValidator;

    /**
     * Our server certificate validator.
     */
    private volatile Validator serverValidator;

    /**
     * Null when debugging is off; every use below checks for null before printing.
     */
    private static final Debug debug;

    /**
     * Message and key table filled once by the static initializer and indexed by position
     * throughout; all 23 entries exist before any instance can be built.
     */
    private static final String[] strings;

    static {
        // Each slot runs through both decoding steps in order, then the table is published and the
        // debug handle is obtained from one more decoded value.
        String[] decoded = new String[23];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decodeString(decodeChars(""));
        }
        strings = decoded;
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }

    /**
     * Construct a trust manager using the given KeyStore to look up trust
     * anchors.
     */
    CertPathTrustManager(String validatorType, KeyStore ks) throws KeyStoreException {
        // pkixParams stays null on this path, so loadValidator later builds validators from
        // trustedCerts.
        this.validatorType = validatorType;
        pkixParams = null;
        // A null KeyStore yields an empty, immutable trust set rather than an error, so
        // getAcceptedIssuers then returns a zero-length array.
        if (ks == null) {
            trustedCerts = Collections.emptySet();
        } else {
            trustedCerts = TrustStoreUtil.getTrustedCerts(ks);
        }
        printTrustedCerts();
    }

    /**
     * Construct a trust manager with PKIXBuilderParameters
     */
    CertPathTrustManager(String validatorType, PKIXBuilderParameters pkixParams) {
        this.validatorType = validatorType;
        this.pkixParams = pkixParams;
        // The server validator is built eagerly here because the trusted set is read back from it;
        // the client validator is still created on first use by selectValidator.
        Validator validator = loadValidator(strings[14]);
        trustedCerts = validator.getTrustedCertificates();
        serverValidator = validator;
        printTrustedCerts();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The two-argument forms pass a null Socket, so checkTrusted skips endpoint identification
        // and validates with null algorithm constraints.
        checkTrusted(chain, authType, (Socket) null, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, (Socket) null, false);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh array is filled on each call, so callers that modify the result do not touch
        // trustedCerts.
        X509Certificate[] rc = new X509Certificate[trustedCerts.size()];
        trustedCerts.toArray(rc);
        return rc;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkTrusted(chain, authType, socket, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkTrusted(chain, authType, socket, false);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkTrusted(chain, authType, engine, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkTrusted(chain, authType, engine, false);
    }

    /**
     * Rejecting a null or empty chain here is what lets both checkTrusted routines read chain[0]
     * without their own length check.
     */
    private Validator selectValidator(X509Certificate[] chain, String authType, boolean client) {
        /*
         * Check parameters
         */
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException(strings[13]);
        } else if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(strings[15]);
        }

        /*
         * Get the Certificate Path Validator
         */
        Validator validator = null;
        if (client) {
            // The volatile read lets callers skip locking once a validator exists; the second read
            // inside the lock stops two racing threads from each building one.
            validator = clientValidator;
            if (validator == null) {
                synchronized (this) {
                    validator = clientValidator;
                    if (validator == null) {
                        clientValidator = validator = loadValidator(strings[16]);
                    }
                }
            }
        } else {
            validator = serverValidator;
            if (validator == null) {
                synchronized (this) {
                    validator = serverValidator;
                    if (validator == null) {
                        serverValidator = validator = loadValidator(strings[14]);
                    }
                }
            }
        }

        return validator;
    }

    @SuppressWarnings("restriction")
    private void checkTrusted(X509Certificate[] chain, String authType, Socket socket, boolean client) throws CertificateException {

        // Argument checks and validator lookup happen first, even when no socket is given.
        Validator validator = selectValidator(chain, authType, client);

        AlgorithmConstraints algorithmConstraints = null;
        // Host-name and constraint setup apply only to a connected SSLSocket; a null, unconnected
        // or plain socket falls through with null constraints.
        if ((socket != null) && socket.isConnected() && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLSession session = sslSocket.getHandshakeSession();
            // A connected socket that is not mid-handshake has no handshake session, so the check
            // fails instead of continuing without session data.
            if (session == null) {
                throw new CertificateException(strings[18]);
            }

            /*
             * check the endpoint identity
             */

            String identityAlg = sslSocket.getSSLParameters().
                    getEndpointIdentificationAlgorithm();
            // Endpoint identification runs only when the socket parameters name an algorithm, and
            // it runs before path validation.
            if (identityAlg != null && identityAlg.length() != 0) {
                checkEndpointIdentity(session.getPeerHost(), chain[0],
                        identityAlg);
            }

            /*
             * create the algorithm constraints
             */
            if (ProtocolVersion.forName(session.getProtocol()).v
                    >= ProtocolVersion.TLS_v1_2.v) {
                // For TLS 1.2 and later, an ExtendedSSLSession supplies the locally supported
                // signature algorithms to narrow the constraints; older protocols and other
                // sessions build constraints from the socket alone.
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession = (ExtendedSSLSession) session;

                    /*
                     * Use the locally supported signature algorithms of the session.
                     */
                    String[] localSupportedSignAlgs =
                            extSession.getLocalSupportedSignatureAlgorithms();
                    algorithmConstraints = new JsseAlgorithmConstraints(sslSocket, localSupportedSignAlgs, false);
                } else {
                    algorithmConstraints = new JsseAlgorithmConstraints(sslSocket, false);
                }
            } else {
                algorithmConstraints = new JsseAlgorithmConstraints(sslSocket, false);
            }
        }

        /*
         * Validate the certificate path
         */
        X509Certificate[] checkedChain = null;
        // Server chains are validated with the caller's auth type, while client chains pass null
        // in its place.
        if (client) {
            checkedChain = validateChain(validator, chain, algorithmConstraints, null);
        } else {
            checkedChain = validateChain(validator, chain, algorithmConstraints, authType);
        }
        // Policy checks run on the chain the validator returned, not on the array received from
        // the peer.
        checkAlgorithmConstraints(checkedChain, algorithmConstraints);
        if (debug != null && Debug.isOn(strings[2])) {
            System.out.println(strings[17]);
            // Debug output prints only the last certificate of the validated chain.
            System.out.println(checkedChain[checkedChain.length - 1]);
        }
    }

    /**
     * SSLEngine-specific method for checking trust.
     */
    private void checkTrusted(X509Certificate[] chain, String authType, SSLEngine engine, boolean client) throws CertificateException {
        // Same sequence as the socket variant, except that any non-null engine qualifies; there is
        // no connected test.
        Validator validator = selectValidator(chain, authType, client);

        AlgorithmConstraints algorithmConstraints = null;
        if (engine != null) {
            SSLSession session = engine.getHandshakeSession();
            // An engine with no handshake session in progress fails the check.
            if (session == null) {
                throw new CertificateException(strings[18]);
            }

            /*
             * check the endpoint identity
             */
            String identityAlg = engine.getSSLParameters().
                    getEndpointIdentificationAlgorithm();
            if (identityAlg != null && identityAlg.length() != 0) {
                checkEndpointIdentity(session.getPeerHost(), chain[0],
                        identityAlg);
            }

            /*
             * create the algorithm constraints
             */
            if (ProtocolVersion.forName(session.getProtocol()).v
                    >= ProtocolVersion.TLS_v1_2.v) {
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession = (ExtendedSSLSession) session;

                    /*
                     * Use the locally supported signature algorithms of the session.
                     */
                    String[] localSupportedSignAlgs =
                            extSession.getLocalSupportedSignatureAlgorithms();
                    algorithmConstraints = new JsseAlgorithmConstraints(engine, localSupportedSignAlgs, false);
                } else {
                    algorithmConstraints = new JsseAlgorithmConstraints(engine, false);
                }
            } else {
                algorithmConstraints = new JsseAlgorithmConstraints(engine, false);
            }
        }

        /*
         * Validate the certificate path
         */
        X509Certificate[] checkedChain = null;
        if (client) {
            checkedChain = validateChain(validator, chain, algorithmConstraints, null);
        } else {
            checkedChain = validateChain(validator, chain, algorithmConstraints, authType);
        }
        checkAlgorithmConstraints(checkedChain, algorithmConstraints);
        if (debug != null && Debug.isOn(strings[2])) {
            System.out.println(strings[17]);
            System.out.println(checkedChain[checkedChain.length - 1]);
        }
    }

    /**
     * Print the trusted certificates.
     */
    private void printTrustedCerts() {
        // Prints a block per trusted certificate only when debugging is enabled; otherwise
        // construction prints nothing.
        if (debug != null && Debug.isOn(strings[2])) {
            for (X509Certificate cert : trustedCerts) {
                System.out.println(strings[8]);
                System.out.println(strings[10] + cert.getSubjectX500Principal());
                System.out.println(strings[11] + cert.getIssuerX500Principal());
                // The serial number is printed in hexadecimal, so serial 255 appears as ff.
                System.out.println(strings[9] + cert.getPublicKey().getAlgorithm() + strings[7] + cert.getSerialNumber().toString(16));
                System.out.println(strings[12] + cert.getNotBefore() + strings[6] + cert.getNotAfter());
                System.out.println();
            }
        }
    }

    /**
     * Load the validators to use.
     */
    private Validator loadValidator(String variant) {
        Validator validator = null;

        // Parameters given at construction take precedence; without them the validator is built
        // from the trusted certificate set.
        if (pkixParams == null) {
            validator = Validator.getInstance(
                    validatorType, variant, trustedCerts);
        } else {
            validator = Validator.getInstance(
                    validatorType, variant, pkixParams);
        }
        return validator;
    }

    /**
     * Validate the chain.
     */
    private static X509Certificate[] validateChain(Validator validator, X509Certificate[] chain,
            AlgorithmConstraints algorithmConstraints, String authType)
            throws CertificateException {
        // The second argument to validate is always null here, and the returned array becomes the
        // checked chain used by the policy checks.
        return validator.validate(chain, null, algorithmConstraints, authType);
    }

    /*
     * Check that the peer certificate matches the host name for the given
     * endpoint identification algorithm, if any.
     */
    @SuppressWarnings("restriction")
    static void checkEndpointIdentity(String hostname,
            X509Certificate cert, String algorithm)
            throws CertificateException {

        // An absent or empty algorithm name means no identity check at all.
        if (algorithm == null || algorithm.length() == 0) {
            return;
        }

        if (hostname != null && hostname.startsWith("") && hostname.endsWith("")) {
            hostname = hostname.substring(1, hostname.length() - 1);
        }
        // Names compare case-insensitively: one name selects checker type 1, two others share type
        // 2, and any other name fails with the name appended to the message.
        if (algorithm.equalsIgnoreCase(strings[22])) {
            HostnameChecker.getInstance((byte) 1).match(hostname, cert);
        } else if (algorithm.equalsIgnoreCase(strings[21]) ||
                algorithm.equalsIgnoreCase(strings[20])) {
            HostnameChecker.getInstance((byte) 2).match(hostname, cert);
        } else {
            throw new CertificateException(strings[19] + algorithm);
        }
    }

    /**
     * Applies whichever compliance level is active to the validated chain minus its last
     * certificate.
     */
    private void checkAlgorithmConstraints(
            X509Certificate[] checkedChain,
            AlgorithmConstraints constraints) throws CertificateException {

        // A single-certificate chain leaves nothing to check once the last entry is dropped.
        if (checkedChain.length == 1) {
            return;
        }

        // Check the chain without its last certificate
        X509Certificate[] caCerts =
                new X509Certificate[checkedChain.length - 1];
        // Copies every entry but the last; a checked chain of three yields caCerts holding indices
        // 0 and 1.
        for (int i = 0; i < checkedChain.length - 1; i++) {
            caCerts[i] = checkedChain[i];
        }

        // level 1: SP 800-131 strict, level 2: SP 800-131 transitional
        if (CompliancePolicy.getLevel() == 1) {
            if (!PolicyChecker.isCompliant(
                    caCerts, PolicyChecker.PolicyLevel.SP800_131_STRICT, constraints)) {
                if (debug != null && Debug.isOn(strings[2])) {
                    System.out.println(strings[4]);
                }

                throw new CertificateException(strings[5]);
            }
        } else if (CompliancePolicy.getLevel() == 2) {
            if (!PolicyChecker.isCompliant(
                    caCerts, PolicyChecker.PolicyLevel.SP800_131_TRANS, constraints)) {
                if (debug != null && Debug.isOn(strings[2])) {
                    System.out.println(strings[3]);
                }

                throw new CertificateException(strings[1]);
            }
        } else if (CompliancePolicy.getSuiteBLevel() != 0) {
            switch (CompliancePolicy.getSuiteBLevel()) {
                case 1:
                    // Level 1 accepts a chain meeting the 128-bit profile under the session
                    // constraints, or else the 192-bit profile checked with null constraints; a
                    // chain failing SUITEB_128 but passing SUITEB_192 is accepted.
                    if (!PolicyChecker.isCompliant(caCerts,
                            PolicyChecker.PolicyLevel.SUITEB_128, constraints)
                            && !PolicyChecker.isCompliant(caCerts,
                                    PolicyChecker.PolicyLevel.SUITEB_192, null)) {

                        if (debug != null && Debug.isOn(strings[2])) {
                            debug.println(strings[0]);
                        }

                        throw new CertificateException(strings[0]);
                    }
                    break;
                // Level 2 accepts only the 192-bit profile, checked against the session
                // constraints.
                case 2:
                    if (!PolicyChecker.isCompliant(caCerts,
                            PolicyChecker.PolicyLevel.SUITEB_192, constraints)) {

                        if (debug != null && Debug.isOn(strings[2])) {
                            debug.println(strings[0]);
                        }

                        throw new CertificateException(strings[0]);
                    }
                    break;
                // Any other Suite B level imposes no check.
                default:
                    break;
            }
        }
    }

    /**
     * First step of decoding a string constant.
     */
    private static char[] decodeChars(String s) {
        // Returns the array unchanged unless it holds exactly one character, in which case that
        // character is XORed with 0x42 in place.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x42;
        return chars;
    }

    /**
     * Second step of decoding a string constant.
     */
    private static String decodeString(char[] chars) {
        // XORs each character in place with a key chosen by its index modulo 5; index 7 gives 7 %
        // 5 = 2 and so key 47. The result is interned, so equal decoded values share one String
        // instance.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
