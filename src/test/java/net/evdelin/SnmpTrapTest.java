/*
 * Checks the SNMP trap sender and receiver end to end over loopback UDP. Before each test a
 * receiver is bound to an ephemeral loopback port and feeds every message it gets into a blocking
 * queue; its inform handler also returns a RESPONSE. The v1 test drives the sender's command line
 * and checks the decoded trap fields. The v2 test sends raw encoded datagrams, including truncated
 * copies, and reads the inform's answer on its own socket.
 */
package net.evdelin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SnmpTrapTest {

    /**
     * Filled by the receiver's callbacks and drained by the test thread, so poll can wait for a
     * message instead of racing it.
     */
    final BlockingQueue<SnmpMessage> received = new LinkedBlockingQueue<SnmpMessage>();
    DatagramSocket receiverSocket;

    /** A receiver that answers informs as SnmpTrapReceiver's main does. */
    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 picks a free ephemeral port, so tests must read it back with getLocalPort.
        receiverSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new SnmpTrapReceiver(receiverSocket, received::add, inform -> {
            received.add(inform);
            // Copying the inform's request id and varbinds lets the test match the answer to the
            // request it sent.
            PDU response = MessageFactory.createGenericPdu(PDU.Type.RESPONSE, inform.getPdu().getRequestId().getValue(), 0, 0,
                inform.getPdu().getVarBinds());
            // The message returned here is what the sender socket later reads back.
            return MessageFactory.createMessage(inform.getVersionTlv(), inform.getCommunity(), response);
        }).startReceiving();
    }

    @Test
    void v1TrapFromTheSenderArrivesWithItsFields() throws Exception {
        SnmpTrapSender.main(new String[] { "v1", "127.0.0.1:" + receiverSocket.getLocalPort(), "public",
            ".1.3.6.1.4.1.8072", "6", "17", "{.1.3.6.1.2.1.1.5.0(4)=766D,.1.3.6.1.2.1.1.7.0(2)=48}" });
        // If nothing arrives, poll returns null after 5 seconds, so the test fails rather than
        // hanging.
        SnmpMessage trap = received.poll(5, TimeUnit.SECONDS);
        SnmpV1TrapPdu pdu = trap.getTrapPdu();
        assertEquals(".1.3.6.1.4.1.8072", pdu.getEnterpriseOid().getOidString());
        assertEquals(6, pdu.getGenericTrap());
        assertEquals(17, pdu.getSpecificTrap().getValueAsBigInteger().intValue());
        assertEquals("public", new String(trap.getCommunity()));
        TLV[] varbinds = pdu.getVarbinds();
        assertEquals(2, varbinds.length);
        // Encodings are compared instead of objects; the argument value 48 is expected to come out
        // as the integer 0x48.
        assertArrayEquals(new VarBind(OidTLV.getInstance(".1.3.6.1.2.1.1.7.0"), new IntegerTLV(0x48)).encode(), varbinds[1].encode());
    }

    @Test
    void v2TrapIsHandledAndInformIsAnswered() throws Exception {
        VarBind[] varBinds = { new VarBind(OidTLV.getInstance(".1.3.6.1.2.1.1.5.0"), new OctetStringTLV("vm")) };
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.setSoTimeout(5000);
            // Both types reach the queue, but only the inform handler builds a reply, so exactly
            // one answer is awaited below.
            for (byte type : new byte[] { PDU.Type.SNMPV2_TRAP, PDU.Type.INFORM_REQUEST }) {
                byte[] raw = MessageFactory.createMessage(SnmpMessage.VERSION_2C, "public".getBytes(),
                    MessageFactory.createGenericPdu(type, new byte[] { 7 }, 0, 0, varBinds)).encode();
                // a datagram cut short is skipped, and the whole one that follows is received
                sender.send(new DatagramPacket(raw, raw.length - 1, receiverSocket.getLocalSocketAddress()));
                sender.send(new DatagramPacket(raw, raw.length, receiverSocket.getLocalSocketAddress()));
                assertEquals(type, received.poll(5, TimeUnit.SECONDS).getPdu().getType());
            }
            // The receive is bounded by the 5000 ms socket timeout, and the 4096-byte buffer caps
            // the answer's size.
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            sender.receive(answer);
            // The buffer is trimmed to the datagram's real length so that trailing zeros are not
            // decoded.
            SnmpMessage response = MessageDecoder.decode(java.util.Arrays.copyOf(answer.getData(), answer.getLength()));
            assertEquals(PDU.Type.RESPONSE, response.getPdu().getType());
            assertArrayEquals(new byte[] { 7 }, response.getPdu().getRequestId().getValue());
            assertEquals("vm", response.getPdu().getVarBinds()[0].getValueAsString());
        }
    }
}
