/*
 * Stand-in for the maker's hex dump encoder, which is not available. It
 * hands on to the JDK's own.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder
{
}
