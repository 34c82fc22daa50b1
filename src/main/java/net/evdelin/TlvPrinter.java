/*
 * Prints a TLV tree to standard output, one line per element, with one space of indent per nesting
 * level. printTlv dispatches on primitive or constructed types. A constructed element prints a
 * header naming its tag and component count, then recurses into each component one level deeper.
 */
package net.evdelin;

class TlvPrinter {

  private TlvPrinter() {
  }

  static void printTlv(TLV tlv, int indent) {
    // A TLV that is neither primitive nor constructed prints nothing.
    if (tlv instanceof PrimitiveTLV) {
      printPrimitive((PrimitiveTLV) tlv, indent);
    } else if (tlv instanceof ConstructedTLV) {
      printConstructed((ConstructedTLV) tlv, indent);
    }
  }

  private static void printIndent(int indent) {
    for (int i = 0; i < indent; i++) {
      System.out.print(" ");
    }
  }

  private static void printPrimitive(PrimitiveTLV primitiveTLV, int indent) {
    printIndent(indent);
    String typeName = primitiveTLV.getTypeName();
    System.out.print(typeName + ": ");
    String hex = primitiveTLV.getHexExpression();
    System.out.print(hex);
    String string = primitiveTLV.getStringExpression();
    // The string form is appended only when it differs from the hex digits.
    if (!string.equals(hex)) {
      System.out.print("(" + string + ")");
    }
    System.out.println();
  }

  private static void printConstructed(ConstructedTLV constructedTLV, int indent) {
    printIndent(indent);
    byte type = constructedTLV.getType();
    String typeName;
    // get-bulk-request has no case here and falls to default.
    switch (type) {
      case SequenceTLV.SEQUENCE_TAG:
        typeName = "SEQUENCE";
        break;
      case PDU.Type.GET_REQUEST:
        typeName = "get-request";
        break;
      case PDU.Type.RESPONSE:
        typeName = "response";
        break;
      case PDU.Type.GET_NEXT_REQUEST:
        typeName = "get-next-request";
        break;
      case PDU.Type.INFORM_REQUEST:
        typeName = "inform-request";
        break;
      case PDU.Type.SNMPV2_TRAP:
        typeName = "snmpV2-trap";
        break;
      case PDU.Type.SNMPV1_TRAP:
        typeName = "snmpV1-trap";
        break;
      default:
        // An unlisted tag is shown by its hex byte so the output still identifies it.
        typeName = "unknown-request-id(" + SnmpUtils.getHexExpression(new byte[]{type}) + ")";
        break;
    }
    TLV[] components = constructedTLV.getComponents();
    System.out.println(typeName + " elements=" + components.length + ": ");
    for (int i = 0; i < components.length; i++) {
      printTlv(components[i], indent + 1);
    }
  }

}
