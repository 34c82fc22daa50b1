/*
 * Logging contract: plain messages go to out, failures with their throwable go to err, and close
 * releases the outputs.
 */
package net.evdelin;

public interface Logger
{
	public void out(String message);

	public void err(String message, Throwable err);
	
	public void close();
}
