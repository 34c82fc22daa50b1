/*
 * Base for single-value TLVs: stores a one-byte tag and raw value bytes, encodes them as tag,
 * length and value, and offers hex and string forms. createFromType maps a decoded tag to the
 * matching subclass.
 */
package net.evdelin;

import java.util.Arrays;

public abstract class PrimitiveTLV implements TLV
{
	private byte type;
	private byte[] value;

	protected PrimitiveTLV(byte type, byte[] value)
	{
		this.type  = type;
		// The array is kept as given, and getValue returns that same array, so a caller that
		// changes it also changes this TLV and its encoding.
		this.value = value;
	}

	public byte getType()
	{
		return type;
	}

	public byte[] getValue()
	{
		return value;
	}

	public byte[] encode()
	{
		// If encodeLength returns one byte, a 3-byte value encodes as 1 + 1 + 3 = 5 bytes: the
		// tag, the length byte, then the value.
		final byte[] lengthBytes = SnmpUtils.encodeLength(value.length);
		final int headerLength = 1 + lengthBytes.length;

		byte[] result = new byte[headerLength + value.length];

		result[0] = type;
		System.arraycopy(lengthBytes, 0, result, 1, lengthBytes.length);
		System.arraycopy(value, 0, result, headerLength, value.length);

		return result;
	}

	protected abstract String getTypeName();

	public String getHexExpression()
	{
		return SnmpUtils.getHexExpression(getValue());
	}

	/** Hex expression of the value by default. */
	public String getStringExpression()
	{
		return getHexExpression();
	}

	/**
	 * For example, tag 70 yields a Counter64TLV and tag 2 an IntegerTLV.
	 */
	public static PrimitiveTLV createFromType(final byte type, final byte[] value)
	{
		switch (type)
		{
			case IntegerTLV.INTEGER_TYPE          : return new IntegerTLV(value);
			case OctetStringTLV.OCTET_STRING_TYPE : return new OctetStringTLV(value);
			case OidTLV.OID_TYPE                  : return new OidTLV(value);
			case IpAddressTLV.IP_ADDRESS_TYPE     : return new IpAddressTLV(value);
			case CounterTLV.COUNTER_TYPE          : return new CounterTLV(value);
			case GaugeTLV.GAUGE_TYPE              : return new GaugeTLV(value);
			case TimeTicksTLV.TIME_TICKS_TAG      : return new TimeTicksTLV(value);
			case OpaqueTLV.OPAQUE_TYPE            : return new OpaqueTLV(value);
			case Counter64TLV.COUNTER64_TYPE      : return new Counter64TLV(value);
			// Unlisted tags, including NULL, become UnknownTLV.
			default                               : return new UnknownTLV(type, value);
		}
	}

	/**
	 * Equal when tags match and value bytes match element by element, whatever the subclass.
	 */
	boolean valueEquals(final PrimitiveTLV other)
	{
		return (this.getType() == other.getType() && Arrays.equals(this.getValue(), other.getValue()));
	}
}
