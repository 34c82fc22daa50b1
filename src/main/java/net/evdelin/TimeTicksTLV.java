/*
 * SNMP TimeTicks value built either from raw bytes or from a Date converted to hundredths of a
 * second.
 */
package net.evdelin;

import java.math.BigInteger;
import java.util.Date;

public class TimeTicksTLV extends PrimitiveTLV {

  public static final byte TIME_TICKS_TAG = 0x43;

  TimeTicksTLV(byte[] value) {
    super(TIME_TICKS_TAG, value);
  }

  public TimeTicksTLV(Date aDate) {
    this(encodeTicks(aDate));
  }

  @Override
  protected String getTypeName() {
    return "TIME_TICKS";
  }

  private static byte[] encodeTicks(Date date) {
    long ticks = date.getTime() / 10; // it is 1/100 of a second
    ticks = ticks % 4294967296L; // keep it within an u-int32
    // Gives minimal big-endian two's-complement bytes, so 1000 ms becomes 100 ticks and the single
    // byte 0x64; ticks with the top bit set gain a leading zero byte.
    return BigInteger.valueOf(ticks).toByteArray();
  }

}
