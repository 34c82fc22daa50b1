/*
 * Wraps a raw value under tag 68 as a primitive TLV whose type name is OPAQUE.
 */
package net.evdelin;

public class OpaqueTLV extends PrimitiveTLV
{
    public static final byte OPAQUE_TYPE = 68;

    OpaqueTLV (final byte[] value)
    {
        super(OPAQUE_TYPE, value);
    }

    @Override
    protected String getTypeName()
    {
        return "OPAQUE";
    }
}
