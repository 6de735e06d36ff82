/*
 * Stand-in for the maker's disabled-algorithm constraints, which are not
 * available. Built from a security property, it hands on to the JDK's own,
 * which reads and applies that property's list.
 */
package com.ibm.security.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

/**
 * Refuses the algorithms of a list, and those of which one part is listed.
 */
public class DisabledAlgorithmConstraints implements AlgorithmConstraints
{
  protected final AlgorithmDecomposer decomposer;

  // The disabled algorithms where no security property is read.
  private final String[] algorithms;

  // The JDK's constraints for the security property, or null.
  private final AlgorithmConstraints propertyConstraints;

  public DisabledAlgorithmConstraints(String securityPropertyName, AlgorithmDecomposer decomposer)
  {
    this.decomposer = decomposer;
    this.algorithms = null;
    this.propertyConstraints = new sun.security.util.DisabledAlgorithmConstraints(securityPropertyName, decomposer);
  }

  public DisabledAlgorithmConstraints(String[] algorithms, AlgorithmDecomposer decomposer)
  {
    this.decomposer = decomposer;
    this.algorithms = algorithms.clone();
    this.propertyConstraints = null;
  }

  @Override
  public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters)
  {
    if (propertyConstraints != null)
    {
      return propertyConstraints.permits(primitives, algorithm, parameters);
    }
    return checkAlgorithm(algorithms, algorithm, decomposer);
  }

  @Override
  public boolean permits(Set<CryptoPrimitive> primitives, Key key)
  {
    if (propertyConstraints != null)
    {
      return propertyConstraints.permits(primitives, key);
    }
    return checkConstraints(primitives, "", key, null);
  }

  @Override
  public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters)
  {
    if (propertyConstraints != null)
    {
      return propertyConstraints.permits(primitives, algorithm, key, parameters);
    }
    return checkConstraints(primitives, algorithm, key, parameters);
  }

  /**
   * Returns false where the algorithm or one of its parts is listed,
   * ignoring case.
   */
  protected boolean checkAlgorithm(String[] algorithms, String algorithm, AlgorithmDecomposer decomposer)
  {
    Set<String> parts = decomposer.decompose(algorithm);
    for (String disabled : algorithms)
    {
      if (disabled.equalsIgnoreCase(algorithm))
      {
        return false;
      }
      for (String part : parts)
      {
        if (disabled.equalsIgnoreCase(part))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns false where the algorithm, when given, or the key's algorithm is
   * disabled.
   */
  protected boolean checkConstraints(Set<CryptoPrimitive> primitives, String algorithm, Key key,
      AlgorithmParameters parameters)
  {
    if ((algorithm != null) && (algorithm.length() != 0) && !permits(primitives, algorithm, parameters))
    {
      return false;
    }
    return permits(primitives, key.getAlgorithm(), null);
  }
}
