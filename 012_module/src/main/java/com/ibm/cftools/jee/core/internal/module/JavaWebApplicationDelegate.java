/*
 * Reuses the same-named delegate unchanged, adding no members or overrides.
 */
package com.ibm.cftools.jee.core.internal.module;

/**
 * Silences access-restriction warnings raised by extending a class from an internal package.
 */
@SuppressWarnings("restriction")
public class JavaWebApplicationDelegate extends org.eclipse.cft.server.core.internal.application.JavaWebApplicationDelegate {

}
