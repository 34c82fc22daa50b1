/*
 * One OID–value pair stored as a two-element SEQUENCE. It links back through its VarBindList to
 * the PDU and the message, which version-dependent error handling needs.
 */
package net.evdelin;

public class VarBind
    extends SequenceTLV {

  private VarBindList varBindList;

  public VarBind(OidTLV oid, PrimitiveTLV value) {
    super(new TLV[]{oid, value});
  }

  void setVarBindList(VarBindList aVarBindList) {
    varBindList = aVarBindList;
  }

  public VarBindList getVarBindList() {
    return varBindList;
  }

  /**
   * Throws NullPointerException until a VarBindList has set itself as owner.
   */
  public PDU getPdu() {
    return varBindList.getPdu();
  }

  public SnmpMessage getSnmpMessage() {
    return getPdu() == null
        ? null
        : getPdu().getSnmpMessage();
  }

  public OidTLV getOid() {
    return (OidTLV) getComponents()[0];
  }

  public PrimitiveTLV getValue() {
    return (PrimitiveTLV) getComponents()[1];
  }

  public SnmpV2ResponseException getV2ResponseException() {
    //returns null for SNMPv1 messages
    if (getSnmpMessage().isSnmpV1()) {
      return null; //nothing to be done
    } else if (getSnmpMessage().isSnmpV2c()) {
      return SnmpV2ResponseException.fromVarBind(this);
    }
    throw new RuntimeException("unsupported snmp version: " + getSnmpMessage().getVersion());
  }

  /**
   * Returns the 1-based position found by identity rather than equality, so the first varbind
   * gives 1; a varbind absent from its list throws.
   */
  int getIndex() {
    VarBind[] varBinds = varBindList.getVarBinds();
    for (int i = 0; i < varBinds.length; i++) {
      if (varBinds[i] == this) {
        return i + 1;
      }
    }
    throw new IllegalStateException();
  }

  public String getValueAsString() {
    return getValue() == null
        ? "null"
        : getValue().getStringExpression();
  }

  public String getValueAsHexString() {
    return getValue() == null
        ? "null"
        : getValue().getHexExpression();
  }

}
