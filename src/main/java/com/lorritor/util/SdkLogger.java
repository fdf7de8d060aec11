/*
 * Logging helpers that prefix each message with the calling method and line, found through a new
 * stack trace, and use the caller's source file name as the log tag.
 */
package com.lorritor.util;

import android.util.Log;

public class SdkLogger {
	
	static String callerFile;
	static String callerMethod;
	static int callerLine;
	
	// logging is switched off
	public static boolean isDebug(){
		return false;
	}
	
    private static String formatMessage(String msg) {
    	return "[" +  callerMethod + ":" +  callerLine + "]" + msg;
    }

	private static void recordCaller(StackTraceElement[] sts){
    	// Index 0 is the logging method that created the Throwable, so index 1 is the code that
    	// called it.
    	callerFile = sts[1].getFileName();
    	callerMethod = sts[1].getMethodName();
    	callerLine = sts[1].getLineNumber();
	}

	public static void logError(String msg) {
		if(!isDebug()){
			return;
		}
    	recordCaller(new Throwable().getStackTrace());
        Log.e(callerFile, formatMessage(msg));
    }
	
    public static void logDebug(String msg) {
		if(!isDebug()){
			return;
		}
    	recordCaller(new Throwable().getStackTrace());
        Log.d(callerFile, formatMessage(msg));
    }
}
