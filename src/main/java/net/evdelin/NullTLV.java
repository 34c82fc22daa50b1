/*
 * Represents NULL under tag 5 with an empty value, and returns null instead of the inherited hex
 * string expression.
 */
package net.evdelin;

/**
 * NULL.  Length: 00h.
 */
public class NullTLV extends PrimitiveTLV
{
    public static final byte NULL_TYPE = 5;

    public NullTLV ()
    {
        super(NULL_TYPE, new byte[0]);
    }

    @Override
    protected String getTypeName()
    {
        return "NULL";
    }

    public String getStringExpression()
    {
        return null;
    }
}
