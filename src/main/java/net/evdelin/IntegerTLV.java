/*
 * Holds a signed integer under tag 2 as minimal big-endian two's-complement bytes, and reads it
 * back as a BigInteger.
 */
package net.evdelin;

import java.math.BigInteger;

/**
 * INTEGER 2.
 */
public class IntegerTLV extends PrimitiveTLV
{
	public static final byte INTEGER_TYPE = 2;

	IntegerTLV (final byte[] value)
	{
		super(INTEGER_TYPE, value);
	}

	public IntegerTLV(int value)
	{
		// For example, 128 becomes 00 80 and -1 becomes FF.
		this(BigInteger.valueOf(value).toByteArray()); 
	}

	@Override
	protected String getTypeName()
	{
		return "INTEGER";
	}

	public BigInteger getValueAsBigInteger()
	{
		return new BigInteger(getValue());
	}
}
