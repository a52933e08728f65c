/*
 * Non-final static strings name the package.json and app.js filenames, the node command, and a
 * facet id and version.
 */
package com.ibm.cftools.nodejs.core.util;

/**
 * The common constants used throughout the project. 
 */
public class CommonConstants {
	public static String PACKAGE_JSON_FILENAME = "package.json";
	public static String DEFAULT_JAVASCRIPT_FILENAME = "app.js";
	public static String NODE_COMMAND = "node";
	
	/**
	 * The id and version together identify one facet; any code may reassign either.
	 */
	public static String FACET_ID = "com.ibm.cftools.nodejs.module";
	public static String FACET_VERSION = "1.0";
	}
