/*
 * Checked exception whose message names the agent's host address, taken from the client, and the
 * repeated OID.
 */
package net.evdelin;

public class RepeatedOidException
	extends Exception
{
	public RepeatedOidException(final SnmpClient snmpClient, String oid)
	{
		super("repeated oid: address=" + snmpClient.getSnmpAgentAddress().getAddress().getHostAddress() + ", oid=" + oid);
	}
}
