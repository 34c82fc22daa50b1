/*
 * Loads a walk in the text format written by TimestampPrinter, sorts its bindings by OID, and
 * answers exact and next-OID lookups. The constructor skips the two header lines, turns each
 * remaining line into a VarBind and sorts once; the array is not changed after that. getNext
 * remembers the index it last returned, so a caller stepping through the table in order avoids a
 * binary search each time.
 */
package net.evdelin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * <p>A sorted table of variable-bindings.
 * 
 */
class VarBindTable{

    private final VarBind[] bindings;
    /**
     * Accepts both VarBind and OidTLV, so the same comparator can sort bindings and binary-search
     * them with a bare OID key.
     */
    private final Comparator<Object> oidOrder = 
        new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return toOid(o1).compareTo(toOid(o2));
            }
            
            private OidTLV toOid(Object o){
                if(o instanceof OidTLV){
                    return (OidTLV) o;
                }else if(o instanceof VarBind){
                    return ((VarBind) o).getOid();
                }else{
                    throw new IllegalArgumentException(o == null ? "null" : o.getClass().getName());
                }
            }
    };
    /**
     * Index of the binding getNext last returned, or null after a miss. It is shared between calls
     * and guarded by getNext's lock.
     */
    private Integer lastIndex = null;
    
    VarBindTable(InputStream in)
        throws IOException
    {
        // read.
        List<VarBind> varbinds = new ArrayList<VarBind>();
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new InputStreamReader(in));
            reader.readLine(); // skip header
            reader.readLine();
            String line;
            while((line = reader.readLine()) != null){
                // A line such as 5f3a:1.3.6.1.2.1.1.1.0(4)=41 42 splits into time, OID, type, an
                // empty piece and the value. When the value is missing, the trailing empty pieces
                // drop and only three remain.
                String[] records = line.split(":|\\(|\\)|=");
                String oid = records[1];
                String type = records[2];
                String value = records.length < 5 ? "" : records[4]; 
                // The line is rebuilt without the time, so parseVarBind sees oid(type)=value.
                VarBind varbind = parseVarBind(oid + "(" + type + ")" + "=" + value);
                varbinds.add(varbind);
            }
        }finally{
            if(reader != null){
                reader.close();
            }
        }
        
        // sort
        this.bindings = varbinds.toArray(new VarBind[0]);
        // Sorting puts the bindings in OID order, which the binary search in indexOfOid relies on.
        Arrays.sort(this.bindings, oidOrder);
    }
    
    /**
     * A negative index means the OID is absent, and null means it sorts after every binding; both
     * give null.
     */
    public VarBind findExact(OidTLV oid){
        VarBind found = null;
        Integer index = indexOfOid(oid);
        if(index != null){
            int i = index.intValue();
            if(i >= 0){
                found = bindings[i];
            }
        }
        return found;
    }
    
    /**
     * <p>Returns the entry next to the specified
     * <code>oid</code>.
     */
    public synchronized VarBind getNext(OidTLV oid){
        Integer nextIndex = null;
        
        // Fast path for an OID equal to the one returned last time: the next index follows
        // directly with no search. At the end of the table, nextIndex stays null.
        if(lastIndex != null && oid.valueEquals(bindings[lastIndex.intValue()].getOid())){
            if(lastIndex.intValue() + 1 < bindings.length){
                nextIndex = Integer.valueOf(lastIndex.intValue() + 1);
            }
        }else{
            Integer currentIndex = indexOfOid(oid);
            if(currentIndex == null){
                nextIndex = null;
            }else{
                int i = currentIndex.intValue();
                if(i < 0){
                    // A negative result encodes the insertion point, which is the first binding
                    // after the OID asked for; for example, -3 gives index 2.
                    nextIndex = Integer.valueOf(-i - 1);
                }else{
                    if(i + 1 == bindings.length){
                        nextIndex = null;
                    }else{
                        nextIndex = Integer.valueOf(i + 1);
                    }
                }
            }
        }
        // Storing the result, or null, lets the next call in sequence use the fast path.
        lastIndex = nextIndex;
        return nextIndex == null ? null : bindings[nextIndex.intValue()];
    }
    
    private VarBind parseVarBind(String text){
        String[] records = text.split("\\(|\\)|=");
        String oid = records[0];
        String type = records[1];
        // The type is parsed as hex, matching Integer.toHexString in TimestampPrinter, so a tag of
        // 0x80 or more may come as 80 or as ffffff80. A text ending in "=" yields no value and
        // becomes empty bytes.
        String value = records.length < 3 ? null : records[3];
        
        // parseUnsignedInt accepts ffffff80 as well as 80, and the byte cast keeps the low eight
        // bits, so both give tag 0x80.
        byte rawType = (byte) Integer.parseUnsignedInt(type, 16);
        PrimitiveTLV primitive = PrimitiveTLV.createFromType(rawType, parseHexBytes(value));
        return new VarBind(OidTLV.getInstance(oid), primitive);
    }
    
    private byte[] parseHexBytes(String valueText){
        byte[] value;
        if(valueText == null){
            value = new byte[0];
        }else{
            // Each space-separated token is one hex byte, so 41 42 gives 0x41 and 0x42.
            String[] elements = valueText.split(" ");
            value = new byte[elements.length];
            for (int i = 0; i < value.length; i++) {
                value[i] = (byte) Integer.parseInt(elements[i], 16);
            }
        }
        return value;
    }
    
    private Integer indexOfOid(OidTLV oid){
        Integer index = null;
        // binarySearch returns the index when the OID is found, and -(insertion point)-1
        // otherwise.
        int i = Arrays.binarySearch(bindings, oid, oidOrder);
        // When the insertion point is past the last binding, the result is dropped and null is
        // returned instead of an index equal to the length.
        if(i != bindings.length && (-i - 1) != bindings.length){
            index = Integer.valueOf(i);
        }
        return index;
    }
}
