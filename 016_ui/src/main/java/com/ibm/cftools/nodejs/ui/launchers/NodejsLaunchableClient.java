/*
 * Opens a deployed Node.js application's root URL in a browser when a NodejsLaunchable is launched
 * on a Cloud Foundry server. The launch method gets the server's CloudFoundryServer adapter and
 * the artifact's existing cloud module, then hands the URL lookup and browser opening to the SWT
 * UI thread.
 */
package com.ibm.cftools.nodejs.ui.launchers;

import java.net.URL;

import org.cloudfoundry.client.lib.domain.CloudApplication;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.ui.CloudUIUtil;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ClientDelegate;

/**
 * Launchable client that opens up a URL in a browser once the Node.js application
 * has deployed. 
 */
public class NodejsLaunchableClient extends ClientDelegate {

    public NodejsLaunchableClient() {
    }

    @Override
    public IStatus launch(final IServer server, final Object launchable, final String launchMode, ILaunch launch) {
        // Other launchables, servers without a CloudFoundryServer adapter, and a null artifact all
        // fall through to OK_STATUS.
        if (launchable instanceof NodejsLaunchable) {
            final NodejsLaunchable njsLaunchable = (NodejsLaunchable) launchable;
            final CloudFoundryServer cfServer = server.getAdapter(CloudFoundryServer.class);
            if (cfServer != null) {
                IModuleArtifact ma = njsLaunchable.getModuleArtifact();
                if (ma != null) {
                    // The cloud module is looked up on the calling thread; the application and URL
                    // are read only later, inside the UI runnable.
                    final CloudFoundryApplicationModule cfApp = cfServer.getExistingCloudModule(ma.getModule());
                    // asyncExec returns at once, so the OK status returned below says nothing
                    // about whether a browser was opened.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            CloudApplication ca = cfApp != null ? cfApp.getApplication() : null;
                            // No URL is opened while the module has no cloud module or application yet.
                            if (ca != null) {
                                URL homePageUrl = cfServer.getModuleRootURL(cfApp);   
                                CloudUIUtil.openUrl(homePageUrl.toExternalForm());
                            }
                        }                    
                    });
                }
            }
        }
        return Status.OK_STATUS;
    }

    @Override
    public boolean supports(IServer server, Object launchable, String launchMode) {
        // Server and launch mode are ignored; only the launchable's type decides support.
        return launchable instanceof NodejsLaunchable;
    }
}
