package com.ibm.cftools.jee.ui.internal;

import com.ibm.cftools.jee.ui.internal.util.Logger;

import java.util.Hashtable;

import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class CloudFoundryJEEUIPlugin extends AbstractUIPlugin {

  //The shared instance.
  private static CloudFoundryJEEUIPlugin plugin;

  /**
   * The plugin id
   */
  public static final String PLUGIN_ID= "com.ibm.cftools.jee.ui"; //$NON-NLS-1$
	
  /**
   * The constructor.
   */
  public CloudFoundryJEEUIPlugin() {
    super();
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin= this;
	
    // The guard skips building the message when info tracing is off.
    if (Logger.INFO) {
      Logger.println("/debug/info", this, "start()", "Initializing the plugin: " + PLUGIN_ID); //$NON-NLS-1$	 //$NON-NLS-2$ //$NON-NLS-3$
    }

    // Register the Logger on service DebugOptionsListener
    Hashtable<String, String> props= new Hashtable<String, String>(4);
    // The debug options service matches this key against bundle symbolic names, so PLUGIN_ID must
    // equal this bundle's name for the Logger to get its option changes.
    props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
    context.registerService(DebugOptionsListener.class.getName(), new Logger(), props);
	
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception {
    if (Logger.INFO) {
      Logger.println("/debug/info", this, "stop()", "Stopping plugin: " + PLUGIN_ID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    // Cleared before super.stop, so getDefault() returns null once stopping begins.
    plugin= null;
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   */
  public static CloudFoundryJEEUIPlugin getDefault() {
    // Null before start() finishes and after stop(); callers must check.
    return plugin;
  }

}
