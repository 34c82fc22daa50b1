/*
 * Callback that handles varbinds one at a time, plus a close step.
 */
package net.evdelin;

public interface WalkProcessor {

  void process(VarBind varBind);

  void close();

}
