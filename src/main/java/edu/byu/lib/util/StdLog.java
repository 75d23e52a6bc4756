/*
 * Routes text written to a PrintStream into the SLF4J logger, using info level for the out
 * instance and error level for the err instance. redirect() builds one instance of each and
 * installs them with System.setOut and System.setErr, and reenable() puts back the streams
 * captured when the class was first loaded. Both switches are synchronized static methods, so two
 * callers cannot interleave their swaps. Only the text-producing methods are overridden; the rest
 * of PrintStream still writes to the wrapped original stream.
 */
package edu.byu.lib.util;

import java.io.PrintStream;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The StdLog class can be used to redirect calls to System.out and System.err to the logger instead.
 * To enable redirection, call <code>StdLog.redirect()</code>. To disable, call <code>StdLog.reenable()</code>.
 * 
 * @see #redirect()
 */
public class StdLog extends PrintStream{

	static final Logger logger = LoggerFactory.getLogger(StdLog.class);

	/**
	 * Captured during class initialization, before any redirect, so reenable can restore them and
	 * the wrapped streams never point back at a logging instance.
	 */
	public static final PrintStream stdout = System.out;
	public static final PrintStream stderr = System.err;

	/**
	 * Hold the instances installed by redirect; reenable clears them.
	 */
	private static PrintStream logout;
	private static PrintStream logerr;

	/**
	 * Chooses the level in log: true logs at error, false at info.
	 */
	private boolean isErr;


	public StdLog(){
		this(false);
	}
	public StdLog(boolean isErr){
		// The wrapped stream only receives output from methods not overridden here, such as write.
		super(isErr ? StdLog.stderr : StdLog.stdout);
		this.isErr = isErr;
	}

	@Override
	public StdLog append(char c){
		log(String.valueOf(c));
		return this;
	}
	@Override
	public StdLog append(CharSequence csq){
		log(String.valueOf(csq));
		return this;
	}
	@Override
	public StdLog append(CharSequence csq, int start, int end){
		// A null sequence is replaced by the text "null" before slicing, so append(null, 0, 2)
		// logs "nu".
		log((csq == null ? "null" : csq).subSequence(start, end).toString());
		return this;
	}
	@Override
	public StdLog format(Locale l, String format, Object ... args){
		log(String.format(l, format, args));
		return this;
	}
	@Override
	public StdLog format(String format, Object ... args){
		log(String.format(format, args));
		return this;
	}
	@Override
	public void print(boolean b){
		log(String.valueOf(b));
	}
	@Override
	public void print(char c){
		log(String.valueOf(c));
	}
	@Override
	public void print(char[] s){
		log(String.valueOf(s));
	}
	@Override
	public void print(double d){
		log(String.valueOf(d));
	}
	@Override
	public void print(float f){
		log(String.valueOf(f));
	}
	@Override
	public void print(int i){
		log(String.valueOf(i));
	}
	@Override
	public void print(long l){
		log(String.valueOf(l));
	}
	@Override
	public void print(Object obj){
		log(String.valueOf(obj));
	}
	@Override
	public void print(String s){
		log(s);
	}
	@Override
	public StdLog printf(Locale l, String format, Object ... args){
		log(String.format(l, format, args));
		return this;
	}
	@Override
	public StdLog printf(String format, Object ... args){
		log(String.format(format, args));
		return this;
	}
	@Override
	public void println(){
		// Logs an empty message, because each call is already its own record and no line
		// terminator is added.
		log("");
	}
	@Override
	public void println(boolean x){
		log(String.valueOf(x));
	}
	@Override
	public void println(char x){
		log(String.valueOf(x));
	}
	@Override
	public void println(char[] x){
		log(String.valueOf(x));
	}
	@Override
	public void println(double x){
		log(String.valueOf(x));
	}
	@Override
	public void println(float x){
		log(String.valueOf(x));
	}
	@Override
	public void println(int x){
		log(String.valueOf(x));
	}
	@Override
	public void println(long x){
		log(String.valueOf(x));
	}
	@Override
	public void println(Object x){
		log(String.valueOf(x));
	}
	@Override
	public void println(String x){
		log(x);
	}

	/**
	 * Unbuffered: every call becomes one separate record, so print("a") followed by print("b")
	 * gives two records, not "ab".
	 */
	private void log(String x){
		if(isErr)
			logger.error(x);
		else
			logger.info(x);
	}


	/**
	 * Overwrite System.out and System.err with logging implementations.
	 */
	public synchronized static void redirect(){
		// Calling redirect again replaces the installed instances; they still wrap the captured
		// originals.
		logout = new StdLog();
		logerr = new StdLog(true);

		System.setOut(logout);
		System.setErr(logerr);
	}

	/**
	 * Set System.out and System.err back to their original values
	 */
	public synchronized static void reenable(){
		logout = null;
		logerr = null;
		System.setOut(StdLog.stdout);
		System.setErr(StdLog.stderr);
	}
}
