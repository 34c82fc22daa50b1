/*
 * Creates SNMP clients that talk directly to the node, with the same timeout and retry count for
 * every client from this factory; defaults are 5000 and 3.
 */
package net.evdelin;

import java.io.IOException;
import java.net.InetAddress;

public class RealSnmpClientFactory implements SnmpClientFactory
{
	private static final int DEFAULT_TIMEOUT = 5000;
	private static final int DEFAULT_RETRY   = 3;
	
	private int timeout;
	private int retry;

	public RealSnmpClientFactory()
	{
		this(DEFAULT_TIMEOUT, DEFAULT_RETRY);
	}
	
	/**
	 * Both values pass unchecked to each SnmpClient.
	 */
	public RealSnmpClientFactory(int timeout, int retry)
	{
		this.timeout = timeout;
		this.retry   = retry;
	}
	
	public SnmpClient createSnmpClient(final InetAddress nodeAddress, final byte[] communityString) throws IOException
	{
		return new SnmpClient(nodeAddress, communityString, timeout, retry);
	}
}
