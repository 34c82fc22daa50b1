/*
 * Wraps a raw value under tag 66 as a primitive TLV whose type name is GAUGE.
 */
package net.evdelin;

public class GaugeTLV extends PrimitiveTLV
{
	public static final byte GAUGE_TYPE = 66;

	GaugeTLV (final byte[] value)
	{
		super(GAUGE_TYPE, value);
	}

	@Override
	protected String getTypeName()
	{
		return "GAUGE";
	}
}
