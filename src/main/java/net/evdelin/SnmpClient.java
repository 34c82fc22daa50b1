/*
 * Command-line SNMP client that sends requests to one agent over UDP and prints or dumps the
 * results. `main` parses arguments, builds an instance, applies options through setters, then runs
 * a get, get-next, get-bulk or walk, and closes the client. Each request gets a fresh request id,
 * is resent on timeout, and only a reply with the same id is accepted. A walk pulls varbinds one
 * get-next at a time, or in get-bulk batches, until it leaves the root's subtree. The receive path
 * shares the datagram socket, a per-thread receive buffer and a watchdog.
 */
package net.evdelin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Synchronous snmp client class.
 * 
 */
public class SnmpClient {

	public static final int SNMP_PORT = 161;

	private static final String DEFAULT_COMMUNITY = "public";

	private static final String AUTO_DUMP_COMMAND = "auto-dump";

	/**
	 * Entry method.
	 * 
	 * @param args
	 *            command line arguments.
	 */
	public static void main(String[] args) throws IOException,
			RepeatedOidException, SnmpResponseException {
		// Any run with fewer than four arguments, auto-dump included, prints usage and exits with
		// status 0. Auto-dump needs exactly four: command, OID, node list file and output
		// directory.
		if (args.length == 0
				|| (!args[0].equals(AUTO_DUMP_COMMAND) && args.length < 4)
				|| (args[0].equals(AUTO_DUMP_COMMAND) && args.length < 4)) {
			// readBuildVersion throws a RuntimeException when the classpath has no "/version"
			// resource, so even printing usage depends on that resource.
			String usage = "build-version: "
					+ readBuildVersion()
					+ "\n\n"
					+ "usage:\n"
					+ "  SnmpClient [walk-dump|walk|get|get-next|get-bulk] [server address] [community string] [OID(s)] [options]\n"
					+ "    options:\n"
					+ "      -o=[output file name]\n"
					+ "      -m=[mib files dir]\n"
					+ "      -treeview (with walk option)\n"
					+ "      -timeout=[socket timeout (ms)]\n"
					+ "      -walk-interval=[interval (ms)]\n"
					+ "      -repeated-oid-check=[disable(default)|enable]\n"
					+ "      -version=[v1|v2]\n"
					+ "      -walk-starting-oid=[OID]\n"
					+ "      -bulk-max-repetitions=[max-repetitions]\n"
					+ "or\n"
					+ "  SnmpClient "
					+ AUTO_DUMP_COMMAND
					+ " [OID] [node list file] [out directory] [file name prefix(optional)] [file name suffix(optional)]\n"
					+ "    node list entry format:\n"
					+ "       address(:port)?(, communitystring)?";
			System.out.println(usage);
			System.exit(0);
		}
		int argIndex = 0;
		String command = args[argIndex++];
		if (command.equals(AUTO_DUMP_COMMAND)) {
			String oidArg = args[argIndex++];
			String nodeListFile = args[argIndex++];
			String outDirectory = args[argIndex++];
			// argIndex is 4 here, so the prefix is taken only when a fifth argument exists and the
			// suffix only when a sixth exists.
			String fileNamePrefix = args.length >= 5 ? args[argIndex++] : "";
			String fileNameSuffix = args.length >= 6 ? args[argIndex++] : "";
			autoDump(new File(nodeListFile), new File(outDirectory),
					OidTLV.getInstance(oidArg), fileNamePrefix, fileNameSuffix);
			return;
		}
		String serverAddress = args[argIndex++];
		String community = args[argIndex++];
		String oid = args[argIndex++];
		String outFileName = null;
		String mibDir = null;
		boolean mibTreeView = false;

		// parse options
		for (int i = 4; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-o=")) {
				outFileName = arg.substring(3, arg.length());
			}
			if (arg.startsWith("-m=")) {
				mibDir = arg.substring(3, arg.length());
			}
			if (arg.equals("-treeview")) {
				mibTreeView = true;
			}
		}

