package net.evdelin;

import java.io.IOException;
import java.net.InetAddress;

public interface SnmpClientFactory {

	/**
	 * @param community
	 *            The name of SNMP community. If the argument is null
	 *             a default vaulue may be set by the receiver.
	 */
	SnmpClient createSnmpClient(InetAddress snmpEntityAddress, byte[] community) throws IOException;

}
