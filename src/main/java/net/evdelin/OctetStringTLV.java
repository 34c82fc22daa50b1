/*
 * Holds arbitrary bytes under tag 4 and can be built from raw bytes or from a string.
 */
package net.evdelin;

/**
 * OCTET STRING 4.
 */
public class OctetStringTLV extends PrimitiveTLV
{
    public static final byte OCTET_STRING_TYPE = 4;

    public OctetStringTLV(final byte[] value)
    {
        super(OCTET_STRING_TYPE, value);
    }

    /**
     * Both this constructor and getStringExpression use the platform default charset, so non-ASCII
     * text round-trips only when both sides use the same default.
     */
    public OctetStringTLV(final String str)
    {
        this(str.getBytes());
    }

    @Override
    protected String getTypeName()
    {
        return "OCTET_STRING";
    }

    public String getStringExpression()
    {
        return new String(getValue());
    }
}
