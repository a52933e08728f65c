/* Stand-in for the IBM cloud application management client (com.ibm.ws.cloudoe.management.client), used by the Java client process. */
package com.ibm.ws.cloudoe.management.client;

public enum Mode {
	DEV, NORMAL
}
