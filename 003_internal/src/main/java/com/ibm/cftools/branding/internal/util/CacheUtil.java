/*
 * Persists per-server, per-module settings in one XML file under the plugin's state location. The
 * file holds a root node with server nodes keyed by an id attribute, each holding module nodes
 * keyed by id whose other attributes carry the values. Every public method first resolves the path
 * through getCacheFilePath and treats a missing or unloadable file as empty. Writers load the
 * whole tree, or create a fresh one, edit it in memory and save all of it back. All methods are
 * static and synchronized on the class, so no two of them touch the file at the same time within
 * one JVM.
 */
package com.ibm.cftools.branding.internal.util;

import com.ibm.cftools.branding.Activator;
import com.ibm.cftools.branding.internal.Trace;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;

/**
 * Has no instance state: the only state is the memoized path and the XML file on disk.
 */
public class CacheUtil {

    /**
     * Element and attribute names of the cache XML; renaming any of them makes entries already
     * saved in existing cache files invisible to these lookups.
     */
    private static final String BLUEMIX_CACHE_ROOT = "bluemixcache";
    private static final String SERVER_NODE = "server";
    private static final String MODULE_NODE = "module";
    private static final String ID_TAG = "id";
    private static final String DEV_MODE = "devmode";
    private static final String DEBUG_MODE = "debugmode";
    private static final String PORT = "port";
    private static final String CACHEFILE = "bluemixCache.xml";
    
    public static final String JS_DEBUG_TYPE = "jsDebugType";
    public static final String PROPERTY_PROMPTED_FOR_JAVASCRIPT_MEMORY = "promptedForJavaScriptMemory";

    /**
     * Filled lazily by getCacheFilePath; stays null while the state location is unavailable, so
     * later calls retry instead of remembering the failure.
     */
    private static String cacheFilePath = null;

