/*
 * Builds the deployable archive for a Java web module. When the target server's runtime id matches
 * the configured constant, it packs the module into a WAR file and wraps it as a zip archive.
 * Otherwise it falls back to the inherited behavior.
 */
package com.ibm.cftools.jee.core.internal.module;

import com.ibm.cftools.jee.core.internal.Messages;
import com.ibm.cftools.jee.core.internal.util.CloudToolsUtil;

import java.io.File;
import java.util.zip.ZipFile;

import org.cloudfoundry.client.lib.archive.ApplicationArchive;
import org.cloudfoundry.client.lib.archive.ZipApplicationArchive;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResource;

public class JavaWebApplicationDelegate extends org.eclipse.cft.server.core.internal.application.JavaWebApplicationDelegate {

    /*
     * Id of the server runtime that is to be regarded as a Bluemix server
     */
    private static final String BLUEMIX_SERVER_RUNTIME_ID = "IBM Bluemix Runtime"; //$NON-NLS-1$

    @Override
    public ApplicationArchive getApplicationArchive(CloudFoundryApplicationModule cloudModule,
                                                    CloudFoundryServer cloudServer,
                                                    IModuleResource[] moduleResources,
                                                    IProgressMonitor monitor)
        throws CoreException {

        // The runtime id must match the constant exactly, including case, or the inherited archive
        // is used.
        if (cloudServer.getRuntime().getRuntime().getId().equals(BLUEMIX_SERVER_RUNTIME_ID)) {
            try {
                // The WAR file is built from the local module and the supplied resources, and the
                // monitor reports progress.
                File warFile = CloudToolsUtil.createWARFile(cloudModule.getLocalModule(), moduleResources, monitor);
                ZipFile zipFile = new ZipFile(warFile);

                // The ZipFile is handed to the archive still open, so the archive can read the WAR
                // entries.
                return new ZipApplicationArchive(zipFile);
            } catch (Exception ex) {
                // Any failure from the WAR build or the zip opening becomes a CoreException, with
                // the original exception kept as its cause.
                throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.jee.core", Messages.E_WebArchiveFailedToCreate, ex)); //$NON-NLS-1$
            }
        } else {
            return super.getApplicationArchive(cloudModule, cloudServer, moduleResources, monitor);
        }
    }

    /**
     * Returns true for every module, whatever its type.
     */
    public boolean providesApplicationArchive(IModule module) {
        return true;
    }
}
