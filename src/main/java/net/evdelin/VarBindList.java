package net.evdelin;

public class VarBindList extends SequenceTLV {

  private PDU pdu;

  /**
   * The VarBinds are owned by caller.<br>
   * Every VarBind will set current instance as its parent.
   */
  public VarBindList(VarBind[] varBinds) {
    super(varBinds);
    // Each varbind's parent is overwritten, so a varbind placed in two lists keeps only the last
    // one.
    for (int i = 0; i < varBinds.length; i++) {
      varBinds[i].setVarBindList(this);
    }
  }

  /**
   * pdu stays null until this is called.
   */
  void setPdu(PDU aPdu) {
    this.pdu = aPdu;
  }

  public PDU getPdu() {
    return pdu;
  }

  /**
   * Returns a new array, so replacing its entries leaves the list unchanged.
   */
  public VarBind[] getVarBinds() {
    TLV[] components = getComponents();
    VarBind[] varBinds = new VarBind[components.length];
    System.arraycopy(components, 0, varBinds, 0, varBinds.length);
    return varBinds;
  }

}
