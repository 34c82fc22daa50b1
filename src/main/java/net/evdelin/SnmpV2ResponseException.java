/*
 * Defines the three SNMPv2 exception values as singleton primitive TLVs with empty content and
 * tags 0x80, 0x81 and 0x82, and looks them up by tag. Each constructor registers its instance in a
 * shared map keyed by tag. fromVarBind uses that map to turn a variable-binding's value type into
 * the matching singleton, or null.
 */
package net.evdelin;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>A class that represents an SNMPv2 response exception.  
 * 
 */
public abstract class SnmpV2ResponseException extends PrimitiveTLV{

    /**
     * The map is declared before the static block so it exists when the constructors write to it,
     * since static initializers run in text order.
     */
    private static final Map<Byte,SnmpV2ResponseException> exceptionsByType = 
        new HashMap<Byte,SnmpV2ResponseException>();
    
    public static final NoSuchObject noSuchObject;
    public static final NoSuchInstance noSuchInstance;
    public static final EndOfMibView endOfMibView;
    
    static{
        noSuchObject = new NoSuchObject();
        noSuchInstance = new NoSuchInstance();
        endOfMibView = new EndOfMibView();
    }
    
    private static SnmpV2ResponseException findByType(byte type){
        return exceptionsByType.get(Byte.valueOf(type));
    }
    
    /**
     * Any type other than the three registered tags yields null.
     */
    static SnmpV2ResponseException fromVarBind(VarBind varbind){
        byte type = varbind.getValue().getType();
        return findByType(type);
    }

    public static class NoSuchObject extends SnmpV2ResponseException{
        private NoSuchObject(){
            super((byte) 0x80);
        }
        
        @Override
        protected String getTypeName(){
            return "no-such-object-exception";
        }
    }

    public static class NoSuchInstance extends SnmpV2ResponseException{
        private NoSuchInstance(){
            super((byte) 0x81);
        }
        
        @Override
        protected String getTypeName(){
            return "no-such-instance-exception";
        }
    }

    public static class EndOfMibView extends SnmpV2ResponseException{
        private EndOfMibView(){
            super((byte) 0x82);
        }
        
        @Override
        protected String getTypeName(){
            return "end-of-mib-view-exception";
        }
    }
    
    private SnmpV2ResponseException(byte type){
        super(type, new byte[0]);
        // A second instance with an already registered tag throws, which keeps one instance per
        // tag.
        if(findByType(this.getType()) != null){
            throw new RuntimeException();
        }
        exceptionsByType.put(Byte.valueOf(this.getType()), this);
    }
}
