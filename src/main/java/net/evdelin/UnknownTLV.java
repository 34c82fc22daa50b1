/*
 * Primitive for unrecognised tags that reports the tag number in its type name.
 */
package net.evdelin;

public class UnknownTLV extends PrimitiveTLV {

  UnknownTLV(byte type, byte[] value) {
    super(type, value);
  }

  @Override
  protected String getTypeName() {
    return "UNKNOWN(" + Integer.toString(SnmpUtils.unsign(getType())) + ")";
  }

}