		// A "host:port" argument overrides the default port. For example, "agent:1161" gives port
		// 1161.
		InetSocketAddress serverSocketAddress = resolveAddress(serverAddress,
				SNMP_PORT);
		SnmpClient client = new SnmpClient(serverSocketAddress.getAddress(),
				serverSocketAddress.getPort(), community.getBytes());
		OidTLV oidFrom = null;
		for (int i = 4; i < args.length; i++) {
			String arg = args[i];
			// The value is the text after the first '='. For example, "-timeout=5000" sets 5000
			// ms. A non-numeric value throws NumberFormatException out of main.
			if (arg.startsWith("-timeout")) {
				client.setSocketTimeout(Integer.parseInt(arg.substring(arg
						.indexOf("=") + 1, arg.length())));
			}
			String walkIntervalOptionTag = "-walk-interval=";
			if (arg.startsWith(walkIntervalOptionTag)) {
				try {
					int walkInterval = Integer.parseInt(arg.substring(
							walkIntervalOptionTag.length(), arg.length()));
					client.setWalkInterval(walkInterval);
				} catch (NumberFormatException e) {
					System.out.println("illegal walk-interval value: " + arg);
					System.exit(0);
				}
			}
			String repeatedOidCheckOptionTag = "-repeated-oid-check=";
			if (arg.startsWith(repeatedOidCheckOptionTag)) {
				String value = arg.substring(
						repeatedOidCheckOptionTag.length(), arg.length());
				if (value.equals("enable")) {
					client.setRepeatedOidCheckEnabled(true);
				} else if (value.equals("disable")) {
					client.setRepeatedOidCheckEnabled(false);
				} else {
					System.out.println("unknown repeated-oid-check value: "
							+ arg);
					System.exit(0);
				}
			}
			String versionOptionTag = "-version=";
			if (arg.startsWith(versionOptionTag)) {
				String value = arg.substring(versionOptionTag.length(), arg
						.length());
				if (value.equals("v1")) {
					// Choosing v1 also switches the walk to get-next mode. A later "-version=v2"
					// changes only the version and leaves the walk mode as it is.
					client.setSnmpVersion1();
				} else if (value.equals("v2")) {
					client.setSnmpVersion2();
				} else {
					System.out.println("unknown version value: " + arg);
					System.exit(0);
				}
			}
			String walkStartingOidOptionTag = "-walk-starting-oid=";
			if (arg.startsWith(walkStartingOidOptionTag)) {
				String value = arg.substring(
						walkStartingOidOptionTag.length(), arg.length());
				oidFrom = OidTLV.getInstance(value);
			}
			String bulkMaxRepOptionTag = "-bulk-max-repetitions=";
			if (arg.startsWith(bulkMaxRepOptionTag)) {
				String value = arg.substring(bulkMaxRepOptionTag.length(), arg
						.length());
				int repetitions = 0;
				try {
					repetitions = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					System.out.println("number format error: bulk-max-repetitions.");
					System.exit(0);
				}
				// Zero and negative values are rejected. Only counts of at least 1 reach
				// setBulkMaxRepetitions.
				if (!(repetitions >= 1)) {
					System.out.println("illegal value: bulk-max-repetitions.");
					System.exit(0);
				}
				client.setBulkMaxRepetitions(repetitions);
			}
		}
		// walk-dump writes to a file only. Its root OIDs are sorted, then walked in that order
		// into the same TimestampPrinter.
		if (command.equals("walk-dump")) {
			if (outFileName == null) {
				System.out.println("ERROR: No out file specified.");
				System.exit(0);
			}
			PrintStream out = null;
			try {
				out = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(new File(outFileName))));
				TimestampPrinter timestampPrinter = new TimestampPrinter(
						serverSocketAddress.getAddress(), out);
				OidTLV[] rootOids = parseOids(oid);
				Arrays.sort(rootOids);
				try {
					// A starting OID belongs to one subtree, so it cannot be combined with several
					// roots.
					if (rootOids.length > 1 && oidFrom != null) {
						System.out.println("invalid argument combination: "
								+ "walk-dump with multiple-oids and "
								+ "walk-starting-oid option.");
						System.exit(0);
					}
					for (int i = 0; i < rootOids.length; i++) {
						client.snmpWalk(rootOids[i],
								oidFrom == null ? rootOids[i] : oidFrom,
								timestampPrinter);
					}
				} catch (SocketTimeoutException e) {
					System.out.println("Timeout.");
				}
			} finally {
				if (out != null) {
					out.close();
				}
				client.close();
			}
			return;
		}
		// Without -o, output goes to System.out, and out.close() at the end closes System.out.
		PrintStream out = outFileName == null ? System.out : new PrintStream(
				new FileOutputStream(new File(outFileName)));
		if (command.equals("walk")) {
			// The root OID string is printed before the walk output.
			out.println(oid);
			try {
				WalkProcessor walkProcessor;
				// With no MIB directory, plain printing is used. With one, "-treeview" picks the
				// tree processor and otherwise MibNamePrinter is used, so "-treeview" alone has no
				// effect.
				if (mibDir == null) {
					walkProcessor = new PrintingWalkProcessor(out);
				} else {
					File mibDirectory = new File(mibDir);
					if (mibTreeView) {
						walkProcessor = new TreeWalkProcessor(mibDirectory);
					} else {
						walkProcessor = new MibNamePrinter(out, mibDirectory);
					}
				}
				OidTLV rootOid = OidTLV.getInstance(oid);
				client.snmpWalk(rootOid,
						oidFrom == null ? rootOid : oidFrom, walkProcessor);
			} catch (SocketTimeoutException e) {
				System.out.println("Timeout.");
			}
			out.close();
			client.close();
			return;
		}
		SnmpMessage responseSnmpMessage = null;
		try {
			if (command.equals("get")) {
				// A comma at position 0 does not count, so such a string is passed whole to
				// OidTLV.getInstance.
				if (oid.indexOf(",") > 0) {
					OidTLV[] oids = parseOids(oid);
					responseSnmpMessage = client.snmpGet(oids).getResponseMessage();
				} else {
					responseSnmpMessage = client.snmpGet(
						new OidTLV[] { OidTLV.getInstance(oid) }).getResponseMessage();
				}
			} else if (command.equals("get-next")) {
				// get-next calls buildPdu and sendAndReceive directly so it can print the whole
				// response message and not just one varbind.
				responseSnmpMessage = client.sendAndReceive(
						client.buildPdu(PDU.Type.GET_NEXT_REQUEST, new OidTLV[] { OidTLV.getInstance(oid) })).getResponseMessage();
			} else if (command.equals("get-bulk")) {
				responseSnmpMessage = client.snmpGetBulk(OidTLV.getInstance(oid)).getResponseMessage();
			} else {
				throw new RuntimeException(
						"Invalid reqeust type: " + command);
			}
		} catch (SocketTimeoutException e) {
			System.out.println("Timeout.");
		}
		// After a timeout the response is null, and only "Timeout." is printed.
		if (responseSnmpMessage != null) {
			printResponse(responseSnmpMessage);
		}
		out.close();
		client.close();
	}

	/**
	 * 
	 * @throws RuntimeException
	 *             No version resource found in jar top.
	 */
	private static String readBuildVersion() {
		// Returns the first line of the "/version" resource. A missing resource or an empty
		// resource raises a RuntimeException, and I/O errors are wrapped in one.
		BufferedReader reader = null;
		try {
			InputStream inputStream = SnmpClient.class
					.getResourceAsStream("/version");
			if (inputStream == null) {
				throw new RuntimeException("no build-version found.");
			}
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String version = reader.readLine();
			if (version == null) {
				throw new RuntimeException("build version is null.");
			}
			return version;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Splits on commas without trimming, so each piece must already be a valid OID string. For
	 * example, "1.3.6.1.2.1.1,1.3.6.1.2.1.2" gives two OIDs.
	 */
	private static OidTLV[] parseOids(String oids) {
		if (oids.indexOf(",") > 0) {
			String[] oidStrings = oids.split(",");
			OidTLV[] rootOids = new OidTLV[oidStrings.length];
			for (int i = 0; i < rootOids.length; i++) {
				rootOids[i] = (OidTLV.getInstance(oidStrings[i]));
			}
			return rootOids;
		} else {
			return new OidTLV[] { OidTLV.getInstance(oids) };
		}
	}

	/**
	 * One parsed node-list line: resolved address, port, and community string.
	 */
	static class AgentEntry {
		InetAddress address;
		int port;
		String communityString;

		AgentEntry(InetAddress address, int port, String communityString) {
			this.address = address;
			this.port = port;
			this.communityString = communityString;
		}
	}

	/**
	 * Every agent gets its own file named prefix + host address + suffix. For example, prefix "n_"
	 * and suffix ".log" give "n_" + address + ".log". Each agent also gets its own client and a
	 * walk of the whole subtree under oid. A timeout is reported and the loop moves on. Other
	 * exceptions stop the remaining agents.
	 */
	static void autoDump(File nodeListFile, File outDirectory,
			OidTLV oid, String fileNamePrefix, String fileNameSuffix)
			throws IOException, RepeatedOidException, SnmpResponseException {
		if (outDirectory.exists() && !outDirectory.isDirectory()) {
			throw new IllegalArgumentException("invalid target directory.");
		}
		if (!outDirectory.exists()) {
			// mkdir creates only the last directory level, and its result is not checked.
			outDirectory.mkdir();
		}
		// The whole list is read and every host resolved before any dump starts, so one unknown
		// host aborts the run.
		AgentEntry[] entries = readNodeList(nodeListFile);
		for (int i = 0; i < entries.length; i++) {
			AgentEntry agentEntry = entries[i];
			String fileName = fileNamePrefix
					+ agentEntry.address.getHostAddress() + fileNameSuffix;
			File outFile = new File(outDirectory, fileName);
			PrintStream out = null;
			SnmpClient agentClient = null;
			try {
				out = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(outFile)));
				agentClient = new SnmpClient(agentEntry.address, agentEntry.port,
						agentEntry.communityString.getBytes());
				agentClient.snmpWalk(oid, new TimestampPrinter(agentEntry.address, out));
			} catch (SocketTimeoutException e) {
				System.out.println("Timeout.");
			} finally {
				if (out != null) {
					out.close();
				}
				if (agentClient != null) {
					agentClient.close();
				}
			}
		}
	}

	static InetSocketAddress resolveAddress(String nodeEntry, int defaultPort)
			throws UnknownHostException {
		InetAddress targetAddress;
		int targetPort;
		// Splits at the first colon. Text without one uses defaultPort. A non-numeric port throws
		// NumberFormatException.
		int portSeparatorIndex = nodeEntry.indexOf(":");
		if (portSeparatorIndex == -1) {
			targetAddress = InetAddress.getByName(nodeEntry);
			targetPort = defaultPort;
		} else {
			targetAddress = InetAddress.getByName(nodeEntry.substring(0,
					portSeparatorIndex));
			targetPort = Integer.parseInt(nodeEntry.substring(
					portSeparatorIndex + 1, nodeEntry.length()));
		}
		return new InetSocketAddress(targetAddress, targetPort);
	}

	private static AgentEntry[] readNodeList(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			List<AgentEntry> accumulator = new ArrayList<AgentEntry>();
			// Each line is "address(:port)?(, community)?". An empty line has no first token, so
			// nextToken throws NoSuchElementException.
			while ((line = reader.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line, ",");
				String addressString = tokenizer.nextToken().trim();
				int port = SNMP_PORT;

				// The address is trimmed before the port split. For example, " host:1161 ,
				// private" gives host, 1161 and "private". The port token itself is not trimmed.
				if (addressString.indexOf(":") != -1) {
					StringTokenizer portTokenizer = new StringTokenizer(
							addressString, ":");
					addressString = portTokenizer.nextToken();
					port = Integer.parseInt(portTokenizer.nextToken());
				}

				// Lines without a second comma-separated field use the "public" community.
				String communityString = DEFAULT_COMMUNITY;
				if (tokenizer.hasMoreTokens()) {
					communityString = tokenizer.nextToken().trim();
				}

				InetAddress address = InetAddress.getByName(addressString);

				accumulator.add(new AgentEntry(address, port, communityString));
			}
			return accumulator.toArray(new AgentEntry[0]);
		} finally {
			reader.close();
		}
	}

	/**
	 * Writes to System.out, not to any file. It prints a hex dump, the raw TLV tree, then decoded
	 * fields for either a generic PDU or a v1 trap PDU. Trap varbinds are listed only by their
	 * class name.
	 */
	public static void printResponse(SnmpMessage responseMessage) {
		System.out.println("- hex dump:");
		System.out.println(SnmpUtils.getHexExpression(responseMessage.encode()));
		System.out.println();
		System.out.println("- raw decoded:");
		TlvPrinter.printTlv(responseMessage.toSequence(), 0);
		System.out.println();
		System.out.println("- decoded snmp-message:");
		System.out.println("Version=" + responseMessage.getVersion());
		System.out.println("CommunityString=" + new String(responseMessage.getCommunity()));
		if (responseMessage.hasPdu()) {
			PDU.Generic responsePdu = (PDU.Generic) responseMessage.getPdu();
			System.out.println("RequestID=" + SnmpUtils.getHexExpression(
					responsePdu.getRequestId().getValue()));
			System.out.println("ErrorStatus=" + responsePdu.getErrorStatus());
			System.out.println("ErrorIndex=" + responsePdu.getErrorIndex());
			System.out.println("VarBinds:");
			VarBind[] varbinds = responsePdu.getVarBinds();
			for (int i = 0; i < varbinds.length; i++) {
				VarBind varBind = varbinds[i];
				System.out.println(" " + Integer.toString(i + 1) + ": "
						+ varBind.getOid().getOidString() + "="
						+ varBind.getValueAsString());
			}
		} else if (responseMessage.hasTrapPdu()) {
			SnmpV1TrapPdu responsePdu = responseMessage.getTrapPdu();
			System.out.println("enterprise=" + responsePdu.getEnterpriseOid().getOidString());
			System.out.println("agent-addr=" + responsePdu.getAgentAddress().getStringExpression());
			System.out.println("generic-trap=" + responsePdu.getGenericTrap());
			System.out.println("specific-trap=" + responsePdu.getSpecificTrap().getValueAsBigInteger());
			System.out.println("time-stamp=" + new BigInteger(responsePdu.getTimestamp().getValue()));
			TLV[] varbinds = responsePdu.getVarbinds();
			System.out.println("var-binds: " + varbinds.length);
			for (int i = 0; i < varbinds.length; i++) {
				System.out.println(" - " + varbinds[i].getClass().getName());
			}
		}
	}

	/**
	 * Number of extra sends after timeouts in sendAndReceive. The default of 3 allows four sends
	 * in all.
	 */
	private int retryCount = 3;
	/**
	 * Receive timeout in milliseconds. receiveMessage applies it before every receive.
	 */
	private int socketTimeout = 3000;
	private IntegerTLV version;
	/**
	 * A null value means no pause between processed varbinds in a walk.
	 */
	private Integer walkInterval;
	private int walkMode;
	/**
	 * Max repetitions value placed in each get-bulk request.
	 */
	private int bulkMaxRepetitions = 10;

	private volatile DatagramSocket socket;
	private InetSocketAddress agentAddress;
	private byte[] communityString;
	/**
	 * Per-thread receive packet. sendAndReceive sizes it lazily to the socket's receive buffer
	 * size and doubles it when a datagram may have been cut off. receiveMessage refuses to run
	 * without it.
	 */
	private ThreadLocal<DatagramPacket> receivePacket = new ThreadLocal<DatagramPacket>();
	private boolean repeatedOidCheckEnabled;
	/**
	 * The watchdog is armed around each blocking receive and cancelled after it. When it reports
	 * the socket closed, receiveMessage replaces the socket.
	 */
	private SocketWatchdog watchdog = new SocketWatchdog();
	private final Logger logger;

	public SnmpClient(InetAddress networkAddress, int port, byte[] communityString)
			throws SocketException {
		this(networkAddress, port, communityString, null);
	}

	/**
	 * The logger must be assigned before the setters below, because each of them writes to it. A
	 * new instance defaults to SNMP v2c, repeated-OID checking off and bulk walk mode. The socket
	 * binds to any free local port.
	 */
	public SnmpClient(InetAddress networkAddress, int port,
			byte[] communityString, Logger logger) throws SocketException {
		if (logger == null) {
			try {
				logger = new DefaultLogger();
			} catch (IOException e) {
				throw new RuntimeException("logger initialization error.", e);
			}
		}
		this.logger = logger;
		logger.out("snmp client started.");
		this.agentAddress = new InetSocketAddress(networkAddress, port);
		logger.out("remote address: " + agentAddress);
		this.socket = new DatagramSocket();
		logger.out("local address: " + socket.getLocalSocketAddress());
		this.communityString = communityString;
		this.setSnmpVersion2();
		this.setRepeatedOidCheckEnabled(false);
		this.setWalkMode(WALK_MODE_BULK);
	}

	public SnmpClient(InetAddress networkAddress, byte[] communityString)
			throws SocketException {
		this(networkAddress, SNMP_PORT, communityString);
	}

	/**
	 * The timeout and retry count are overwritten only after the delegated constructor has
	 * finished its setup.
	 */
	public SnmpClient(InetAddress networkAddress, int port,
			byte[] communityString, int socketTimeout, int retry)
			throws SocketException {
		this(networkAddress, port, communityString);
		this.socketTimeout = socketTimeout;
		this.retryCount = retry;
	}

	public SnmpClient(InetAddress networkAddress, byte[] communityString,
			int socketTimeout, int retry) throws SocketException {
		this(networkAddress, SNMP_PORT, communityString, socketTimeout, retry);
	}

	/**
	 * SNMP get-request.
	 * 
	 * @param oid
	 *            target oid.
	 * @return response variable.
	 * @throws SocketTimeoutException
	 *             Timeout.
	 */
	public VarBind snmpGet(OidTLV oid)
			throws SocketTimeoutException, SocketException, IOException, SnmpResponseException {
		// The single OID is wrapped in an array, and its own varbind is taken from the response.
		SnmpResponse.Get response = this.snmpGet(new OidTLV[] { oid });
		return response.getResponseVarBind(oid);
	}

	/**
	 * SNMP get-request for multiple oids.
	 * 
	 * @param oids
	 *            target oids.
	 */
	public SnmpResponse.Get snmpGet(OidTLV[] oids)
			throws SocketTimeoutException, SocketException,
			IOException, SnmpResponseException {
		PDU requestPdu = buildPdu(PDU.Type.GET_REQUEST, oids);
		return (SnmpResponse.Get) sendAndReceive(requestPdu);
	}

	/**
	 * @param requestedOid
	 * @return null if not found.
	 */
	public VarBind snmpGetNext(OidTLV requestedOid)
			throws SocketTimeoutException, SocketException, IOException, SnmpResponseException {
		PDU requestPdu = 
			buildPdu(PDU.Type.GET_NEXT_REQUEST, new OidTLV[] { requestedOid });
		SnmpResponse.GetNext response = (SnmpResponse.GetNext) sendAndReceive(requestPdu);
		return response.getResponseVarBind(requestedOid);
	}

	/**
	 * Returns the next varbind only when oid.isChildOid accepts its OID. Otherwise it returns
	 * null, just as when nothing follows.
	 */
	public VarBind snmpGetNextChild(OidTLV oid)
			throws SocketTimeoutException, SocketException,
			IOException, SnmpResponseException {
		VarBind nextVarBind = snmpGetNext(oid);
		return nextVarBind == null || !oid.isChildOid(nextVarBind.getOid())
				? null : nextVarBind;
	}

	/**
	 * Error status and error index are 0, and every PDU gets a fresh request id from
	 * nextRequestId.
	 */
	private PDU buildPdu(byte type, OidTLV[] oids) {
		return MessageFactory.createGenericPdu(type, nextRequestId(), 0, 0, toVarBinds(oids));
	}

	public SnmpResponse.Bulk snmpGetBulk(OidTLV oid)
			throws SocketTimeoutException, SocketException,
			IOException, SnmpResponseException {
		// Passes 0 and bulkMaxRepetitions to createBulkPdu, with a single OID to continue from.
		PDU requestPdu = MessageFactory.createBulkPdu(
			nextRequestId(), 0, bulkMaxRepetitions, toVarBinds(new OidTLV[] { oid }));
		return (SnmpResponse.Bulk) this.sendAndReceive(requestPdu);
	}
	
	/**
	 * Each request varbind pairs its OID with a NULL value. A null OID throws
	 * IllegalArgumentException before any PDU is built.
	 */
	private VarBind[] toVarBinds(OidTLV[] oids) {
		VarBind[] vbs = new VarBind[oids.length];
		for (int i = 0; i < oids.length; i++) {
			if (oids[i] == null) throw new IllegalArgumentException();
			vbs[i] = new VarBind(oids[i], new NullTLV());
		}
		return vbs;
	}
	
	/**
	 * The message is encoded once and resent unchanged, so every send carries the same request id.
	 * A late reply to an earlier send therefore still matches.
	 */
	private SnmpResponse sendAndReceive(PDU pdu)
			throws SocketTimeoutException, SocketException, IOException {
		if (receivePacket.get() == null) {
			byte[] buf = new byte[socket.getReceiveBufferSize()];
			receivePacket.set(new DatagramPacket(buf, buf.length));
		}
		SnmpMessage requestMessage = 
			MessageFactory.createMessage(version, communityString, pdu);
		SnmpMessage responseMessage = null;
		int counter = 0;
		final byte[] requestId = pdu.getRequestId().getValue();
		// Each pass sends again. A possibly cut-off datagram is lost, so a resend is needed after
		// enlarging the buffer too.
		while (responseMessage == null) {
			sendMessage(requestMessage);
			try {
				responseMessage = receiveMatching(requestId);
			} catch (ReceiveBufferTooSmallException e) {
				// The buffer doubles, for example from 8192 to 16384 bytes, and the socket's
				// receive buffer is raised to match. This path does not use up any retries.
				int oldBuffSize = receivePacket.get().getData().length;
				int newBuffSize = oldBuffSize * 2;
				byte[] buffer = new byte[newBuffSize];
				receivePacket.get().setData(buffer, 0, buffer.length);
				if (socket.getReceiveBufferSize() < buffer.length) {
					socket.setReceiveBufferSize(buffer.length);
				}
				logger.out("enlarged receive buffer size: " + 
						oldBuffSize + " -> " + newBuffSize);
			} catch (SocketTimeoutException e) {
				StringBuffer oidString = new StringBuffer();
				VarBind[] varBinds = pdu.getVarBinds();
				for (int i = 0; i < varBinds.length; i++) {
					oidString.append((i == 0 ? "" : ",") 
								+ varBinds[i].getOid().getOidString());
				}
				logger.out("socket timeout: " + agentAddress + ", " + oidString);
				// Only timeouts are counted. With retryCount 3, the fourth timeout is rethrown to
				// the caller.
				counter++;
				if (counter > retryCount) {
					throw e;
				}
			}
		}
		return SnmpResponse.create(requestMessage, responseMessage);
	}

	private SnmpMessage receiveMatching(final byte[] requestId) 
			throws SocketTimeoutException, SocketException, IOException,
				ReceiveBufferTooSmallException {
		SnmpMessage responseMessage = null;
		// Responses with another request id are logged and dropped. Each new receive starts a full
		// timeout again, so a steady stream of mismatched replies keeps this loop waiting.
		while (true) {
			responseMessage = receiveMessage();
			if (Arrays.equals(requestId, responseMessage.getPdu().getRequestId().getValue())) {
				break;
			} else {
				logger.out("received request-id mismatch: requested="
						+ SnmpUtils.getHexExpression(requestId)
						+ ", received="
						+ SnmpUtils.getHexExpression(
								responseMessage.getPdu().getRequestId().getValue()));
				responseMessage = null;
			}
		}
		return responseMessage;
	}
	
	private int requestCounter = 0;
	private static final int MAX_REQUEST_ID = 0xffffff;
	
	/**
	 * Synchronized, so concurrent callers get distinct ids. The counter is pre-incremented and
	 * then taken modulo 0xffffff, so it runs 1 to 0xfffffe and then wraps to 0. toByteArray gives
	 * minimal two's-complement bytes: 200 becomes {0x00, 0xC8} and 0 becomes {0x00}.
	 */
	private synchronized byte[] nextRequestId() {
		requestCounter = ++requestCounter % MAX_REQUEST_ID;
		return BigInteger.valueOf(requestCounter).toByteArray();
	}
	
	public void snmpWalk(OidTLV rootOid, WalkProcessor walkProcessor)
			throws SocketTimeoutException, SocketException,
				IOException, RepeatedOidException, SnmpResponseException {
		// Starts the walk at the root itself.
		snmpWalk(rootOid, rootOid, walkProcessor);
	}

	public void snmpWalk(final OidTLV rootOid, final OidTLV oidFrom,
			WalkProcessor walkProcessor)
			throws SocketTimeoutException, SocketException,
				IOException, RepeatedOidException, SnmpResponseException {
		try {
			// OIDs are kept as their raw value bytes. Arrays have no content-based equality, so
			// the set needs the comparator below to detect repeats.
			final SortedSet<byte[]> receivedOids;
			if (!isRepeatedOidCheckEnabled()) {
				receivedOids = null;
			} else {
				receivedOids = new TreeSet<byte[]>(new Comparator<byte[]>() {

					// Orders by length first, then by the first differing byte taken as signed.
					// For example, {1,2} against {1,3} gives -1. Only equality matters here, so
					// any consistent order works.
					public int compare(byte[] a, byte[] b) {
						if (a.length != b.length) {
							return a.length - b.length;
						}

						for (int i = 0, n = a.length; i < n; i++) {
							if (a[i] != b[i]) {
								return a[i] - b[i];
							}
						}

						return 0;
					}
				});
			}

			// next() returns null to end the walk.
			abstract class VarBindIterator {
				abstract VarBind next() 
						throws SocketTimeoutException, SocketException,
							IOException, RepeatedOidException, SnmpResponseException;
			}

			VarBindIterator walkIterator;
			if (walkMode == WALK_MODE_REGULAR) {
				// Get-next mode: each call sends one get-next for the last OID returned, and a
				// null result ends the walk.
				walkIterator = new VarBindIterator() {
					private OidTLV currentOid = oidFrom == null ?
							rootOid : oidFrom;
					
					VarBind next() 
							throws SocketTimeoutException, SocketException, IOException, RepeatedOidException, SnmpResponseException {
						if (currentOid == null) {
							// End of walk.
							return null;
						} else {
							VarBind varBind = snmpGetNext(currentOid);
							currentOid = varBind == null ? null : varBind.getOid();
							return varBind;
						}
					}
				};
			} else if (walkMode == WALK_MODE_BULK) {
				// Bulk mode buffers one get-bulk response in pending. When pending is empty, it
				// asks again from currentOid, the last OID handed out, so the next batch continues
				// right after it.
				walkIterator = new VarBindIterator() {
					private OidTLV currentOid = oidFrom == null ?
							rootOid : oidFrom;
					private SnmpResponse.Bulk bulkResponse;
					private List<VarBind> pending = new ArrayList<VarBind>();
					
					VarBind next() 
							throws SocketTimeoutException, SocketException, IOException, RepeatedOidException, SnmpResponseException {
						if (currentOid == null) {
							// End of walk.
							return null;
						} else {
							// Allows 5 retries for empty responses, so six get-bulk requests at
							// most. The sixth empty response throws SnmpResponseException.
							if (pending.size() == 0) bulkResponse = fetchBulk(5);
							VarBind vb = pending.remove(0);
							currentOid = vb.getOid();
							// A varbind that bulkResponse marks as the end of the MIB ends the
							// walk, but its OID still becomes currentOid.
							return bulkResponse.isEndOfMib2(vb) ? null : vb;
						}
					}
					
					private SnmpResponse.Bulk fetchBulk(int retry) 
							throws SocketTimeoutException, SocketException, 
								IOException, RepeatedOidException, SnmpResponseException {
						SnmpResponse.Bulk response = snmpGetBulk(currentOid);
						VarBind[] varBinds = response.getResponseMessage().getPdu().getVarBinds();
						if (varBinds.length == 0) {
							logger.out("zero-length varbinds: " + currentOid.getOidString());
							retry--;
							// After the last retry the walk fails instead of asking again forever.
							if (retry < 0) {
								throw new SnmpResponseException(response, response.getMessageError());
							}
							return fetchBulk(retry);
						} else {
							pending.addAll(Arrays.asList(varBinds));
						}
						return response;
					}
				};
			} else {
				throw new RuntimeException("unknown walk-mode.");
			}

			// Both bounds are exclusive. Accepted OIDs come strictly after the root and strictly
			// before rootOid.getNextOid(), so the root itself is never processed.
			class WalkRange {
				BigInteger[] startSegments = rootOid.getOidSegments();
				BigInteger[] endSegments = rootOid.getNextOid().getOidSegments();

				boolean isInRange(OidTLV oid) {
					BigInteger[] segments = oid.getOidSegments();
					return OidTLV.compareOids(startSegments, segments) < 0
							&& OidTLV.compareOids(segments, endSegments) < 0;
				}
			}
			WalkRange walkRange = new WalkRange();

			VarBind varBind;
			// The walk stops at the first null or the first out-of-range OID, even if later OIDs
			// would fall back inside the range.
			while ((varBind = walkIterator.next()) != null
					&& walkRange.isInRange(varBind.getOid())) {
				byte[] oidValue = varBind.getOid().getValue();
				// With checking on, an OID seen earlier in this walk throws RepeatedOidException,
				// so a walk that revisits OIDs ends instead of repeating.
				if (receivedOids != null) {
					if (receivedOids.contains(oidValue)) {
						throw new RepeatedOidException(this, varBind.getOid().getOidString());
					} else {
						receivedOids.add(oidValue);
					}
				}
				walkProcessor.process(varBind);
				if (walkInterval != null) {
					try {
						// An interrupt during the pause is swallowed. Thread.sleep clears the
						// interrupt flag when it throws, and the walk goes on.
						Thread.sleep(walkInterval.longValue());
					} catch (InterruptedException e) {
						// ignore.
					}
				}
			}
		} finally {
			// The processor is closed on both normal end and exception, so each processor serves a
			// single walk.
			walkProcessor.close();
		}
	}

	private void sendMessage(SnmpMessage message)
			throws SocketException, IOException {
		byte[] raw = message.encode();
		// The send buffer is raised to at least the encoded length before sending, so large
		// requests are not limited by the socket's default size.
		if (socket.getSendBufferSize() < raw.length) {
			logger.out("enlarged socket send buffer size: "
					+ socket.getSendBufferSize() + " -> " + raw.length);
			socket.setSendBufferSize(raw.length);
		}
		DatagramPacket packet = new DatagramPacket(raw, raw.length,
				this.agentAddress);
		socket.send(packet);
	}

	private SnmpMessage receiveMessage() 
			throws SocketException, SocketTimeoutException, IOException,
					ReceiveBufferTooSmallException {
		DatagramPacket packet = receivePacket.get();
		if (packet == null) {
			throw new IllegalStateException("thread local "
					+ "receive datagram packet is not set.");
		}
		// The timeout is set on every receive. The setter may have changed it, and the socket may
		// have been replaced since the last call.
		socket.setSoTimeout(socketTimeout);
		watchdog.watch(socket, socketTimeout);
		try {
			socket.receive(packet);
			watchdog.cancel();
		} catch (SocketTimeoutException e) {
			// The receive has ended, so the watchdog must not close the socket after it.
			watchdog.cancel();
			throw e;
		} catch (SocketException e) {
			// When the watchdog reports closed, a new socket replaces the closed one, and the
			// failure is reported as a timeout so the retry loop in sendAndReceive handles it.
			// socket is volatile because it can be swapped here.
			if (watchdog.isClosed()) {
				socket = new DatagramSocket();
				logger.out(
					"extended timeout, renew datagram socket:"
						+ socket.getLocalSocketAddress());
				throw new SocketTimeoutException("extended timeout.");
			} else {
				throw e;
			}
		}
		// DatagramSocket drops bytes that do not fit, so a packet that fills the buffer exactly
		// may be cut off. For example, 8192 bytes into an 8192-byte buffer throws, and
		// sendAndReceive then doubles the buffer.
		boolean bufferTooSmall = 
			packet.getLength() == packet.getData().length - packet.getOffset();
		if (bufferTooSmall) {
			throw new ReceiveBufferTooSmallException();
		}
		// Only the received bytes are copied out, because the same buffer is reused by this
		// thread's next receive.
		byte[] content = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), packet.getOffset(), content, 0,
				content.length);
		return MessageDecoder.decode(content);
	}

	/**
	 * Signals only from receiveMessage to sendAndReceive that the buffer must grow.
	 */
	private static class ReceiveBufferTooSmallException extends Exception {
	}

	/**
	 * Socket timeout(ms).
	 * 
	 * @param socketTimeout
	 */
	public void setSocketTimeout(int socketTimeout) {
		// Takes effect from the next receive, because receiveMessage reads the field each time.
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Retry count for a single request and response in communication with
	 * the agent.
	 * 
	 * @param retry
	 */
	public void setRetry(int retry) {
		// Sets how many extra sends sendAndReceive makes after timeouts before rethrowing.
		this.retryCount = retry;
	}

	/**
	 * Interval between value processes in walk().
	 * 
	 * @param value a value of 0 or less disables interval.
	 */
	public void setWalkInterval(int value) {
		if (value <= 0) {
			this.walkInterval = null;
		} else {
			this.walkInterval = Integer.valueOf(value);
		}
	}

	/**
	 * The logger is closed last, because the steps before it still write to it.
	 */
	public void close() {
		this.socket.close();
		logger.out("snmp client closed.");
		this.watchdog.shutdown();
		logger.close();
	}

	public InetSocketAddress getSnmpAgentAddress() {
		return this.agentAddress;
	}

	/**
	 * GET-BULK cannot be sent to v1 agent, so this also switches the walk
	 * mode to regular.
	 */
	public void setSnmpVersion1() {
		this.version = SnmpMessage.VERSION_1;
		logger.out("snmp version: 1");
		setWalkMode(SnmpClient.WALK_MODE_REGULAR);
	}

	/**
	 * Changes only the version. Walk mode stays regular if setSnmpVersion1 set it.
	 */
	public void setSnmpVersion2() {
		this.version = SnmpMessage.VERSION_2C;
		logger.out("snmp version: 2");
	}
	
	/**
	 * Any int is stored. Only main checks that the value is at least 1.
	 */
	public void setBulkMaxRepetitions(int val) {
		this.bulkMaxRepetitions = val;
		logger.out("bulk max repetitions: " + bulkMaxRepetitions);
	}

	/**
	 * The only two modes setWalkMode accepts.
	 */
	public static final int WALK_MODE_REGULAR = 0;
	public static final int WALK_MODE_BULK = 1;
	
	public void setWalkMode(int mode) {
		String modeString;
		// An unknown mode throws before assignment, so the previous mode stays in place.
		switch (mode) {
		case WALK_MODE_REGULAR: modeString = "regular"; break;
		case WALK_MODE_BULK: modeString = "bulk";break;
		default : throw new IllegalArgumentException("unknown walk mode:" + mode);
		}
		this.walkMode = mode;
		logger.out("walk mode: " + modeString);
	}
	
	public void setRepeatedOidCheckEnabled(boolean isEnabled) {
		this.repeatedOidCheckEnabled = isEnabled;
		logger.out("repeated oid check: "
				+ (repeatedOidCheckEnabled ? "enabled" : "disabled"));
	}

	public boolean isRepeatedOidCheckEnabled() {
		return this.repeatedOidCheckEnabled;
	}

}
