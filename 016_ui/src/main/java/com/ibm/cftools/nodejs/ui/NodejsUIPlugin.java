package com.ibm.cftools.nodejs.ui;

import com.ibm.cftools.nodejs.ui.internal.util.Logger;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class NodejsUIPlugin extends AbstractUIPlugin {

    /**
     * The plug-in ID.
     */
    public static final String PLUGIN_ID = "com.ibm.cftools.nodejs.ui";

    /**
     * The singleton plug-in instance.
     */
    private static NodejsUIPlugin plugin;

    /**
     * The plug-in resource bundle
     */
    private static ResourceBundle resourceStrs = null;

    /**
     * This method is called when the plug-in is started.
     *
     * @see org.eclipse.core.runtime.Plugin#start(BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        // The bundle is fully initialised by the superclass first, since getBundle() and the
        // service registration below rely on it.
        super.start(context);

        // Initialize the static plug-in instance
        plugin = this;

        if (Logger.INFO)
            Logger.println("/debug/info", this, "start()", "Initializing the plugin: "
                    + PLUGIN_ID);

        // Register the OSGi debugging options and settings.
        Hashtable<String, String> props = new Hashtable<String, String>(4);
        // The DebugOptions service delivers option changes to listeners whose symbolic name
        // matches, so this ties the Logger to this plug-in's own trace options.
        props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
        context.registerService(DebugOptionsListener.class.getName(),
                new Logger(), props);

        // Initialize the resource file
        try {
            // A missing bundle may throw or return null; either way resourceStrs stays null and
            // lookups fall back to the raw key.
            resourceStrs = Platform.getResourceBundle(getBundle());
        } catch (MissingResourceException x) {
            // The missing resource file is reported below
        }
        // The missing resource file is reported only when error tracing is enabled.
        if ((resourceStrs == null) && Logger.ERROR)
            Logger.println("/debug/error", this, "start()", "Error: cannot find the plugin resource file.");
    }

    /**
     * This method is called when the plug-in is stopped.
     *
     * @see org.eclipse.core.runtime.Plugin#stop(BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
        // The instance is cleared before the superclass stops, so getDefault() returns null from
        // this point onward.
        if (Logger.INFO)
            Logger.println("/debug/info", this, "stop()", "Stopping plugin: "
                    + PLUGIN_ID);
        
        // Clear the static plugin instance
        plugin = null;

        super.stop(context);
    }

    /**
     * Returns the shared instance of this plugin.
     *
     * @return the shared instance of this plugin.
     */
    public static NodejsUIPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Get the resource string for the given key.
     *
     * @param curKey The message key
     * @return The resource string, or the key itself if no resource string is found.
     */
    public static String getResourceStr(String curKey)
    {
        // The key itself is returned when there is no bundle or no entry, and a null key returns
        // null.
        String valueStr = curKey;

        // Attempt to find the resource string
        if ((getResourceStrs() != null) && (curKey != null)) {
            try {
                valueStr = getResourceStrs().getString(curKey);
            } catch (MissingResourceException x) {
                // If the resource is not found, simply return the
                // key, which is more useful than a null return
            }
        }
        return valueStr;
    }

    /**
     * Get the resource string for the given key, with substrings
     * inserted into it.
     *
     * @param curBaseStrKey The message key
     * @param subsituteStrs Strings to be inserted into the resource string
     * @return The formatted resource string.
     */
    public static String getResourceStr(String curBaseStrKey, Object[] subsituteStrs)
    {
        // A null key returns null without formatting. Otherwise the pattern is looked up and its
        // placeholders are filled in order, e.g. "Deploying {0}" with {"app"} gives "Deploying
        // app".
        String valueStr = curBaseStrKey;
        if (valueStr != null) {
            try {
                valueStr = getResourceStr(curBaseStrKey);
                valueStr = MessageFormat.format(valueStr, subsituteStrs);
            } catch (MissingResourceException x) {
                // If we fail to obtain a resource, simply return the
                // string obtained so far.
            }
        }
        return valueStr;
    }

    /**
     * Get the resource strings of this plug-in
     *
     * @return The resource strings of this plug-in
     */
    public static ResourceBundle getResourceStrs()
    {
        return resourceStrs;
    }

}
