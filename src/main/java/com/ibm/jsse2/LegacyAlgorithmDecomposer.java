package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decomposes algorithm names into their parts and, unless only X.509 names
 * are to be decomposed, TLS cipher-suite names into their key-exchange,
 * cipher and MAC names.
 */
final class LegacyAlgorithmDecomposer extends AlgorithmDecomposer {

	private final boolean onlyX509;

	LegacyAlgorithmDecomposer() {
		this(false);
	}

	LegacyAlgorithmDecomposer(boolean onlyX509) {
		this.onlyX509 = onlyX509;
	}

	@Override
	public Set<String> decompose(String algorithm) {
		if (onlyX509 || !(algorithm.startsWith("TLS_") || algorithm.startsWith("SSL_"))) {
			return super.decompose(algorithm);
		}
		// such as TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, or TLS_AES_128_GCM_SHA256
		Set<String> parts = new HashSet<String>();
		int with = algorithm.indexOf("_WITH_");
		String rest = algorithm.substring(with < 0 ? 4 : with + 6);
		if (with > 4) {
			String keyExchange = algorithm.substring(4, with);
			parts.add(keyExchange);
			parts.addAll(Arrays.asList(keyExchange.split("_")));
		}
		int macStart = rest.lastIndexOf('_');
		if (macStart < 0) {
			parts.add(rest);
			return parts;
		}
		String cipher = rest.substring(0, macStart);
		parts.add(cipher);
		parts.add(cipher.split("_")[0]);
		parts.add(rest.substring(macStart + 1));
		return parts;
	}
}
