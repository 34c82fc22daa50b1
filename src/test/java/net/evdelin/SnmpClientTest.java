/*
 * Tests SnmpClient end to end against local agents: SnmpAgentEmulator instances serving dumps
 * written from DUMP, an anonymous SnmpLocalAgent, or a socket that never answers. Most tests call
 * SnmpClient.main through run(), which captures standard output, and compare the varbind lines;
 * the others use the client's library calls directly. dump(), emulator() and run() are static, and
 * SnmpAgentEmulatorTest reuses them for its archive and its emulator.
 */
package net.evdelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnmpClientTest {

    /** Lines of a dump as walk-dump writes them, less the timestamp. */
    static final String[] DUMP = {
        ".1.3.6.1.2.1.1.1.0(4)=74 65 73 74",
        ".1.3.6.1.2.1.1.3.0(43)=01 02",
        ".1.3.6.1.2.1.1.5.0(4)=76 6D",
        ".1.3.6.1.2.1.1.6.0(4)=",
        ".1.3.6.1.2.1.2.1.0(2)=02",
        ".1.3.6.1.4.1.9.1.0(6)=2B 06 01 04 01 09",
    };

    @TempDir
    File dir;

    static File dump(File file, String... lines) throws IOException {
        // A dump starts with the agent's address and a blank line, and each entry is then written
        // as "18f3a:oid(tag)=hex bytes".
        StringBuilder text = new StringBuilder("127.0.0.1\n\n");
        for (String line : lines) text.append("18f3a:").append(line).append('\n');
        Files.write(file.toPath(), text.toString().getBytes());
        return file;
    }

    /** Starts an emulator on an ephemeral port of host and returns its "host:port". */
    static String emulator(File dump, String host) throws IOException {
        // Port 0 takes an ephemeral port, and the socket is handed to the emulator while still
        // bound, so no other process can take the port between.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, 0));
        new SnmpAgentEmulator(dump, socket).start();
        return host + ":" + socket.getLocalPort();
    }

    String agent() throws IOException {
        return emulator(dump(new File(dir, "agent.snmp"), DUMP), "127.0.0.1");
    }

    static String run(String... args) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for a buffer only while main runs, and is restored in finally even
        // when main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            SnmpClient.main(args);
        } finally {
            System.setOut(saved);
        }
        return bytes.toString();
    }

    static List<String> walkLines(String output) {
        List<String> lines = new ArrayList<String>();
        // Varbind lines are the ones indented by one space; dropping that space lets walk output
        // compare equal to DUMP entries.
        for (String line : output.split("\n")) if (line.startsWith(" ")) lines.add(line.substring(1));
        return lines;
    }

    @Test
    void usagePrintsTheBuildVersion() throws Exception {
        // A separate JVM on the same class path runs SnmpClient with no arguments, so the usage
        // text and the exit status 0 are seen as a user sees them.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "net.evdelin.SnmpClient").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        assertTrue(output.matches("(?s)build-version: \\d+\\.\\d+\\.\\d+\n.*usage:.*auto-dump.*"), output);
    }

    @Test
    void getGetNextAndGetBulkPrintTheVarBinds() throws Exception {
        String agent = agent();
        String get = run("get", agent, "public", ".1.3.6.1.2.1.1.1.0,.1.3.6.1.2.1.1.5.0");
        assertTrue(get.contains("- hex dump:") && get.contains("- raw decoded:"), get);
        // Both OIDs of the comma-separated list go in one get; tag 4 values print as text ("74 65
        // 73 74" as test), and the tag 43 value below prints as hex.
        assertTrue(get.contains("VarBinds:\n 1: .1.3.6.1.2.1.1.1.0=test\n 2: .1.3.6.1.2.1.1.5.0=vm\n"), get);

        String next = run("get-next", agent, "public", ".1.3.6.1.2.1.1.1.0");
        assertTrue(next.contains("VarBinds:\n 1: .1.3.6.1.2.1.1.3.0=01 02\n"), next);
        String end = run("get-next", agent, "public", ".1.3.6.1.4.1.9.1.0");
        // Past the dump's last entry, the reply repeats the requested OID with an empty value, and
        // this is the output's last line.
        assertTrue(end.endsWith("VarBinds:\n 1: .1.3.6.1.4.1.9.1.0=\n"), end);

        String bulk = run("get-bulk", agent, "public", ".1.3.6.1.2.1.1", "-bulk-max-repetitions=2");
        // A max repetitions of 2 limits the bulk reply to the first two entries under system.
        assertTrue(bulk.endsWith("VarBinds:\n 1: .1.3.6.1.2.1.1.1.0=test\n 2: .1.3.6.1.2.1.1.3.0=01 02\n"), bulk);
    }

    @Test
    void getOfAnAbsentOidGivesNoVarBind() throws Exception {
        // the dump also records a noSuchObject (tag 80) as an agent's answer
        String[] agent = emulator(dump(new File(dir, "agent.snmp"), DUMP[2], ".1.3.6.1.2.1.1.4.0(80)="), "127.0.0.1").split(":");
        SnmpClient client = new SnmpClient(InetAddress.getByName(agent[0]), Integer.parseInt(agent[1]), "public".getBytes());
        OidTLV absent = OidTLV.getInstance(".1.3.6.1.2.1.1.2.0");
        // a set-request, which the emulator doesn't answer, leaves it serving
        byte[] set = MessageFactory.createMessage(SnmpMessage.VERSION_2C, "public".getBytes(),
            MessageFactory.createGenericPdu((byte) -93, new byte[] { 1 }, 0, 0, new VarBind[] { new VarBind(absent, new OctetStringTLV("x")) })).encode();
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(set, set.length, InetAddress.getByName(agent[0]), Integer.parseInt(agent[1])));
        }
        assertNull(client.snmpGet(absent));
        // snmpGet gives null both for an OID missing from the dump and for one that the dump
        // answers with noSuchObject.
        assertNull(client.snmpGet(OidTLV.getInstance(".1.3.6.1.2.1.1.4.0")));
        client.setSnmpVersion1();
        // Under v1 the absent OID still gives null, and present values still come back, here read
        // through getValueAsHexString.
        assertNull(client.snmpGet(absent));
        assertEquals("76 6D", client.snmpGet(OidTLV.getInstance(".1.3.6.1.2.1.1.5.0")).getValueAsHexString());
    }

    @Test
    void walkStopsAtTheSubtreeEndAndAtTheDumpEnd() throws Exception {
        String agent = agent();
        List<String> system = Arrays.asList(DUMP).subList(0, 4);
        // Without a -version option and with -version=v1, the walk of system stops after its four
        // entries, before .1.3.6.1.2.1.2.1.0.
        assertEquals(system, walkLines(run("walk", agent, "public", ".1.3.6.1.2.1.1")));
        assertEquals(system, walkLines(run("walk", agent, "public", ".1.3.6.1.2.1.1", "-version=v1")));
        List<String> enterprises = Arrays.asList(DUMP).subList(5, 6);
        // The enterprises walk holds only the dump's last entry and ends at the end of the dump.
        assertEquals(enterprises, walkLines(run("walk", agent, "public", ".1.3.6.1.4.1")));
        assertEquals(enterprises, walkLines(run("walk", agent, "public", ".1.3.6.1.4.1", "-version=v1")));
    }

    @Test
    void walkOptionsStartingOidAndOutputFile() throws Exception {
        File out = new File(dir, "walk.txt");
        // The walk begins after the starting OID, so .1.3.6.1.2.1.1.3.0 itself is left out, and
        // the lines go to the -o file.
        run("walk", agent(), "public", ".1.3.6.1.2.1.1", "-o=" + out, "-walk-starting-oid=.1.3.6.1.2.1.1.3.0",
            "-walk-interval=1", "-repeated-oid-check=enable", "-timeout=2000", "-bulk-max-repetitions=1");
        assertEquals(Arrays.asList(DUMP).subList(2, 4), walkLines(new String(Files.readAllBytes(out.toPath()))));
    }

    @Test
    void walkWithMibNames() throws Exception {
        // With the MIB files of the /mibs test resource, each OID prints as its deepest known
        // label plus the remaining arcs, with the numeric OID in parentheses.
        String output = run("walk", agent(), "public", ".1.3.6.1.2.1", "-m=" + mibs());
        assertTrue(output.contains("\n sysDescr.0(.1.3.6.1.2.1.1.1.0)=74 65 73 74\n"), output);
        // The deepest known node for .1.3.6.1.2.1.2.1.0 is interfaces, so the two arcs below it, 1
        // and 0, follow the label.
        assertTrue(output.contains("\n interfaces.1.0(.1.3.6.1.2.1.2.1.0)=02\n"), output);
    }

    static String mibs() throws Exception {
        return new File(SnmpClientTest.class.getResource("/mibs").toURI()).getPath();
    }

    @Test
    void walkWithTreeViewOpensAWindowWithTheTree() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        run("walk", agent(), "public", ".1.3.6.1.2.1", "-m=" + mibs(), "-treeview");
        Frame[] frames = Frame.getFrames();
        // The -treeview window is taken as the last frame created, and it is disposed in finally
        // so that a failed check doesn't leave it open.
        JFrame frame = (JFrame) frames[frames.length - 1];
        try {
            JTree tree = (JTree) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
            List<String> rows = new ArrayList<String>();
            for (int row = 0; row < tree.getRowCount(); row++) rows.add(tree.getPathForRow(row).getLastPathComponent().toString());
            assertTrue(rows.contains("sysDescr.0 = test"), rows.toString());
            assertTrue(frame.getContentPane().getHeight() > 5 * tree.getRowBounds(0).height, frame.toString());
        } finally {
            frame.dispose();
        }
    }

    @Test
    void walkDumpIsServedAgainAndWalkedToTheSameLines() throws Exception {
        File walked = new File(dir, "walked.snmp");
        // Two subtrees go into one walk-dump, and the file's first entry is .1.3.6.1.2.1.1.1.0
        // even though enterprises is named first.
        run("walk-dump", agent(), "public", ".1.3.6.1.4.1,.1.3.6.1.2.1", "-o=" + walked);
        List<String> lines = Files.readAllLines(walked.toPath());
        assertEquals(Arrays.asList("127.0.0.1", ""), lines.subList(0, 2));
        assertTrue(lines.get(2).matches("[0-9a-f]+:\\.1\\.3\\.6\\.1\\.2\\.1\\.1\\.1\\.0\\(4\\)=74 65 73 74"), lines.get(2));

        String again = emulator(walked, "127.0.0.1");
        // Serving the written file again and walking all of .1.3.6.1 gives back exactly DUMP, so
        // the emulator reads what walk-dump writes.
        assertEquals(Arrays.asList(DUMP), walkLines(run("walk", again, "public", ".1.3.6.1")));
    }

    @Test
    void autoDumpWritesAFilePerNode() throws Exception {
        String first = agent();
        String second = emulator(dump(new File(dir, "second.snmp"), DUMP[4]), "127.0.0.2");
        File nodes = new File(dir, "nodes.txt");
        Files.write(nodes.toPath(), (first + "\n" + second + ", public\n").getBytes());
        File out = new File(dir, "out");
        // what earlier tests left open and unreachable is closed first
        System.gc();
        Thread.sleep(200);
        // Counting the entries of /proc/self/fd, this process's open descriptors on Linux, before
        // and after the run shows whether auto-dump leaves any open.
        int openFiles = new File("/proc/self/fd").list().length;
        run("auto-dump", ".1.3.6.1.2", nodes.getPath(), out.getPath(), "node-", ".snmp");
        // each node's client, with its socket and log files, is closed after its dump
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        // Seven lines: the address, the blank line, and the five dump entries under .1.3.6.1.2;
        // only the .1.3.6.1.4.1 entry is left out.
        assertEquals(7, Files.readAllLines(new File(out, "node-127.0.0.1.snmp").toPath()).size());
        List<String> secondLines = Files.readAllLines(new File(out, "node-127.0.0.2.snmp").toPath());
        assertEquals("127.0.0.2", secondLines.get(0));
        // The second node's file is named after its address, and its only entry is DUMP[4] after
        // the timestamp prefix.
        assertTrue(secondLines.get(2).endsWith(":" + DUMP[4]), secondLines.toString());
    }

    @Test
    void walkOfARepeatedOidFailsWhenTheCheckIsOn() throws Exception {
        // The dump lists .1.3.6.1.2.1.1.5.0 twice, so with the check on, the walk meets the same
        // OID again and throws.
        String[] agent = emulator(dump(new File(dir, "repeat.snmp"), DUMP[0], DUMP[2], DUMP[2]), "127.0.0.1").split(":");
        SnmpClient client = new SnmpClient(InetAddress.getByName(agent[0]), Integer.parseInt(agent[1]), "public".getBytes());
        client.setRepeatedOidCheckEnabled(true);
        assertThrows(RepeatedOidException.class, () -> client.snmpWalk(OidTLV.getInstance(".1.3.6.1.2.1.1"), new PrintingWalkProcessor(System.out)));
    }

    @Test
    void bulkWalkFailsWhenTheAgentKeepsAnsweringNoVarBinds() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // This agent answers every request with a response that keeps the version, community and
        // request id but carries no varbinds, and a walk against it ends in SnmpResponseException.
        new SnmpLocalAgent(socket) {
            protected SnmpMessage handleRequest(SnmpMessage request) {
                return MessageFactory.createMessage(request.getVersionTlv(), request.getCommunity(),
                    MessageFactory.createGenericPdu(PDU.Type.RESPONSE, request.getPdu().getRequestId().getValue(), 0, 0, new VarBind[0]));
            }
        }.start();
        SnmpClient client = new SnmpClient(InetAddress.getLoopbackAddress(), socket.getLocalPort(), "public".getBytes());
        assertThrows(SnmpResponseException.class, () -> client.snmpWalk(OidTLV.getInstance(".1.3.6.1.2.1.1"), new PrintingWalkProcessor(System.out)));
    }

    @Test
    void anAgentThatNeverAnswersTimesOutAndTheClientStaysUsable() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The socket is bound but never read, so every request times out; try-with-resources
            // closes it after the test.
            SnmpClient client = new SnmpClient(InetAddress.getLoopbackAddress(), silent.getLocalPort(), "public".getBytes(), 100, 1);
            assertThrows(SocketTimeoutException.class, () -> client.snmpGet(OidTLV.getInstance(".1.3.6.1.2.1.1.5.0")));
            // past the watchdog's deadline of timeout and grace
            Thread.sleep(1300);
            // After the wait, a second get still ends in SocketTimeoutException and not in another
            // error.
            assertThrows(SocketTimeoutException.class, () -> client.snmpGet(OidTLV.getInstance(".1.3.6.1.2.1.1.5.0")));
        }
    }

    @Test
    void theWatchdogClosesASocketWatchedAtOnceAfterItsStart() throws Exception {
        DatagramSocket[] sockets = new DatagramSocket[10];
        for (int i = 0; i < sockets.length; i++) {
            sockets[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            // Each socket is watched right after its watchdog is created, and every one must be
            // closed once the wait is over.
            new SocketWatchdog().watch(sockets[i], 50);
        }
        // past the deadline of timeout and grace
        Thread.sleep(1300);
        for (DatagramSocket socket : sockets) assertTrue(socket.isClosed());
    }
}
