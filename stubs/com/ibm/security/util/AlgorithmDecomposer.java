/*
 * Stand-in for the maker's algorithm-name decomposer, which is not
 * available. It hands on to the JDK's own, which splits a name such as
 * SHA256withRSA into its parts.
 */
package com.ibm.security.util;

public class AlgorithmDecomposer extends sun.security.util.AlgorithmDecomposer
{
}
