package com.ibm.cftools.nodejs.core.internal;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import java.util.Hashtable;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 * 
 * On start, the Logger is registered as a DebugOptionsListener so that the debug trace options can be changed at runtime.
 */
public class NodejsCorePlugin extends Plugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.ibm.cftools.nodejs.core"; //$NON-NLS-1$

    // The shared instance
    private static NodejsCorePlugin plugin;

    /**
     * The constructor
     */
    public NodejsCorePlugin() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {

        // The base plug-in starts before the shared instance is published, so getDefault never
        // returns an unstarted plug-in.
        super.start(context);
        plugin = this;

        if (Logger.INFO) {
            Logger.println("/debug/info", this, "start()", "Initializing the plugin: " + PLUGIN_ID); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // call the Logger DebugOptionsListerner
        Hashtable<String, String> props = new Hashtable<String, String>(4);
        // The debug options service uses this property to send this plug-in's trace options to the
        // listener.
        props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
        // The registration is not kept. OSGi unregisters a bundle's services when that bundle
        // stops.
        context.registerService(DebugOptionsListener.class.getName(), new Logger(), props);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "stop()", "Stopping plugin: " + PLUGIN_ID); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Cleared before the base stop, so getDefault returns null during and after shutdown.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static NodejsCorePlugin getDefault() {
        // Null before start and after stop.
        return plugin;
    }

}
