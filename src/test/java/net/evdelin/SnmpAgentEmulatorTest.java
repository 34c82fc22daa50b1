/*
 * Checks that the agent emulator and the emulated client factory both serve a zip of dumps.
 * archive() writes the SnmpClientTest dump under three entry names, each starting with the address
 * it is served for. The tests then query those addresses three ways: with the command-line client
 * against the emulator's main, with clients from EmulatedSnmpClientFactory, and with the client's
 * library calls.
 */
package net.evdelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnmpAgentEmulatorTest {

    @TempDir
    File dir;

    /** A zip of the test dump under each entry name that the emulator looks for. */
    File archive() throws Exception {
        byte[] dump = Files.readAllBytes(SnmpClientTest.dump(new File(dir, "dump"), SnmpClientTest.DUMP).toPath());
        File zip = new File(dir, "dumps.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The same dump goes in with a .snmp suffix, with a .pdu suffix and with none, so each
            // entry form the emulator looks for is covered.
            for (String name : new String[] { "127.0.0.2.snmp", "127.0.0.3.pdu", "127.0.0.4" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(dump);
            }
        }
        return zip;
    }

    @Test
    void emulatorStartedOnAnArchiveEntryAnswers() throws Exception {
        int port;
        // Binding port 0 picks a free loopback port, which is released at once so that the
        // emulator can take it.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        SnmpAgentEmulator.main(new String[] { archive().getPath(), "127.0.0.3", Integer.toString(port) });
        String output = SnmpClientTest.run("get", "127.0.0.1:" + port, "public", ".1.3.6.1.2.1.1.5.0");
        assertEquals(true, output.contains(" 1: .1.3.6.1.2.1.1.5.0=vm\n"), output);
    }

    @Test
    void emulatedClientFactoryServesTheListedAddresses() throws Exception {
        EmulatedSnmpClientFactory factory = new EmulatedSnmpClientFactory(new ZipFile(archive()));
        // An address with no entry in the archive gets no client at all.
        assertNull(factory.createSnmpClient(InetAddress.getByName("127.0.0.5"), "public".getBytes()));
        for (String address : new String[] { "127.0.0.2", "127.0.0.3", "127.0.0.4" }) {
            SnmpClient client = factory.createSnmpClient(InetAddress.getByName(address), "public".getBytes());
            assertEquals("vm", client.snmpGet(OidTLV.getInstance(".1.3.6.1.2.1.1.5.0")).getValueAsString());
            // Each client reports as its agent address the address it was created for.
            assertEquals(address, client.getSnmpAgentAddress().getAddress().getHostAddress());
        }
    }

    @Test
    void libraryCallsOfTheClient() throws Exception {
        SnmpClient client = new EmulatedSnmpClientFactory(new ZipFile(archive()))
            .createSnmpClient(InetAddress.getByName("127.0.0.2"), "public".getBytes());
        OidTLV system = OidTLV.getInstance(".1.3.6.1.2.1.1");
        assertEquals(".1.3.6.1.2.1.1.1.0", client.snmpGetNext(system).getOid().getOidString());
        assertEquals(".1.3.6.1.2.1.1.1.0", client.snmpGetNextChild(system).getOid().getOidString());
        // .1.3.6.1.2.1.1.6.0 is the last dump entry under system, so the next OID leaves the
        // subtree and getNextChild gives null.
        assertNull(client.snmpGetNextChild(OidTLV.getInstance(".1.3.6.1.2.1.1.6.0")));
        // This is the dump's last OID, so nothing follows it.
        assertNull(client.snmpGetNext(OidTLV.getInstance(".1.3.6.1.4.1.9.1.0")));
        client.setBulkMaxRepetitions(3);
        assertEquals(3, client.snmpGetBulk(system).getResponseMessage().getPdu().getVarBinds().length);

        final List<String> walked = new ArrayList<String>();
        client.snmpWalk(system, new WalkProcessor() {
            public void process(VarBind varBind) {
                walked.add(varBind.getOid().getOidString());
            }

            public void close() {
                walked.add("closed");
            }
        });
        // The walk hands over the four system entries in order, stops before .1.3.6.1.2.1.2.1.0,
        // and closes the processor last.
        assertEquals(List.of(".1.3.6.1.2.1.1.1.0", ".1.3.6.1.2.1.1.3.0", ".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.1.6.0", "closed"), walked);
    }
}
