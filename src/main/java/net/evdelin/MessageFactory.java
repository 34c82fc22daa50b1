package net.evdelin;

/**
 * Creates messages and PDUs from Java objects.
 */
class MessageFactory {

  private MessageFactory() {
  }

  /**
   * Create a new message.
   */
  static SnmpMessage createMessage(IntegerTLV version,
      byte[] community,
      PDU pdu) {
    // The community bytes are wrapped in an OCTET STRING.
    return new SnmpMessage(version, new OctetStringTLV(community), pdu);
  }

  /**
   * Create a new generic pdu.<br>
   * The VarBinds are owned by the caller (i.e. they are not copied).
   */
  static PDU.Generic createGenericPdu(byte type,
      byte[] requestId,
      int errorStatus,
      int errorIndex,
      VarBind[] varBinds) {

    // requestId is taken as raw bytes, while the error fields come from ints. Building the
    // VarBindList re-parents the given varbinds.
    return new PDU.Generic(type,
        new IntegerTLV(requestId),
        new IntegerTLV(errorStatus),
        new IntegerTLV(errorIndex),
        new VarBindList(varBinds));
  }

  static PDU.Bulk createBulkPdu(byte[] requestId,
      int nonRepeaters, int maxRepetitions,
      VarBind[] varBinds) {
    return new PDU.Bulk(PDU.Type.GET_BULK_REQUEST,
        new IntegerTLV(requestId),
        new IntegerTLV(nonRepeaters),
        new IntegerTLV(maxRepetitions),
        new VarBindList(varBinds));
  }

}
