/*
 * Writes a walk as text. The constructor prints the host address and a blank line as a header.
 * Each variable-binding then becomes one flushed line holding the current time in hex
 * milliseconds, the OID, the type in hex and the value in hex.
 */
package net.evdelin;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

/**
 * <p>A <code>WalkProcessor</code> that prints out an SNMP walk with timestamps.
 * 
 */
public class TimestampPrinter implements WalkProcessor{
    private PrintStream out;
    
    public TimestampPrinter(InetAddress addr, PrintStream out) throws IOException{
        this.out = out;
        this.out.println(addr.getHostAddress());
        this.out.println();
    }

    @Override
    public void process(VarBind varbind){
        // Integer.toHexString on a negative byte type gives eight digits, so a tag of 0x80 prints
        // as ffffff80.
        out.println( 
            Long.toString(System.currentTimeMillis(), 16) + ":" + 
            varbind.getOid().getOidString() + "(" + Integer.toHexString(varbind.getValue().getType()) + ")=" + 
            varbind.getValue().getHexExpression());
        out.flush();
    }
    
    @Override
    public void close(){
    }
}
