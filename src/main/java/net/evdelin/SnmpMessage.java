/*
 * Holds one SNMP message as its three TLV parts: version, community, and a PDU that is either a
 * generic PDU or an SNMPv1 trap PDU. toSequence encodes them in that order. Both constructors give
 * the PDU a back-reference to this message. The version checks read the first byte of the integer
 * value, with 0 meaning v1 and 1 meaning v2c.
 */
package net.evdelin;

public class SnmpMessage {

	public static final IntegerTLV VERSION_1  = new IntegerTLV(0x00);
	public static final IntegerTLV VERSION_2C = new IntegerTLV(0x01);

	private IntegerTLV version;
	private OctetStringTLV community;
	private ConstructedTLV pdu;

	SnmpMessage(IntegerTLV version, OctetStringTLV community, PDU pdu) {
		this.version = version;
		this.community = community;
		this.pdu = pdu;
		pdu.setSnmpMessage(this);
	}

	SnmpMessage(IntegerTLV version, OctetStringTLV community, SnmpV1TrapPdu trapPdu) {
		this.version = version;
		this.community = community;
		this.pdu = trapPdu;
		trapPdu.setMessage(this);
	}

	public SequenceTLV toSequence() {
		return new SequenceTLV(
			new TLV[]{ version, community, pdu }
		);
	}

	/**
	 * @return 0 for SNMPv1 and 1 for SNMPv2C.
	 */
	public byte getVersion() {
		return this.version.getValue()[0];
	}

	IntegerTLV getVersionTlv() {
		return this.version;
	}

	public byte[] getCommunity() {
		return this.community.getValue();
	}

	/**
	 * @return false if this message has TrapPdu.
	 */
	public boolean hasPdu() {
		return this.pdu instanceof PDU;
	}

	/**
	 * The cast is unchecked; on a trap message it throws ClassCastException, so call hasPdu first.
	 */
	public PDU getPdu() {
		return (PDU) this.pdu;
	}

	/**
	 * @return false if this message has Pdu.
	 */
	public boolean hasTrapPdu() {
		return this.pdu instanceof SnmpV1TrapPdu;
	}

	public SnmpV1TrapPdu getTrapPdu() {
		return (SnmpV1TrapPdu) this.pdu;
	}

	public byte[] encode() {
		return toSequence().encode();
	}

	public boolean isSnmpV1() {
		return getVersion() == 0x00;
	}

	public boolean isSnmpV2c() {
		return getVersion() == 0x01;
	}

}
