package net.evdelin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * <p>A collection of utility methods.
 */
public class SnmpUtils {
    /**
     * Static methods only; the class is never instantiated.
     */
    private SnmpUtils(){
    }

    /**
     * <p>Returns encoded length field.
     * @param buffer content of body.
     * @param offset index of the length field.
     */
    static byte[] getLengthBytes(byte[] buffer, int offset){
        // If the high bit is clear, this is the short form and the byte itself is the length.
        if(buffer[offset] >= 0){
            return new byte[]{buffer[offset]};
        }else{
            // For a negative byte this equals the low 7 bits. 0x82 is -126, and 130 - 128 = 2
            // following bytes.
            int lengthOfLength = (buffer[offset] + 256) - 128; // number of following length bytes
            byte[] lengthBytes = new byte[lengthOfLength + 1];

            // The copy includes the leading byte, so 0x82 gives 3 bytes. The buffer must hold all
            // of them.
            for(int i = 0; i < lengthBytes.length; i++){
                lengthBytes[i] = buffer[i + offset];
            }
            return lengthBytes;
        }
    }

    /**
     * <p>Returns the length field.
     * @param buffer an encoded length bytes.
     */
    static int decodeLength(byte[] buffer){
        int length = 0;
        if(buffer[0] >= 0){
            length = buffer[0];
        }else{
            // The first following byte seeds the value and the rest are folded in big-endian.
            // {0x82, 0x01, 0x2C} gives 1*256+44 = 300. Lengths of four or more bytes can overflow
            // int.
            length = unsign(buffer[1]);
            int lengthOfLength = (buffer[0] + 256) - 128; // number of following length bytes
            for(int i = 1; i < lengthOfLength; i++){
                length *= 256;
                length += unsign(buffer[i + 1]);
            }
        }
        return length;
    }

    /**
     * <p>Returns the encoded length field.
     * @param length value of length field.
     */
    static byte[] encodeLength(int length){
        if(length <= 127){
            return new byte[]{(byte) length};
        }else{
            // The byte count comes from the hex digit count. 300 is "12c", and (3+1)/2 = 2.
            int lengthOfLength = (Integer.toHexString(length).length() + 1) / 2;
            byte[] lengthBytes = new byte[lengthOfLength + 1];
            lengthBytes[0] = (byte) (0x80 + lengthOfLength);
            for(int i = 0; i < lengthOfLength; i++){
                // Bytes are filled from the last position backward, so 300 encodes as 0x82 0x01
                // 0x2C.
                lengthBytes[lengthOfLength - i] = (byte) (length % 256); 
                length = length / 256;
            }
            return lengthBytes;
        }
    }
    
    /**
     * <p>Converts byte to unsigned int.
     */
    public static int unsign(byte signedByte){
        // -1 becomes 255.
        return signedByte & 0xFF;
    }

    /**
     * <p>Returns a hexdecimal string from a byte array.
     */
    public static String getHexExpression(byte[] frame){
        StringBuffer sb= new StringBuffer();
        for(int i = 0; i < frame.length; i++){
            int b = unsign(frame[i]);
            // Each byte is two upper-case digits separated by single spaces, e.g. "0A FF". An
            // empty array gives "".
            sb.append(b < 16? "0":"");
            sb.append(Integer.toHexString(b).toUpperCase() + " ");
        }
        return sb.toString().trim();
    }
    
    /**
     * <p>Converts a given hexdecimal string into binary data.
     */
    public static byte[] parseHexExpression(String hexExpression){
        hexExpression = hexExpression.trim();
        // This assumes exactly the getHexExpression format of two digits per byte plus spaces. "0A
        // FF" has 5+1 characters, and 6/3 = 2 bytes. An empty string gives 0 bytes.
        int byteCount = (hexExpression + " ").length() / 3;
        byte[] converted = new byte[byteCount];
        StringTokenizer st = new StringTokenizer(hexExpression, " ");
        for (int i = 0; i < byteCount; i++) {
            converted[i] = (byte) Integer.parseInt(st.nextToken(), 16);
        }
        return converted;
    }
    
    /**
     * <p>Writes a message prefixed with its two-byte length.
     */
    static void writeFramed(OutputStream out, byte[] message)
        throws Exception
    {
        // The length is written high byte then low byte. write(int) keeps only the low 8 bits, so
        // the length must stay below 65536 to round-trip.
        out.write(message.length / 256);
        out.write(message.length % 256);
        out.write(message);
        out.flush();
    }
    
    /**
     * <p>Reads a message prefixed with its two-byte length.
     */
    static byte[] readFramed(InputStream in)
      throws Exception
    {
        // These bytes are read in the same high-then-low order that writeFramed uses. A stream
        // that ends before the whole message throws EOFException.
        int highByte = in.read();
        int lowByte = in.read();
        if ((highByte | lowByte) < 0) throw new EOFException();
        int length = highByte * 256 + lowByte;  
        byte[] message = new byte[length];
        new DataInputStream(in).readFully(message, 0, length);
        return message;
    }
}
