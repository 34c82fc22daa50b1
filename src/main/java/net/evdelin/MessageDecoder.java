/*
 * Parses a BER-encoded SNMP message from a byte array into an SnmpMessage. decode reads the outer
 * SEQUENCE header, then the version INTEGER and the community OCTET STRING, and then picks one of
 * three PDU decoders by the PDU tag. Every element is located through TlvHeader, which reads a tag
 * and a length at an offset. Nested content becomes TLV trees through the mutually recursive
 * decodeTlvRange and decodeTlv. Malformed input ends in an exception rather than a partial result.
 */
package net.evdelin;

import java.util.ArrayList;
import java.util.List;

class MessageDecoder {

  /**
   * Holds the tag and length of one element at a fixed offset in a shared buffer that is
   * referenced rather than copied; getContent copies out only the value bytes.
   */
  private static class TlvHeader {

    TlvHeader(byte[] aBuffer, int anOffset) {
      buffer = aBuffer;
      offset = anOffset;
      type = buffer[offset];
      byte[] lengthBytes = SnmpUtils.getLengthBytes(buffer, offset + 1);
      length = SnmpUtils.decodeLength(lengthBytes);
      // One tag byte plus however many length bytes were read. For example, a single length byte
      // gives headerLength 2, and a 5-byte value then makes totalLength 7.
      headerLength = 1 + lengthBytes.length;
      // Rejects a length that would run past the end of the whole buffer, so getContent and any
      // caller advancing by totalLength stay inside the array.
      if (length < 0 || length > buffer.length - offset - headerLength) {
        throw new IllegalStateException("Invalid length.");
      }
      totalLength = headerLength + length;
    }

    byte[] getContent() {
      byte[] content = new byte[length];
      System.arraycopy(buffer, offset + headerLength,
          content, 0, content.length);
      return content;
    }

    byte[] buffer;
    int offset;
    byte type;
    int length;
    int headerLength;
    int totalLength;
  }

  private MessageDecoder() {
  }

  static SnmpMessage decode(byte[] data) {
    int i = 0;
    TlvHeader sequenceHeader = new TlvHeader(data, i);
    if (sequenceHeader.type != SequenceTLV.SEQUENCE_TAG) {
      throw new IllegalStateException();
    }
    // Advances only past the sequence header, not by its totalLength, so the next read lands on
    // the first element inside the sequence.
    i += sequenceHeader.headerLength;
    TlvHeader versionHeader = new TlvHeader(data, i);
    IntegerTLV version = decodeInteger(versionHeader);
    i += versionHeader.totalLength;
    TlvHeader communityHeader = new TlvHeader(data, i);
    OctetStringTLV community = decodeOctetString(communityHeader);
    i += communityHeader.totalLength;
    TlvHeader pduHeader = new TlvHeader(data, i);
    if (isGenericPduType(pduHeader)) {
      PDU pdu = decodeGenericPdu(pduHeader);
      return new SnmpMessage(version, community, pdu);
    } else if (isBulkPduType(pduHeader)) {
      PDU pdu = decodeBulkPdu(pduHeader);
      return new SnmpMessage(version, community, pdu);
    } else if (isTrapV1PduType(pduHeader)) {
      SnmpV1TrapPdu pdu = decodeTrapV1Pdu(pduHeader);
      return new SnmpMessage(version, community, pdu);
    }
    throw new IllegalStateException("unknown data-field type: " + pduHeader.type);
  }

  private static IntegerTLV decodeInteger(TlvHeader header) {
    if (header.type != IntegerTLV.INTEGER_TYPE) {
      throw new IllegalStateException();
    }
    return new IntegerTLV(header.getContent());
  }

  private static OctetStringTLV decodeOctetString(TlvHeader header) {
    if (header.type != OctetStringTLV.OCTET_STRING_TYPE) {
      throw new IllegalStateException();
    }
    return new OctetStringTLV(header.getContent());
  }

  private static boolean isGenericPduType(TlvHeader tlvHeader) {
    switch (tlvHeader.type) {
      case PDU.Type.GET_REQUEST:
      case PDU.Type.RESPONSE:
      case PDU.Type.GET_NEXT_REQUEST:
      case -93: // set-request
      case PDU.Type.INFORM_REQUEST:
      case PDU.Type.SNMPV2_TRAP:
        return true;
      default:
        return false;
    }
  }

