package com.ibm.cftools.nodejs.core.internal;

import com.jcraft.jsch.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages main ssh session for debugging purposes for node.js
 */
public class NodeSshSessionManager {
    /**
     * Created eagerly when the class loads, so every caller shares one session map.
     */
    private static final NodeSshSessionManager instance = new NodeSshSessionManager();

    public static NodeSshSessionManager getInstance() {
        return instance;
    }

    private NodeSshSessionManager() {
    }

    /**
     * Keyed by deployed application name. Every access synchronizes on this map because HashMap is
     * not thread-safe.
     */
    private final Map<String, Session> map = new HashMap<String, Session>();

    /**
     * For node.js debugging, there will be one ssh session per deployed application.
     * 
     * @param deployedAppName
     */
    public void removeActiveSshSession(String deployedAppName) {
        synchronized (map) {
            map.remove(deployedAppName);
        }
    }

    /**
     * For node.js debugging, there will be one ssh session per deployed application.
     * 
     * @param deployedAppName
     */
    public void addActiveSshSession(String deployedAppName, Session session) {
        // Null names or sessions are ignored and never stored.
        if (deployedAppName == null || session == null) {
            return;
        }
        synchronized (map) {
            // A newer session for the same application replaces the earlier entry.
            map.put(deployedAppName, session);
        }
    }

    /**
     * For node.js debugging, there will be one ssh session per deployed application. Simple test if current session is active, if it is not active, return false and remove the saved closed session
     * 
     * @param deployedAppName
     * @return whether the saved session is connected
     */
    public boolean isActiveSshSession(String deployedAppName) {
        synchronized (map) {
            boolean active = true;
            Session session = map.get(deployedAppName);
            if (session == null) {
                active = false;
            }
            // Any exception from isConnected is treated as a disconnected session.
            try {
                if (active && !session.isConnected()) {
                    active = false;
                }
            } catch (Exception e) {
                active = false;
            }

            // Missing or disconnected entries are dropped, so a closed session is never reported
            // active twice.
            if (!active) {
                map.remove(deployedAppName);
            }
            return active;
        }
    }
}
