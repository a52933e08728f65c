/*
 * Holds localized message strings, filled from the Messages properties bundle into same-named
 * static fields when the class initializes.
 */
package com.ibm.cftools.nodejs.core.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.cftools.nodejs.core.internal.Messages"; //$NON-NLS-1$

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
    
    public static String errorArchiveFailedToCreate;
    
}
