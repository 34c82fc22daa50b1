package net.evdelin;

/**
 * getType returns the tag as a signed byte, e.g. 0x30 is 48.
 */
public interface TLV {

  /**
   * Returns this tlv type.
   */
  byte getType();

  /**
   * Returns this tlv encoded in byte array.
   */
  byte[] encode();

}
