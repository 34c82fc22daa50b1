/*
 * Encodes a constructed TLV. Each component from getComponents is encoded, and the results are
 * joined in order as the content. The content is then prefixed with the type byte given at
 * construction and a length field from SnmpUtils.encodeLength. Subclasses supply only the type and
 * the component array. Nesting comes from components that are themselves constructed, since each
 * encode call recurses into its children.
 */
package net.evdelin;

/**
 * <p>A class that represents a constructed TLV structure.
 * 
 */
abstract class ConstructedTLV implements TLV{
    private byte type;

    protected ConstructedTLV(byte type){
        this.type = type;
    }
    
    /**
     * <p>Returns component objects contained by this tlv.
     */
    protected abstract TLV[] getComponents();
    
    @Override
    public byte getType(){
        return type;
    }
    
    /**
     * <p>Returns the encoded byte array
     *    which represents this tlv structure. 
     */
    @Override
    public byte[] encode(){
        // The content is built first because the length field depends on its byte count. For
        // example, 130 content bytes give the length field 81 82, so the result is 1 + 2 + 130 =
        // 133 bytes.
        byte[] contentBytes = encodeContent();
        byte[] lengthBytes = SnmpUtils.encodeLength(contentBytes.length);
        byte[] value = new byte[1 + lengthBytes.length + contentBytes.length];
        value[0] = this.type; 
        System.arraycopy(lengthBytes, 0, value, 1, lengthBytes.length);
        System.arraycopy(contentBytes, 0, value, 1 + lengthBytes.length, contentBytes.length);
        return value;
    }
    
    /**
     * Encodes each component once and keeps the encodings to size the buffer exactly, then copies
     * them back to back in component order. An empty component array yields an empty content.
     */
    private byte[] encodeContent(){
        TLV[] components = getComponents();
        byte[][] encodedComponents = new byte[components.length][];
        int length = 0;
        for(int i = 0; i < components.length; i++){
            encodedComponents[i] = components[i].encode(); 
            length += encodedComponents[i].length;
        }
        byte[] contentBytes = new byte[length];
        
        int index = 0;
        for(int i = 0; i < encodedComponents.length; i++){
            byte[] sourceBytes = encodedComponents[i];
            System.arraycopy(sourceBytes, 0, contentBytes, index, sourceBytes.length);
            index += sourceBytes.length;
        }
        return contentBytes;
    }
}
