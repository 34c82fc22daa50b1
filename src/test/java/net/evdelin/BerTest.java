/*
 * Checks the library's BER handling by encoding values and reading them back. OIDs and whole
 * messages are built with MessageFactory, encoded, and decoded with MessageDecoder, and the raw
 * bytes are checked where their layout matters. A framed stream is written and read back through
 * SnmpUtils, and OIDs are compared and tested for subtree membership.
 */
package net.evdelin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BerTest {

    @Test
    void largeArcsAndLongLengthsSurviveEncodingAndDecoding() {
        OidTLV oid = OidTLV.getInstance(".1.3.6.1.4.1.300.4294967297");
        // Under BER the first two arcs share one byte: 1*40+3 = 43 = 0x2B. Larger arcs take seven
        // bits per byte, with the high bit set on all but the last. So 300 = 2*128+44 gives 0x82
        // 0x2C, and 4294967297 = 16*128^4+1, an arc above the int range, gives 0x90 0x80 0x80 0x80
        // 0x01.
        assertArrayEquals(new byte[] { 0x2B, 6, 1, 4, 1, (byte) 0x82, 0x2C, (byte) 0x90, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1 }, oid.getValue());
        byte[] text = new byte[300];
        Arrays.fill(text, (byte) 'a');
        VarBind[] varBinds = { new VarBind(oid, new OctetStringTLV(text)) };
        byte[] raw = MessageFactory.createMessage(SnmpMessage.VERSION_1, "public".getBytes(),
            MessageFactory.createGenericPdu(PDU.Type.RESPONSE, new byte[] { 0, (byte) 0xC8 }, 0, 0, varBinds)).encode();
        // The 300-byte value pushes the message past 255 bytes, so its outer length takes the long
        // form, where 0x82 means that two length bytes follow.
        assertEquals((byte) 0x82, raw[1]);

        VarBind decoded = MessageDecoder.decode(raw).getPdu().getVarBinds()[0];
        assertEquals(".1.3.6.1.4.1.300.4294967297", decoded.getOid().getOidString());
        assertArrayEquals(text, decoded.getValue().getValue());
    }

    @Test
    void aSetRequestWithOidValuesUnderArcZeroIsDecoded() {
        VarBind[] varBinds = { new VarBind(OidTLV.getInstance(".1.3.6.1.2.1.1.2.0"), OidTLV.getInstance(".0.0")),
            new VarBind(OidTLV.getInstance(".1.3.6.1.2.1.1.7.0"), OidTLV.getInstance(".0.5")) };
        byte[] raw = MessageFactory.createMessage(SnmpMessage.VERSION_2C, "private".getBytes(),
            MessageFactory.createGenericPdu((byte) -93, new byte[] { 1 }, 0, 0, varBinds)).encode();
        PDU pdu = MessageDecoder.decode(raw).getPdu();
        assertEquals(-93, pdu.getType());
        assertEquals(".0.0", pdu.getVarBinds()[0].getValueAsString());
        assertEquals(".0.5", pdu.getVarBinds()[1].getValueAsString());
        // Arc 0 survives as a first arc, and .0.0 sorts before .1.
        assertTrue(OidTLV.getInstance(".0.0").compareTo(OidTLV.getInstance(".1")) < 0);
    }

    @Test
    void aFramedMessageIsReadWholeFromSegmentsAndAnEarlyEndThrows() throws Exception {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        SnmpUtils.writeFramed(framed, "public".getBytes());
        byte[] raw = framed.toByteArray();
        // The frame is split after its fourth byte into two streams, so readFramed must keep
        // reading across the short first read to get the whole payload.
        InputStream segments = new SequenceInputStream(new ByteArrayInputStream(raw, 0, 4), new ByteArrayInputStream(raw, 4, raw.length - 4));
        assertEquals("public", new String(SnmpUtils.readFramed(segments)));
        // A frame cut to five bytes and an empty stream both end in EOFException instead of a
        // partial result.
        assertThrows(EOFException.class, () -> SnmpUtils.readFramed(new ByteArrayInputStream(raw, 0, 5)));
        assertThrows(EOFException.class, () -> SnmpUtils.readFramed(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    void oidOrderAndSubtreesFollowTheArcs() {
        OidTLV parent = OidTLV.getInstance(".1.3.6.1.2");
        assertTrue(parent.compareTo(OidTLV.getInstance(".1.3.6.1.2.1")) < 0);
        // Arcs compare as numbers, not as text, so 9 comes before 10.
        assertTrue(OidTLV.getInstance(".1.3.6.1.2.9").compareTo(OidTLV.getInstance(".1.3.6.1.2.10")) < 0);
        assertTrue(parent.isChildOid(OidTLV.getInstance(".1.3.6.1.2.200.1")));
        // isChildOid holds only for OIDs strictly below the parent, not for the parent itself or a
        // sibling.
        assertTrue(!parent.isChildOid(parent) && !parent.isChildOid(OidTLV.getInstance(".1.3.6.1.3")));
    }
}
