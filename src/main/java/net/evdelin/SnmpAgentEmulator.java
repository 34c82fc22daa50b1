/*
 * Emulates an SNMP agent that answers Get, GetNext and GetBulk requests from a VarBindTable read
 * from a stream. The stream comes either from a plain dump file or from an entry of a zip archive
 * chosen by IP address. main picks the source by opening the first argument as a zip file and
 * falls back to a dump file when that fails with ZipException. Every constructor leads to the
 * private one, which hands the socket to SnmpLocalAgent and builds the table. The inherited
 * receive loop then calls handleRequest for each decoded datagram, and the response PDU built from
 * the table is wrapped with the request's version and community.
 */
package net.evdelin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class SnmpAgentEmulator extends SnmpLocalAgent {

	/**
	 * The mode is decided by the zip test before the argument count is checked: a single argument
	 * that is a zip archive only prints usage and returns, since an archive needs the IP address
	 * to pick its entry.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Usage: SnmpAgentEmulator [snmp-message dump file]");
			System.out.println("    or SnmpAgentEmulator [snmp-message archive file name] [ip address] [port (optional)]");
			return;
		}
		File snmpFile = new File(args[0]);
		ZipFile archive;
		try {
			archive = new ZipFile(snmpFile);
			if (args.length < 2) {
				System.out.println("Usage: SnmpAgentEmulator [snmp-message archive file name] [ip address] [port (optional)]");
				return;
			}
			String ipAddress = args[1];
			int port;
			if (args.length >= 3) {
				try {
					port = Integer.parseInt(args[2]);
				} catch (NumberFormatException e) {
					System.out.println("invalid number formt (port): " + args[2]);
					return;
				}
			} else {
				// Without a third argument the agent binds SnmpClient.SNMP_PORT.
				port = SnmpClient.SNMP_PORT;
			}
			// openEntry throws IllegalArgumentException when no entry matches the address; it is
			// not caught here, so it ends main.
			new SnmpAgentEmulator(archive, ipAddress, new DatagramSocket(port)).start();
		} catch (ZipException e) {
			// Any file that opening as a zip rejects with ZipException is read as a raw dump; this
			// mode always binds the default SNMP port and ignores any further arguments.
			new SnmpAgentEmulator(snmpFile).start();
		}
		// start returns as soon as the receive thread is launched, so this prints while the agent
		// keeps running on that thread.
		System.out.println("snmp agent emulator started.");
	}

	/**
	 * Consulted for every request; filled once in the constructor and only read afterwards.
	 */
	private VarBindTable mibStore;

	/**
	 * @param snmpMessageDumpFile
	 *            A file by which a VarBindTable is constructed.
	 */
	public SnmpAgentEmulator(File snmpMessageDumpFile) throws IOException {
		this(snmpMessageDumpFile, new DatagramSocket(SnmpClient.SNMP_PORT));
	}

	/**
	 * @param snmpMessageDumpFile
	 *            A file by which a VarBindTable is constructed.
	 * @param socket
	 *            The SNMP UDP socket.
	 */
	public SnmpAgentEmulator(File snmpMessageDumpFile, DatagramSocket socket) throws IOException {
		this(new FileInputStream(snmpMessageDumpFile), socket);
	}

	/**
	 * @param archivedSnmpMessageFile
	 *            The ZipFile which contains a VarBindTable dump.
	 */
	public SnmpAgentEmulator(ZipFile archivedSnmpMessageFile, String ipAddress) throws IOException {
		this(openEntry(archivedSnmpMessageFile, ipAddress), new DatagramSocket(SnmpClient.SNMP_PORT));
	}

	/**
	 * @param archivedSnmpMessageFile
	 *            The ZipFile which contains a VarBindTable dump.
	 * @param socket
	 *            The SNMP UDP socket.
	 */
	public SnmpAgentEmulator(ZipFile archivedSnmpMessageFile, String ipAddress, DatagramSocket socket) throws IOException {
		this(openEntry(archivedSnmpMessageFile, ipAddress), socket);
	}

	/**
	 * Every public constructor ends here; the table is built after the superclass has stored the
	 * socket and set its receive timeout.
	 */
	private SnmpAgentEmulator(InputStream inputStream, DatagramSocket socket) throws IOException {
		super(socket);
		this.mibStore = new VarBindTable(inputStream);
	}

	static ZipEntry findEntry(ZipFile zipFile, String entryName) {

		// with .snmp extension
		ZipEntry entry = zipFile.getEntry(entryName + ".snmp");
		if (entry != null) {
			return entry;
		}

		// with .pdu extension
		entry = zipFile.getEntry(entryName + ".pdu");
		if (entry != null) {
			return entry;
		}

		// as is
		entry = zipFile.getEntry(entryName);
		if (entry != null) {
			return entry;
		}

		return null;
	}

	/**
	 * A missing entry becomes IllegalArgumentException instead of a null return, so no constructor
	 * builds a table from a null stream.
	 */
	public static InputStream openEntry(ZipFile zipFile, String entryName) throws IOException {
		ZipEntry entry = findEntry(zipFile, entryName);
		if (entry == null) {
			throw new IllegalArgumentException("not found: specified entry name.");
		}
		return zipFile.getInputStream(entry);
	}

	/**
	 * GetRequest and GetNextRequest share one builder and GetBulk has another; any other PDU type
	 * throws RuntimeException, which the receive loop in SnmpLocalAgent prints and skips without
	 * sending a reply.
	 */
	@Override
	protected SnmpMessage handleRequest(SnmpMessage request) {

		PDU.Generic responsePdu;

		// prepare the response pdu.
		int type = request.getPdu().getType();
		if (type == PDU.Type.GET_REQUEST || type == PDU.Type.GET_NEXT_REQUEST) {
			responsePdu = makeNonBulkResponse(request);
		} else if (type == PDU.Type.GET_BULK_REQUEST) {
			responsePdu = makeBulkResponse(request);
		} else {
			throw new RuntimeException("unsupported request type: " + type);
		}

		// create a message having the response pdu.
		return MessageFactory.createMessage(request
				.getVersionTlv(), request.getCommunity(), responsePdu);
	}

	/**
	 * Starts from a copy of the request var-binds and overwrites position i with the table's
	 * answer. Under SNMPv1 the first miss stops the loop with noSuchName and a 1-based error
	 * index, leaving that position and every later one as the request sent them. With three
	 * var-binds and the second missing, the response holds the found value, then the two requested
	 * var-binds, with error index 2. Under SNMPv2c a miss becomes a per-var-bind exception value
	 * and the error status stays 0.
	 */
	private PDU.Generic makeNonBulkResponse(SnmpMessage request) {
		PDU.Generic pdu = (PDU.Generic) request.getPdu();
		int type = pdu.getType();
		VarBind[] varBinds = pdu.getVarBinds();
		VarBind[] responseVarBinds = new VarBind[varBinds.length];
		System.arraycopy(varBinds, 0, responseVarBinds, 0, varBinds.length);
		int errorStatus = 0;
		int errorIndex = 0;
		for (int i = 0; i < varBinds.length; i++) {
			VarBind varBind = varBinds[i];
			OidTLV oid = varBind.getOid();
			VarBind responseVarBind = null;
			if (type == PDU.Type.GET_REQUEST) {
				responseVarBind = this.mibStore.findExact(oid);
				if (responseVarBind == null) {
					if (request.isSnmpV1()) {
						errorStatus = PDU.Generic.ErrorStatus.NO_SUCH_NAME;
						errorIndex = i + 1;
						break;
					} else if (request.isSnmpV2c()) {
						responseVarBind = new VarBind(oid, SnmpV2ResponseException.noSuchObject);
					} else {
						throw new RuntimeException("unsupported version: " + request.getVersion());
					}
				}
			} else if (type == PDU.Type.GET_NEXT_REQUEST) {
				// getNext returns null when no OID in the table follows the requested one.
				responseVarBind = this.mibStore.getNext(oid);
				if (responseVarBind == null) {
					if (request.isSnmpV1()) {
						errorStatus = PDU.Generic.ErrorStatus.NO_SUCH_NAME;
						errorIndex = i + 1;
						break;
					} else if (request.isSnmpV2c()) {
						responseVarBind = new VarBind(oid, SnmpV2ResponseException.endOfMibView);
					} else {
						throw new RuntimeException("unsupported version: " + request.getVersion());
					}
				}
			} else {
				throw new RuntimeException("unsupported request type: " + type);
			}
			responseVarBinds[i] = responseVarBind;
		}

		return MessageFactory.createGenericPdu(
			PDU.Type.RESPONSE,
			pdu.getRequestId().getValue(),
			errorStatus,
			errorIndex,
			responseVarBinds
		);
	}

	/**
	 * Only SNMPv2c with non-repeaters 0 is handled, so every requested var-bind is treated as a
	 * repeater.
	 */
	private PDU.Generic makeBulkResponse(SnmpMessage request) {
		if (!request.isSnmpV2c()) {
			throw new IllegalArgumentException();
		}

		if (request.getPdu().getType() != PDU.Type.GET_BULK_REQUEST) {
			throw new IllegalArgumentException();
		}
		PDU.Bulk bulkPdu = (PDU.Bulk) request.getPdu();

		if (bulkPdu.getType() != PDU.Type.GET_BULK_REQUEST) {
			throw new IllegalArgumentException("type: " + bulkPdu.getType());
		}

		if (bulkPdu.getNonRepeaters() != 0) {
			throw new RuntimeException("bulk non-repeaters is not supported.");
		}

		List<VarBind> responseVarBinds = new ArrayList<VarBind>();
		int maxRepetitions = bulkPdu.getMaxRepetitions();
		VarBind[] varBinds = bulkPdu.getVarBinds();
		// Each repetition moves every var-bind one step further: the result is written back into
		// varBinds, so the next getNext starts from the OID just returned, while an endOfMibView
		// entry keeps the requested OID and stays at the end. With two var-binds and
		// max-repetitions 3, if both run out in the second repetition the loop stops with four
		// entries, the last two being endOfMibView. A max-repetitions of 0 or less yields an empty
		// list.
		for (int repetition = 0; repetition < maxRepetitions; repetition++) {
			boolean allEndOfMibView = true;
			for (int i = 0; i < varBinds.length; i++) {
				OidTLV oid = varBinds[i].getOid();
				VarBind responseVarBind = this.mibStore.getNext(oid);
				if (responseVarBind == null) {
					responseVarBind = new VarBind(oid, SnmpV2ResponseException.endOfMibView);
				} else {
					allEndOfMibView = false;
				}
				varBinds[i] = responseVarBind;
				responseVarBinds.add(responseVarBind);
			}
			// all subsequent var-binds would be end-of-mib-view, so the response ends here.
			if (allEndOfMibView) {
				break;
			}
		}

		// Bulk responses never report a PDU-level error; missing data shows only as endOfMibView
		// values.
		return MessageFactory.createGenericPdu(
			PDU.Type.RESPONSE,
			bulkPdu.getRequestId().getValue(),
			0,
			0,
			responseVarBinds.toArray(
				new VarBind[0]
			)
		);

	}

}
