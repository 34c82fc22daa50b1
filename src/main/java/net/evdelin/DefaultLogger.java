/*
 * Writes timestamped log entries to two append-mode files in a "log" directory under the working
 * directory. Plain messages go to a .log file, and errors go with their stack traces to a .err
 * file. Each entry is flushed at once, so it reaches the file even if close is never called.
 */
package net.evdelin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultLogger implements Logger
{
	private static final File LOG_DIR = new File("log");

	private final DateFormat  timestampFormat = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss.SSS");
	
	private PrintStream outStream;
	private PrintStream errStream;
	
	public DefaultLogger() throws IOException
	{
		// The mkdir result is ignored, so an existing directory is simply reused; if the directory
		// can't be made, opening the files below throws IOException.
		LOG_DIR.mkdir();
		
		// Both files are named after the creation second, so two loggers started in the same
		// second append to the same pair of files.
		String baseName =  "snmp-" + (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date());
		
		outStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(LOG_DIR, baseName + ".log"), true)));
		errStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(LOG_DIR, baseName + ".err"), true)));
	}

	public void out(String message)
	{
		outStream.print("[" + timestampFormat.format(new Date()) + "] ");
		outStream.println(message);
		outStream.flush();
	}
	
	/**
	 * err must not be null, since its stack trace is always printed after the message.
	 */
	public void err(String message, Throwable err)
	{
		errStream.print("[" + timestampFormat.format(new Date()) + "] ");
		errStream.println(message);
		err.printStackTrace(errStream);
		errStream.flush();
	}
	
	@Override
	public void close()
	{
		outStream.close();
		errStream.close();
	}
}