    // @ThreadSafe
    synchronized public static String[] getModuleState(String serverID,
            String moduleID) {
        // Returns {devmode, debugmode} of the first module with moduleID under the first server
        // with serverID, scanning in document order; either element is null when that attribute
        // was never stored. Returns null when there is no path, the file is missing or unloadable,
        // nothing matches, or loading throws IOException, which is logged.
        String cacheFile = CacheUtil.getCacheFilePath();
        if (cacheFile == null) {
            return null;
        }
        File memento = new File(cacheFile);
        /* 0 is dev mode state,1 is the debug mode state */
        if (memento.exists() && CacheUtil.isValidXmlMemento(cacheFile)) {
            try {
                // Only IOException is caught here; any other exception from loading propagates to
                // the caller, unlike the writers, which catch Exception.
                XMLMemento rootMemento = (XMLMemento) XMLMemento.loadMemento(cacheFile);
                IMemento[] serverChildren = rootMemento
                        .getChildren(SERVER_NODE);
                if (serverChildren != null && serverChildren.length != 0) {
                    for (IMemento serverChild : serverChildren) {
                        String serverIDString = serverChild
                                .getString(ID_TAG);
                        if (serverIDString != null
                                && serverIDString.equals(serverID)) {
                            IMemento[] moduleChildren = serverChild
                                    .getChildren(MODULE_NODE);
                            if (moduleChildren != null
                                    && moduleChildren.length > 0) {
                                for (IMemento mChild : moduleChildren) {
                                    String moduleIDString = mChild
                                            .getString(ID_TAG);
                                    if (moduleIDString != null
                                            && moduleIDString.equals(moduleID)) {
                                        // Example: a module node with devmode="true" and no
                                        // debugmode attribute yields {"true", null}.
                                        return new String[] {
                                                mChild.getString(DEV_MODE),
                                                mChild.getString(DEBUG_MODE) };
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Trace.logError(
                        "Error getting the module devMode/debugMode states", e);
            }
        }
        return null;
    }

    // @ThreadSafe
    // isDebugMode and isDevMode can be null if there is no context for the
    // specified value
    synchronized public static void cacheModuleState(String serverID,
            String moduleID, String isDevMode, String isDebugMode) {
        // Upserts the two flags, and a null flag leaves any stored value untouched rather than
        // clearing it. Example: on an empty cache, ("s1","m1","true",null) writes server s1
        // holding module m1 with devmode="true". A later call ("s1","m1",null,"false") keeps
        // devmode and adds debugmode="false", so getModuleState then returns {"true","false"}.
        String cacheFile = CacheUtil.getCacheFilePath();
        if (cacheFile == null) {
            return;
        }
        File memento = new File(cacheFile);
        try {
            XMLMemento rootMemento = null;
            // A missing or unparseable file is replaced by a fresh root rather than failing the
            // call, so entries in a corrupt file are lost on the next save.
            if (memento.exists() && CacheUtil.isValidXmlMemento(cacheFile)) {
                rootMemento = (XMLMemento) XMLMemento.loadMemento(cacheFile);
            } else {
                // Create a new cache root since no valid cache file exists
                rootMemento = XMLMemento
                        .createWriteRoot(BLUEMIX_CACHE_ROOT);
            }
            // Nothing is written when neither loading nor creating yields a root.
            if (rootMemento == null) {
                Trace.trace((byte) 7,
                        "Unable to retrieve the expected root node in cacheFile");
                return;
            }
            IMemento[] serverChildren = rootMemento.getChildren(SERVER_NODE);
            if (serverChildren != null && serverChildren.length > 0) {
                boolean foundServer = false;
                // The loop does not stop at the first match: every server node with this id, and
                // every matching module under it, receives the values, while the getters read only
                // the first match.
                for (IMemento serverChild : serverChildren) {
                    String serverIDString = serverChild.getString(ID_TAG);
                    if (serverIDString != null
                            && serverIDString.equals(serverID)) {
                        foundServer = true;
                        IMemento[] moduleChildren = serverChild
                                .getChildren(MODULE_NODE);
                        boolean foundModule = false;
                        if (moduleChildren != null && moduleChildren.length > 0) {
                            for (IMemento moduleChild : moduleChildren) {
                                String moduleIDString = moduleChild.getString(ID_TAG);
                                if (moduleIDString != null
                                        && moduleIDString.equals(moduleID)) {
                                    foundModule = true;
                                    if (isDevMode != null) {
                                        moduleChild.putString(DEV_MODE,
                                                isDevMode);
                                    }
                                    if (isDebugMode != null) {
                                        moduleChild.putString(DEBUG_MODE,
                                                isDebugMode);
                                    }
                                }
                            }
                        }
                        // A matching server without this module gets a new module node carrying
                        // its id and only the non-null flags.
                        if (!foundModule) {
                            IMemento moduleChild = serverChild
                                    .createChild(MODULE_NODE);
                            moduleChild.putString(ID_TAG, moduleID);
                            if (isDevMode != null) {
                                moduleChild.putString(DEV_MODE, isDevMode);
                            }
                            if (isDebugMode != null) {
                                moduleChild.putString(DEBUG_MODE, isDebugMode);
                            }
                        }
                    }
                }
                // No server node carries serverID, so a new server node with a single module node
                // is appended to the root.
                if (!foundServer) {
                    IMemento serverChild = rootMemento.createChild(SERVER_NODE);
                    serverChild.putString(ID_TAG, serverID);
                    IMemento moduleChild = serverChild
                            .createChild(MODULE_NODE);
                    moduleChild.putString(ID_TAG, moduleID);
                    if (isDevMode != null) {
                        moduleChild.putString(DEV_MODE, isDevMode);
                    }
                    if (isDebugMode != null) {
                        moduleChild.putString(DEBUG_MODE, isDebugMode);
                    }
                }
            } else {
                // The root has no server nodes at all, as with a freshly created root, so the same
                // server and module pair is created.
                IMemento serverChild = rootMemento.createChild(SERVER_NODE);
                serverChild.putString(ID_TAG, serverID);
                IMemento moduleChild = serverChild.createChild(MODULE_NODE);
                moduleChild.putString(ID_TAG, moduleID);
                if (isDevMode != null) {
                    moduleChild.putString(DEV_MODE, isDevMode);
                }
                if (isDebugMode != null) {
                    moduleChild.putString(DEBUG_MODE, isDebugMode);
                }
            }
            // The whole tree is rewritten on each call; the catch covers any Exception, so
            // failures are logged and never reach the caller.
            XMLMemento.saveMemento(cacheFile, rootMemento);
        } catch (Exception e) {
            Trace.logError("Error caching the module devMode/debugMode states",
                    e);
        }
    }

    // @ThreadSafe
    // generic cache property setter.
    synchronized public static void cacheModuleProperty(String serverID,
            String moduleID, String key, String value) {
        // Generic form of cacheModuleState that stores one attribute named key on the module node.
        // A key of "devmode" or "debugmode" therefore writes the same attribute that
        // cacheModuleState and getModuleState use.
        if (Trace.ENABLED) {
            Trace.trace((byte) 7, "serverID=" + serverID + " moduleID="
                    + moduleID + " key=" + key + " value=" + value);
        }
        String cacheFile = CacheUtil.getCacheFilePath();
        // Unlike cacheModuleState, any null argument, value included, makes the call a no-op
        // without touching the file, so a key cannot be cleared through this method.
        if (cacheFile == null || serverID == null || moduleID == null || key == null || value == null) {
            return;
        }
        File memento = new File(cacheFile);
        try {
            XMLMemento rootMemento = null;
            if (memento.exists() && CacheUtil.isValidXmlMemento(cacheFile)) {
                rootMemento = (XMLMemento) XMLMemento.loadMemento(cacheFile);
            } else {
                // Create a new cache root since no valid cache file exists
                rootMemento = XMLMemento
                        .createWriteRoot(BLUEMIX_CACHE_ROOT);
            }
            if (rootMemento == null) {
                if (Trace.ENABLED) {
                    Trace.trace((byte) 7,
                            "Unable to retrieve the expected root node in cacheFile");
                }
                return;
            }
            IMemento[] serverChildren = rootMemento.getChildren(SERVER_NODE);
            if (serverChildren != null && serverChildren.length > 0) {
                boolean foundServer = false;
                for (IMemento serverChild : serverChildren) {
                    String serverIDString = serverChild.getString(ID_TAG);
                    if (serverIDString != null
                            && serverIDString.equals(serverID)) {
                        foundServer = true;
                        IMemento[] moduleChildren = serverChild
                                .getChildren(MODULE_NODE);
                        boolean foundModule = false;
                        if (moduleChildren != null && moduleChildren.length > 0) {
                            // As in cacheModuleState, every matching module under every matching
                            // server is updated.
                            for (IMemento moduleChild : moduleChildren) {
                                String moduleIDString = moduleChild.getString(ID_TAG);
                                if (moduleIDString != null
                                        && moduleIDString.equals(moduleID)) {
                                    foundModule = true;
                                    moduleChild.putString(key,
                                                value);
                                }
                            }
                        }
                        if (!foundModule) {
                            IMemento moduleChild = serverChild
                                    .createChild(MODULE_NODE);
                            moduleChild.putString(ID_TAG, moduleID);
                            moduleChild.putString(key, value);
                        }
                    }
                }
                if (!foundServer) {
                    IMemento serverChild = rootMemento.createChild(SERVER_NODE);
                    serverChild.putString(ID_TAG, serverID);
                    IMemento moduleChild = serverChild
                            .createChild(MODULE_NODE);
                    moduleChild.putString(ID_TAG, moduleID);
                    moduleChild.putString(key, value);
                }
            } else {
                IMemento serverChild = rootMemento.createChild(SERVER_NODE);
                serverChild.putString(ID_TAG, serverID);
                IMemento moduleChild = serverChild.createChild(MODULE_NODE);
                moduleChild.putString(ID_TAG, moduleID);
                moduleChild.putString(key, value);
            }
            XMLMemento.saveMemento(cacheFile, rootMemento);
        } catch (Exception e) {
            Trace.logError("Error caching the module property",
                    e);
        }
    }

    synchronized public static void removeCacheEntry(String serverID,
            String moduleID) {
        // Delegates the removal to XMLMemento.removeNodeByID and then saves the tree. Does nothing
        // when the path is unknown or the file is missing or unloadable, so removing from an
        // absent cache is not an error.
        String cacheFile = CacheUtil.getCacheFilePath();
        if (cacheFile == null) {
            return;
        }
        File memento = new File(cacheFile);
        if (memento.exists() && CacheUtil.isValidXmlMemento(cacheFile)) {
            try {
                XMLMemento rootMemento = (XMLMemento) XMLMemento
                        .loadMemento(cacheFile);
                if (rootMemento != null) {
                    rootMemento.removeNodeByID(serverID, moduleID);
                    XMLMemento.saveMemento(cacheFile, rootMemento);
                }
            } catch (Exception e) {
                Trace.logError(
                        "Error removing the module devMode/debugMode states entry",
                        e);
            }
        }
    }

    /**
     * Returns the memoized path, resolving it through getCacheFile on first use. Returns null,
     * without memoizing it, while the plugin or its state location is unavailable, and each public
     * method then returns its empty result.
     */
    synchronized private static String getCacheFilePath() {
        // Compute the cache file path on the first call and reuse it afterwards
        if (cacheFilePath == null) {
            File cacheFile = getCacheFile();
            if (cacheFile != null) {
                cacheFilePath = cacheFile.getPath();
            }
        }
        return cacheFilePath;
    }

    /**
     * Builds the cache File from the Activator's state location: a location D yields
     * D/bluemixCache.xml. Returns null when there is no default Activator or it has no state
     * location, and the returned file need not exist yet. It is recomputed on every call.
     */
    synchronized public static File getCacheFile() {
        // Get the bundle state location to save the bluemix cache file
        Activator branding = Activator.getDefault();
        IPath location = null;
        String metaDataDir = null;
        if (branding != null) {
            location = branding.getStateLocation();
            if (location != null) {
                metaDataDir = location.toOSString();
            }
        }
        if (metaDataDir != null) {
            return new File(metaDataDir, CACHEFILE);
        } else {
            return null;
        }
    }

    /**
     * Get the debug port for a given server ID and module id
     */
    // ThreadSafe
    synchronized public static int getPredefinedPort(String serverID,
            String moduleID) {
        // Returns the module's port attribute as an int, or -1 in several cases: no path or file,
        // no matching server or module, no port value, or an IOException during loading. Callers
        // must treat -1 as "no predefined port".
        String cacheFile = CacheUtil.getCacheFilePath();
        if (cacheFile == null) {
            return -1;
        }
        File memento = new File(cacheFile);
        if (memento.exists() && CacheUtil.isValidXmlMemento(cacheFile)) {
            try {
                XMLMemento rootMemento = (XMLMemento) XMLMemento
                        .loadMemento(cacheFile);
                IMemento[] serverChildren = rootMemento
                        .getChildren(SERVER_NODE);
                if (serverChildren != null && serverChildren.length != 0) {
                    for (IMemento serverChild : serverChildren) {
                        String serverIDString = serverChild
                                .getString(ID_TAG);
                        if (serverIDString != null
                                && serverIDString.equals(serverID)) {
                            IMemento[] moduleChildren = serverChild
                                    .getChildren(MODULE_NODE);
                            if (moduleChildren != null
                                    && moduleChildren.length > 0) {
                                for (IMemento mChild : moduleChildren) {
                                    String moduleIDString = mChild
                                            .getString(ID_TAG);
                                    if (moduleIDString != null
                                            && moduleIDString.equals(moduleID)) {
                                        // getInteger yields null when the attribute is absent; a
                                        // non-null Integer is auto-unboxed to the int result.
                                        return (mChild.getInteger(PORT) != null) ? mChild
                                                .getInteger(PORT) : -1;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Trace.logError("Error obtaining the predefined debug port", e);
            }
        }
        return -1;
    }

    /**
     * Get the property for a given server ID, module id and a given key
     */
    // generic cache property getter.
    // ThreadSafe
    synchronized public static String getCacheProperty(String serverID,
            String moduleID, String key) {
        // Generic getter paired with cacheModuleProperty: returns the attribute named key from the
        // first matching module. The trace runs before the null checks, so calls with null
        // arguments are still traced.
        if (Trace.ENABLED) {
            Trace.trace((byte) 7, "serverID=" + serverID + " moduleID="
                    + moduleID + " key=" + key);
        }
        String cacheFile = CacheUtil.getCacheFilePath();
        // Any null argument returns null immediately, as do an absent attribute, no match, or a
        // failed load.
        if (cacheFile == null || serverID == null || moduleID == null || key == null) {
            return null;
        }
        File memento = new File(cacheFile);
        if (memento.exists() && CacheUtil.isValidXmlMemento(cacheFile)) {
            try {
                XMLMemento rootMemento = (XMLMemento) XMLMemento
                        .loadMemento(cacheFile);
                IMemento[] serverChildren = rootMemento
                        .getChildren(SERVER_NODE);
                if (serverChildren != null && serverChildren.length != 0) {
                    for (IMemento serverChild : serverChildren) {
                        String serverIDString = serverChild
                                .getString(ID_TAG);
                        if (serverIDString != null
                                && serverIDString.equals(serverID)) {
                            IMemento[] moduleChildren = serverChild
                                    .getChildren(MODULE_NODE);
                            if (moduleChildren != null
                                    && moduleChildren.length > 0) {
                                for (IMemento mChild : moduleChildren) {
                                    String moduleIDString = mChild
                                            .getString(ID_TAG);
                                    if (moduleIDString != null
                                            && moduleIDString.equals(moduleID)) {
                                        return mChild.getString(key);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Trace.logError("Error obtaining the property", e);
            }
        }
        return null;
    }
    
    // @ThreadSafe
    synchronized private static boolean isValidXmlMemento(String cacheFile) {
        // The file counts as valid only when it exists and loadMemento returns a non-null root
        // without IOException; both failure paths log an error and return false.
        File memento = new File(cacheFile);
        if (!memento.exists()) {
            return false;
        }
        XMLMemento rootMemento;
        try {
            rootMemento = (XMLMemento) XMLMemento.loadMemento(cacheFile);
            if (rootMemento != null) {
                return true;
            } else {
                Trace.logError(
                        "The bluemix cache XML file exists, but could not be parsed.",
                        null);
                return false;
            }
        } catch (IOException e) {
            Trace.logError(
                    "The bluemix cache XML file exists, but could not be parsed.",
                    e);
            return false;
        }
    }

}
