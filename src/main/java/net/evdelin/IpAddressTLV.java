/*
 * Holds an address's raw bytes under tag 64 and renders them as dot-separated numbers.
 */
package net.evdelin;

import java.net.InetAddress;

public class IpAddressTLV extends PrimitiveTLV
{
	public static final byte IP_ADDRESS_TYPE = 64;

	IpAddressTLV (final byte[] value)
	{
		super(IP_ADDRESS_TYPE, value);
	}

	public IpAddressTLV(InetAddress address)
	{
		this(address.getAddress());
	}

	@Override
	protected String getTypeName()
	{
		return "IP_ADDRESS";
	}

	public String getStringExpression()
	{
		return getStringExpression(getValue());
	}

	/**
	 * Writes one number per byte, each passed through SnmpUtils.unsign and joined with dots, so
	 * any length is accepted; an empty array throws because value[0] is read first.
	 */
	public static String getStringExpression(byte[] value)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Integer.toString(SnmpUtils.unsign(value[0])));
		for (int i = 1; i < value.length; i++)
		{
			sb.append(".");
			sb.append(Integer.toString(SnmpUtils.unsign(value[i])));
		}

		return sb.toString();
	}
}
