/*
 * Prints each variable-binding of a walk on its own line and flushes after every line; close does
 * nothing. Each line holds the MIB name resolved from the files in the given directory, the dotted
 * OID in parentheses and the value in hex.
 */
package net.evdelin;

import java.io.File;
import java.io.PrintStream;

import net.evdelin.mib.MibResolver;

/**
 * <p>A <code>WalkProcessor</code> that prints out an SNMP walk with MIB-names.
 * 
 */
public class MibNamePrinter implements WalkProcessor{
    private PrintStream out;
    private MibResolver mib;
    
    public MibNamePrinter(PrintStream out, File mibDirectory){
        this.out = out;
        this.mib = new MibResolver(mibDirectory);
    }

    @Override
    public void process(VarBind varbind){
        out.println( 
            " " + mib.resolveName(varbind.getOid().getOidString()) + 
            "(" + varbind.getOid().getOidString() + ")=" + 
            varbind.getValueAsHexString());
        out.flush();
    }
    
    @Override
    public void close(){
    }
}
