package com.ibm.cftools.compatibility.utils;

/**
 * Holds the file location used for run on server.
 * 
 */
public class DelegateUtils {

	// Storage for the run-on-server file location
	protected static String runOnServerFile = null;

	// Sets the file location
	public static void setRunOnServerFile(String warFile) { runOnServerFile = warFile; }

	// Gets the file location
	public static String getRunOnServerFile() { return runOnServerFile; }

	// Clears the file location
	public static void removeRunOnServerFile() { runOnServerFile = null; }
}
