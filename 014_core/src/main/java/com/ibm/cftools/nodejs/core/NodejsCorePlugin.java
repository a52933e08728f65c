package com.ibm.cftools.nodejs.core;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The core plugin class that ensures we gracefully startup and shutdown
 */
public class NodejsCorePlugin extends AbstractUIPlugin {
	/**
	 * The ID of the plugin
	 */
	public final static String PLUGIN_ID = "com.ibm.cftools.nodejs.core";
		
	private static NodejsCorePlugin plugin;
	/**
	 * Stays null when the bundle has no resource file; the lookups below then return the key
	 * unchanged.
	 */
	private static ResourceBundle resourceStrs = null;

	public void start(BundleContext context) throws Exception{
		super.start(context);
		
		plugin = this;
		
		if ( Logger.INFO )
			Logger.println("/debug/info", this, "start()", "Initializing the plugin: " + PLUGIN_ID);
		
		//register our log listener
		Hashtable<String, String> props = new Hashtable<String, String>(4);
		// Ties the Logger listener to this plugin's debug options, so it hears their changes.
		props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
		context.registerService(DebugOptionsListener.class.getName(), new Logger(), props);
		
		//getting resources
		try{
			// A missing bundle is reported by the null check below rather than by this exception.
			resourceStrs = Platform.getResourceBundle(getBundle());
		}
		catch(MissingResourceException ex){
			
		}
		
		if ((resourceStrs == null) && Logger.ERROR)
			Logger.println("/debug/error", this, "start()",
						   "Error: cannot find the plugin resource file.");
	}

	public void stop(BundleContext context) throws Exception{
		if ( Logger.INFO )
			Logger.println("/debug/info", this, "stop()", "Stopping plugin: " + PLUGIN_ID);    
		
		// Cleared before the superclass stops, so getDefault returns null once stopping begins.
		plugin = null;
		
		super.stop(context);
	}
	

	/**
	 * Returns the shared instance
	 * @return the shared instance
	 */
	public static NodejsCorePlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not
	 * found.
	 */
	public static String getResourceStr(String curKey){  
		// A null key returns null; an unknown key returns the key itself.
		String valueStr = curKey;
		if((getResourceStrs() != null) && (curKey != null)) { 
			try       { 
				valueStr = getResourceStrs().getString(curKey);
			}
			catch(MissingResourceException ex) { }
		}
		
		return valueStr;
	}

	public static String getResourceStr(String curBaseStrKey, Object[] subsituteStrs){
		String valueStr = curBaseStrKey;
		if(valueStr != null){
			try{  
				valueStr = getResourceStr(curBaseStrKey);
				// When no entry exists, the key text itself is formatted as the pattern.
				valueStr = MessageFormat.format(valueStr, subsituteStrs);
			}  
			catch(MissingResourceException ex) { }
		}
		
		return valueStr;
	}


	/**
	 * Returns the resouce strings for this plugin, or null if they could not be
	 * found.
	 */
	public static ResourceBundle getResourceStrs(){  
		return resourceStrs;
	}
}
