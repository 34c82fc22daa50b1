/*
 * Builds SNMP clients that talk to a local emulator instead of the node. The emulator replays
 * archived responses for that node's address. Each call checks the archive for the address, starts
 * an emulator on a fresh UDP socket and returns a client aimed at that socket's local port.
 * Closing the client stops the emulator.
 */
package net.evdelin;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipFile;

public class EmulatedSnmpClientFactory implements SnmpClientFactory
{
	private ZipFile archive;

	public EmulatedSnmpClientFactory(ZipFile archivedSnmpMessageFile)
	{
		this.archive = archivedSnmpMessageFile;
	}
	
	public SnmpClient createSnmpClient(final InetAddress nodeAddress, byte[] communityString) throws IOException
	{
		// The factory returns null rather than a client when the archive has no entry for this
		// address.
		if (SnmpAgentEmulator.findEntry(archive, nodeAddress.getHostAddress()) == null) return null;
		
		DatagramSocket socket = new DatagramSocket();
		
		final SnmpAgentEmulator emulator = new SnmpAgentEmulator(archive, nodeAddress.getHostAddress(), socket);
		emulator.start();
		
		return new SnmpClient(InetAddress.getLocalHost(), socket.getLocalPort(), communityString)
		{
			public void close()
			{
				try
				{
					emulator.stop();
				}
				catch (Exception e)
				{
					// The override declares no checked exceptions, so failures from stop are
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
			}

			public InetSocketAddress getSnmpAgentAddress()
			{
				// The client reports the node's address with port 0 rather than the local host, so
				// RepeatedOidException messages name the node.
				return new InetSocketAddress(nodeAddress, 0);
			}
		};
	}

}
