/*
 * Wraps a raw value under tag 65 as a primitive TLV whose type name is COUNTER.
 */
package net.evdelin;

public class CounterTLV extends PrimitiveTLV
{
    public static final byte COUNTER_TYPE = 65;

    CounterTLV (final byte[] value)
    {
        super(COUNTER_TYPE, value);
    }

    @Override
    protected String getTypeName()
    {
        return "COUNTER";
    }
}
