/*
 * Writes each walked varbind to the given stream as one line: the OID, the tag in hex and the
 * value in hex.
 */
package net.evdelin;

import java.io.PrintStream;

public class PrintingWalkProcessor implements WalkProcessor {

  private PrintStream out;

  public PrintingWalkProcessor(PrintStream aPrintStream) {
    out = aPrintStream;
  }

  @Override
  public void process(VarBind varBind) {
    // The byte tag is widened to int first, so a tag byte of 0x80 prints as ffffff80.
    out.println(" " + varBind.getOid().getOidString() +
        "(" + Integer.toHexString(varBind.getValue().getType()) + ")=" +
        varBind.getValueAsHexString()
    );
    out.flush();
  }

  @Override
  public void close() {
    //nothing to be done
  }

}