  private static PDU.Generic decodeGenericPdu(TlvHeader header) {
    if (!isGenericPduType(header)) {
      throw new IllegalArgumentException();
    }
    // Components are read from the first byte after the PDU header to the end of the whole data
    // array and then taken by position. Fewer than four raise ArrayIndexOutOfBoundsException, and
    // a wrong element type raises ClassCastException.
    TLV[] components = decodeTlvsFrom(header.buffer, header.offset + header.headerLength);
    return new PDU.Generic(header.type,
        (IntegerTLV) components[0],
        (IntegerTLV) components[1],
        (IntegerTLV) components[2],
        decodeVarBinds((SequenceTLV) components[3]));
  }

  private static boolean isBulkPduType(TlvHeader tlvHeader) {
    switch (tlvHeader.type) {
      case PDU.Type.GET_BULK_REQUEST:
        return true;
      default:
        return false;
    }
  }

  private static PDU.Bulk decodeBulkPdu(TlvHeader header) {
    if (!isBulkPduType(header)) {
      throw new IllegalArgumentException();
    }
    TLV[] components = decodeTlvsFrom(header.buffer, header.offset + header.headerLength);
    return new PDU.Bulk(header.type,
        (IntegerTLV) components[0], //request-id
        (IntegerTLV) components[1], //non-repeaters
        (IntegerTLV) components[2], //max-repetitions
        decodeVarBinds((SequenceTLV) components[3]));
  }

  private static VarBindList decodeVarBinds(SequenceTLV bindsTLV) {
    // Each component must be a SEQUENCE holding the OID first and the value second; anything else
    // fails on the casts below.
    TLV[] varBindTlvs = bindsTLV.getComponents();
    VarBind[] varBinds = new VarBind[varBindTlvs.length];
    for (int i = 0; i < varBinds.length; i++) {
      SequenceTLV bindTLV = (SequenceTLV) varBindTlvs[i];
      OidTLV oidTLV = (OidTLV) bindTLV.getComponents()[0];
      PrimitiveTLV valueTLV = (PrimitiveTLV) bindTLV.getComponents()[1];
      varBinds[i] = new VarBind(oidTLV, valueTLV);
    }
    return new VarBindList(varBinds);
  }

  private static boolean isTrapV1PduType(TlvHeader tlvHeader) {
    switch (tlvHeader.type) {
      case PDU.Type.SNMPV1_TRAP:
        return true;
      default:
        return false;
    }
  }

  private static SnmpV1TrapPdu decodeTrapV1Pdu(TlvHeader header) {
    if (!isTrapV1PduType(header)) {
      throw new IllegalArgumentException();
    }
    TLV[] components = decodeTlvsFrom(header.buffer, header.offset + header.headerLength);
    return new SnmpV1TrapPdu(
        (OidTLV) components[0],
        (IpAddressTLV) components[1],
        (IntegerTLV) components[2],
        (IntegerTLV) components[3],
        (TimeTicksTLV) components[4],
        (SequenceTLV) components[5]);
  }

  private static TLV decodeTlv(byte[] data, int offset, int length) {
    TlvHeader header = new TlvHeader(data, offset);
    if (header.totalLength != length) {
      throw new IllegalStateException("Invalid length.");
    }
    // Only the SEQUENCE tag is decoded recursively. Every other tag, including a PDU tag met
    // inside content, becomes a primitive built from its raw value bytes.
    switch (header.type) {
      case SequenceTLV.SEQUENCE_TAG:
        int innerOffset = offset + header.headerLength;
        TLV[] innerValues = decodeTlvRange(header.buffer, innerOffset, header.length);
        return new SequenceTLV(innerValues);
      default:
        return PrimitiveTLV.createFromType(header.type, header.getContent());
    }
  }

  private static TLV[] decodeTlvsFrom(byte[] data, int offset) {
    return decodeTlvRange(data, offset, data.length - offset);
  }

  private static TLV[] decodeTlvRange(byte[] data, int offset, int length) {
    List<TLV> tlvList = new ArrayList<TLV>();
    int currentOffset = offset;    //current index on data
    // Each pass moves forward by the element's full size, which is at least its header length, so
    // the loop always progresses, and a zero length yields an empty array. For example, a 10-byte
    // range holding elements of 4 and 6 bytes yields two TLVs.
    while (currentOffset < (offset + length)) {
      TlvHeader header = new TlvHeader(data, currentOffset);
      // decodeTlv parses the header again at the same offset and recurses into sequences.
      TLV tlv = decodeTlv(data, currentOffset, header.totalLength);
      tlvList.add(tlv);
      currentOffset += header.totalLength;
    }
    return tlvList.toArray(new TLV[0]);
  }
}
