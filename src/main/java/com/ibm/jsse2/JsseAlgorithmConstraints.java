/*
 * Decides whether a TLS algorithm or key may be used by checking it against up to five constraint
 * sources in a fixed order: an optional allow-list, the constraints taken from a socket or engine,
 * two property-driven disabled lists, and a list chosen by the compliance level. Each permits
 * overload stops at the first source that refuses, so later sources never see a rejected request.
 * The shared disabled-list objects are static and built once at class load, while the allow-list,
 * socket constraints and legacy flag are set per instance by the constructors.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class JsseAlgorithmConstraints implements AlgorithmConstraints {
	
	// Masked property names: [0] for the legacy list, [1] for the main disabled list
	private static final String[] PROPERTY_NAMES = new String[] {
		decode(""),
		decode("")
	};
	
	/**
	 * Read once at construction from the socket's or engine's parameters, so later changes to
	 * those parameters are not seen by this instance; it stays null when no socket or engine is
	 * given.
	 */
	private AlgorithmConstraints socketConstraints = null;
	private AlgorithmConstraints allowList = null;
	/**
	 * Defaults to true; every constructor can only turn it off, and when false the legacy disabled
	 * list is skipped in all three permits overloads.
	 */
	private boolean legacyCheck = true;
	
	/**
	 * Neither shared instance has an allow-list or socket constraints; the restricted one also has
	 * its legacy check turned off.
	 */
	static final AlgorithmConstraints defaultConstraints = new JsseAlgorithmConstraints((AlgorithmConstraints)null);
	static final AlgorithmConstraints restrictedConstraints = new JsseAlgorithmConstraints((SSLSocket)null, false);
	
	/**
	 * Declared after PROPERTY_NAMES on purpose: static fields are set in textual order, so the
	 * property name array must already be filled when this initializer reads it.
	 */
	private static final AlgorithmConstraints disabledConstraints = new DisabledAlgorithmConstraints(
            PROPERTY_NAMES[1],
            new LegacyAlgorithmDecomposer());
	
	private static final AlgorithmConstraints legacyDisabledConstraints = new DisabledAlgorithmConstraints(
            PROPERTY_NAMES[0],
            new LegacyAlgorithmDecomposer(true));
	
	private static final AlgorithmConstraints jsseDisabledConstraints = new JsseDisabledConstraints(
            null,
            new LegacyAlgorithmDecomposer(true));

	// Strings are stored XOR-masked with a repeating five-value key
	private static String decode(String masked) {
		// Each character is XORed with the key value at position i mod 5, so index 7 uses the
		// third value, 24, and the result is interned.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 24;
					break;
				case 3:
					mask = 109;
					break;
				default:
					mask = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static class JsseDisabledConstraints extends DisabledAlgorithmConstraints
	{
	    // Masked exception messages: [0] missing algorithm, [1] missing primitive
	    private static final String[] MESSAGES = new String[] {
	        decode(""),
	        decode("")
	    };

	    private static final String[] sp800131StrictAlgorithms = new String[] {
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode("")
	    };
	    
	    private static final String[] sp800131TransitionAlgorithms = new String[] {
	        decode("")
	    };

	    private static final String[] suiteB128Algorithms = new String[] {
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode("")
	    };

	    private static final String[] suiteB192Algorithms = new String[] {
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode(""),
	        decode("")
	    };
	    
	    private static String[] selectedAlgorithms;
	    
	    //static to determine which restricted list to source
	    static {
	        // Compliance level is tested before the Suite B level, so a level of 1 or 2 wins even
	        // if a Suite B level is also set; if none matches, the list is empty.
	        if (CompliancePolicy.getLevel() == 1) {
	            selectedAlgorithms = sp800131StrictAlgorithms;
	        } else if (CompliancePolicy.getLevel() == 2) {
	            selectedAlgorithms = sp800131TransitionAlgorithms;
	        } else if (CompliancePolicy.getSuiteBLevel() == 1) {
	            selectedAlgorithms = suiteB128Algorithms;
	        } else if(CompliancePolicy.getSuiteBLevel() == 2) {
	            selectedAlgorithms = suiteB192Algorithms;
	        } else {
	            selectedAlgorithms = new String[0];
	        }
	    }
	  
	    private JsseDisabledConstraints(String[] algorithms, AlgorithmDecomposer decomposer)
	    {
	        // Passes selectedAlgorithms, fixed by the static block, which has already run because
	        // class initialization comes before the first instance is built.
	        super(selectedAlgorithms, decomposer);
	    }
	    
	    @Override
	    public final boolean permits(Set<CryptoPrimitive> primitives, 
	            String algorithm, AlgorithmParameters parameters) {

	        // Rejects a missing or empty primitive set before any lookup; the algorithm name is
	        // not checked for null here.
	        if ((primitives == null) || primitives.isEmpty()) {
	            throw new IllegalArgumentException(MESSAGES[1]);
	        }

	        // Matches the name, split into parts by the decomposer field inherited from the
	        // superclass, against the compliance list.
	        return checkAlgorithm(selectedAlgorithms, algorithm, decomposer);
	    }
	    
	    @Override
	    public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
	        // The key-only check goes through checkConstraints with an empty algorithm name and no
	        // parameters.
	        return checkConstraints(primitives, "", key, null);
	    }

	    @Override
	    public final boolean permits(Set<CryptoPrimitive> primitives,
	            String algorithm, Key key, AlgorithmParameters parameters) {
	        if ((algorithm == null) || (algorithm.length() == 0)) {
	            throw new IllegalArgumentException(MESSAGES[0]);
	        }

	        return checkConstraints(primitives, algorithm, key, parameters);
	    }

	    // Two-stage unmasking: a single-character string is pre-masked, then a repeating five-value key applies
	    private static String decode(String masked) {
	        char[] chars = masked.toCharArray();
	        // A one-character input gets an extra XOR with 0x57 before the loop, so its net mask
	        // at index 0 is 0x57 XOR 42, which is 125.
	        if (chars.length == 1) {
	            chars[0] ^= 0x57;
	        }
	        for (int i = 0; i < chars.length; i++) {
	            int mask;
	            switch (i % 5) {
	                case 0:
	                    mask = 42;
	                    break;
	                case 1:
	                    mask = 93;
	                    break;
	                case 2:
	                    mask = 42;
	                    break;
	                case 3:
	                    mask = 106;
	                    break;
	                default:
	                    mask = 87;
	                    break;
	            }
	            chars[i] = (char) (chars[i] ^ mask);
	        }
	        return new String(chars).intern();
	    }
	}

	JsseAlgorithmConstraints(AlgorithmConstraints constraints) {
		socketConstraints = constraints;
	}
	
	/**
	 * A null socket leaves socketConstraints null, so only the static disabled lists apply.
	 */
	JsseAlgorithmConstraints(SSLSocket socket, boolean legacyCheck) {
		if(socket != null) {
			socketConstraints = socket.getSSLParameters().getAlgorithmConstraints();
		}
		
		if(!legacyCheck) {
			this.legacyCheck = false;
		}
	}
	
	JsseAlgorithmConstraints(SSLEngine engine, boolean legacyCheck) {
		if(engine != null) {
			socketConstraints = engine.getSSLParameters().getAlgorithmConstraints();
		}
		
		if(!legacyCheck) {
			this.legacyCheck = false;
		}
	}
	
	/**
	 * The allow-list is built only when the socket is non-null; with a null socket the given names
	 * are not used and no allow-list check happens.
	 */
	JsseAlgorithmConstraints(SSLSocket socket, String[] allowedAlgorithms, boolean legacyCheck) {
		if(socket != null) {
			socketConstraints = socket.getSSLParameters().getAlgorithmConstraints();
			allowList = new AlgorithmAllowList(allowedAlgorithms);
		}
		
		if(!legacyCheck) {
			this.legacyCheck = false;
		}
	}
	
	JsseAlgorithmConstraints(SSLEngine engine, String[] allowedAlgorithms, boolean legacyCheck) {
		if(engine != null) {
			socketConstraints = engine.getSSLParameters().getAlgorithmConstraints();
			allowList = new AlgorithmAllowList(allowedAlgorithms);
		}
		
		if(!legacyCheck) {
			this.legacyCheck = false;
		}
	}
	
	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
		// Starts as permitted and each stage runs only while the result is still true, so the
		// first refusal decides and skips all later stages.
		boolean isPermitted = true;
		
		if(allowList != null) {
			// Runs first, so its argument checks can throw IllegalArgumentException before any
			// other source is asked.
			isPermitted = allowList.permits(primitives, algorithm, parameters);
		}
		
		if(isPermitted && (socketConstraints != null)) {
			isPermitted = socketConstraints.permits(primitives, algorithm, parameters);
		}
		
		if(isPermitted) {
			isPermitted = disabledConstraints.permits(primitives, algorithm, parameters);
		}
		
		if(isPermitted && legacyCheck) {
			isPermitted = legacyDisabledConstraints.permits(primitives, algorithm, parameters);
		}
		
		if(isPermitted) {
			isPermitted = jsseDisabledConstraints.permits(primitives, algorithm, parameters);
		}
		
		return isPermitted;
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
		// Same short-circuit chain as the algorithm overload, but the allow-list stage always
		// permits a bare key.
		boolean isPermitted = true;
		
		if(allowList != null) {
			isPermitted = allowList.permits(primitives, key);
		}
		
		if(isPermitted && (socketConstraints != null)) {
			isPermitted = socketConstraints.permits(primitives, key);
		}
		
		if(isPermitted) {
			isPermitted = disabledConstraints.permits(primitives, key);
		}
		
		if(isPermitted && legacyCheck) {
			isPermitted = legacyDisabledConstraints.permits(primitives, key);
		}
		
		if(isPermitted) {
			isPermitted = jsseDisabledConstraints.permits(primitives, key);
		}
		
		return isPermitted;
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
		// Follows the same order; the disabled lists receive the key and parameters together with
		// the name.
		boolean isPermitted = true;
		
		if(allowList != null) {
			isPermitted = allowList.permits(primitives, algorithm, key, parameters);
		}
		
		if(isPermitted && (socketConstraints != null)) {
			isPermitted = socketConstraints.permits(primitives, algorithm, key, parameters);
		}
		
		if(isPermitted) {
			isPermitted = disabledConstraints.permits(primitives, algorithm, key, parameters);
		}
		
		if(isPermitted && legacyCheck) {
			isPermitted = legacyDisabledConstraints.permits(primitives, algorithm, key, parameters);
		}
		
		if(isPermitted) {
			isPermitted = jsseDisabledConstraints.permits(primitives, algorithm, key, parameters);
		}
		
		return isPermitted;
	}
	
	/**
	 * Permits only names found in a fixed list, comparing case-insensitively after cutting off any
	 * suffix that follows a separator.
	 */
	private static class AlgorithmAllowList implements AlgorithmConstraints {

		// Masked strings: [0] missing algorithm message, [1] name separator, [2] missing primitive message
		private static final String[] TEXTS = new String[] {
			decode(""),
			decode(""),
			decode("")
		};

		private String[] allowedAlgorithms;
		
		AlgorithmAllowList(String[] allowedAlgorithms) {
			
			if(allowedAlgorithms != null) {
				// Cloned so that changes the caller makes to its array later do not alter the
				// list.
				this.allowedAlgorithms = allowedAlgorithms.clone();
			} else {
				this.allowedAlgorithms = null;
			}
		}

		@Override
		public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
			 if ((algorithm == null) || (algorithm.length() == 0)) {
		            throw new IllegalArgumentException(TEXTS[0]);
		     }
			 
			 if ((primitives == null) || primitives.isEmpty()) {
		            throw new IllegalArgumentException(TEXTS[2]);
		     }
			 
			 // A null or empty list refuses every algorithm, but only after the argument checks
			 // above have passed.
			 if(allowedAlgorithms == null || allowedAlgorithms.length == 0) {
				 return false;
			 }
			 
		     int k = algorithm.indexOf(TEXTS[1]);
		     // The cut happens only when the separator is found after index 0; a name that begins
		     // with the separator, or lacks it, is compared whole.
		     if(k > 0) {
		    	 algorithm = algorithm.substring(0, k);
		     }
		     
		     for(String allowedAlgorithm : allowedAlgorithms) {
		    	 if(algorithm.equalsIgnoreCase(allowedAlgorithm)) {
		    		 return true;
		    	 }
		     }
		     
			 return false;
		}

		@Override
		public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
			// Key-only checks are not filtered by name, so this stage never refuses a key.
			return true;
		}

		@Override
		public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
			if ((algorithm == null) || (algorithm.length() == 0)) {
	            throw new IllegalArgumentException(TEXTS[0]);
	        }
			
			// The key is not examined; only the name and the primitives decide, through the
			// three-argument overload.
			return permits(primitives, algorithm, parameters);
		}

		// Strings are stored XOR-masked with a repeating five-value key
		private static String decode(String masked) {
			char[] chars = masked.toCharArray();
			// Same scheme as the outer decode but with this class's own five key values, so
			// position 5 reuses the first value, 23.
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 119;
						break;
					case 2:
						mask = 91;
						break;
					case 3:
						mask = 19;
						break;
					default:
						mask = 121;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			return new String(chars).intern();
		}
	}
}
