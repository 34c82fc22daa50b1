/*
 * Wraps a fixed array of components as a SEQUENCE with tag 0x30. Encoding is inherited from
 * ConstructedTLV, which walks the array in order.
 */
package net.evdelin;

/**
 * <p>A class that represents the SEQUENCE-tlv.
 * 
 */
public class SequenceTLV extends ConstructedTLV{
    public static final byte SEQUENCE_TAG = 0x30;
    
    private TLV[] components;
    
    SequenceTLV(TLV[] components){
        super(SEQUENCE_TAG);
        this.components = components;
    }

    @Override
    protected TLV[] getComponents(){
        return components;
    }
}
