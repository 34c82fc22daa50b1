/*
 * Wraps a raw value under tag 70 as a primitive TLV whose type name is COUNTER64.
 */
package net.evdelin;

public class Counter64TLV extends PrimitiveTLV
{
    public static final byte COUNTER64_TYPE = 70;

    Counter64TLV (final byte[] value)
    {
        super(COUNTER64_TYPE, value);
    }

    @Override
    protected String getTypeName()
    {
        return "COUNTER64";
    }
}
