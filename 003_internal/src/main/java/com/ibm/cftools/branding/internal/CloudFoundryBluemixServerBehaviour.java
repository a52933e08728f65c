/*
 * Publishes Eclipse server modules to Bluemix applications and manages each application's dev and
 * debug mode. publishModules turns the requested module paths into PublishUnit trees, where a
 * unit's children are the paths exactly one level deeper. Added apps go first, then changed apps,
 * then removed apps. Removed apps, and other apps outside dev mode, go to the inherited Cloud
 * Foundry publish. For dev-mode apps, publishModule connects over JMX REST, runs a JEEPublisher,
 * and waits for the state notifications recorded in appStateTracker. The synchronized mode maps
 * and the per-module process map are written by the dev-mode job, tunnelDebug and the setters, and
 * are cleared again by refreshModes and moduleRemoved.
 */
package com.ibm.cftools.branding.internal;

import com.ibm.cftools.branding.Activator;
import com.ibm.cftools.branding.internal.util.CacheUtil;
import com.ibm.cftools.branding.internal.util.Logger;
import com.ibm.cftools.compatibility.CompatDebugUtil;
import com.ibm.cftools.compatibility.CompatDiegoUtil;
import com.ibm.cftools.compatibility.CompatibilityUtil;
import com.ibm.cftools.compatibility.utils.BlueEnvironmentVariable;
import com.ibm.cftools.javaclient.BluemixJavaClientService;
import com.ibm.cftools.packageserver.core.internal.liberty.LibertyServerModuleDelegate;
import com.ibm.st.common.core.internal.ApplicationPublisher;
import com.ibm.st.common.core.internal.ApplicationStateTracker;
import com.ibm.st.common.core.internal.ExtendedServerBehaviourDelegate;
import com.ibm.st.common.core.internal.LooseConfigGenerator;
import com.ibm.st.common.core.internal.PublishUnit;
import com.ibm.st.common.core.internal.connection.ServerConnection;
import com.ibm.st.common.jee.core.internal.JEEPublisher;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.internal.ApplicationAction;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.cft.server.core.internal.client.ICloudFoundryOperation;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.IModuleType;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Extends CFT's CloudFoundryServerBehaviour to include support for publishing multiple modules to one IBM Bluemix
 * application. The CloudFoundryBluemixServerBehaviour also provides better handling of single module applications by
 * performing a targeted publish of the module that changed.
 * 
 */
public class CloudFoundryBluemixServerBehaviour extends CloudFoundryServerBehaviour implements ExtendedServerBehaviourDelegate {
    /**
     * Passed as the mode argument to BluemixJavaClientService.runJavaClient when dev mode is
     * switched without Diego, and when tunnelDebug starts a debug client.
     */
    public static final String MODE_NORMAL = "NORMAL";
    public static final String MODE_DEV    = "DEV";

    // The debug mode state of a module
    protected Map<IModule, Boolean> debugModeMap = Collections.synchronizedMap(new HashMap<IModule, Boolean>());

    // The dev mode state of a module
    protected Map<IModule, Boolean> devModeMap = Collections.synchronizedMap(new HashMap<IModule, Boolean>());

    // Track if a module state is updating
    protected Set<IModule> updatingModeMap = Collections.synchronizedSet(new HashSet<IModule>());

    // The java client process of a module
    protected Map<IModule, Process> debugProcessMap = Collections.synchronizedMap(new HashMap<IModule, Process>());

    // The overall java client process
    protected Process debugProcess;

    // Track each application's state we expect to see from BluemixApplicationNotificationListener
    final ApplicationStateTracker appStateTracker = new ApplicationStateTracker();

    /**
     * Widened to public; getServerPath builds every local publish path on this directory.
     */
    @Override
    public IPath getTempDirectory() {
        // make public
        return super.getTempDirectory();
    }

    @Override
    public IModuleResource[] getResources(IModule[] module) {
        // make public
        return super.getResources(module);
    }

    @Override
    public IModuleResourceDelta[] getPublishedResourceDelta(IModule[] module) {
        // make public
        return super.getPublishedResourceDelta(module);
    }

    /**
     * The parameter order is the reverse of the inherited method (state first, then module path),
     * so callers in this class pass the state first; setModulesPublishStates relies on it for each
     * unit in a tree.
     */
    public void setModulePublishState(int state, IModule[] module) {
        // make public
        super.setModulePublishState(module, state);
    }

    /**
     * The server's own folder under the temp directory, named after the server, so each server has
     * its own area.
     */
    public IPath getServerPath() {
        return getTempDirectory().append(getServer().getName());
    }

    /**
     * The shared flag is ignored: both shared and unshared publishes resolve to the publishedApps
     * folder under getServerPath.
     */
    public IPath getRootPublishPath(boolean shared) {
        return getServerPath().append("publishedApps"); //$NON-NLS-1$
    }

    /**
     * The deploy root comes entirely from the connection; this behaviour adds nothing to it.
     */
    public IPath getRootDeployPath(ServerConnection conn, boolean shared) {
        return conn.getRootDeployPath(shared);
    }

    /**
     * Chooses the module whose deploy name the publisher is asked for. For a [server, ear] path
     * this is the EAR at index 1, and for a plain path it is the top module. A lone [server] path
     * asks nothing and falls back to getAppName.
     */
    public String getAppDeployName(PublishUnit pu, ApplicationPublisher publisher) {
        // we use the module deploy name
        String appName = getAppName(pu);
        String deployName = null;
        IModule[] module = pu.getModule();
        if (module != null && module.length > 0) {
            // Only the first module decides the branch; a packaged server path without a second
            // element leaves deployName null.
            if (isPackagedServer(module[0])) {
                // we have a server module; use the (server) EAR module deploy name
                if (module.length > 1) {
                    deployName = publisher.getAppDeployName(module[1], appName);
                }
            }
            else {
                // use the top module's deploy name
                deployName = publisher.getAppDeployName(module[0], appName);
            }
        }
        // The fallback uses getAppName, so a non-server unit ends up with the fixed name "myapp",
        // and a lone server path ends up with the server module's deploy name property or its
        // name.
        if (deployName == null) {
            // this is a safety net; try to publish app anyhow
            // if there is no deploy name, then try to use the app name
            if (Trace.ENABLED) {
                Trace.trace((byte) 1, "Could not get the deploy name for: " + pu);
            }
            deployName = appName;
        }
        return deployName;
    }

    /**
     * No separate temporary publish area is offered; callers receive null.
     */
    public IPath getTempPublishPath() {
        return null;
    }

    /**
     * Return true if it is a local server, false otherwise.
     * 
     * @return true if it is a local server, false otherwise
     */
    public boolean isLocalHost() {
        return false;
    }

    /**
     * Return true if loose config is supported, false otherwise.
     * 
     * @return true if loose config is supported, false otherwise
     */
    public boolean isLooseConfigSupported() {
        return false;
    }

    /**
     * No generator is provided, which matches isLooseConfigSupported returning false.
     */
    public LooseConfigGenerator getLooseConfigGenerator() {
        return null;
    }

    /**
     * The auto configuration sync hook, like the external-module and start-after-publish hooks
     * below, does nothing for this server type.
     */
    public void handleAutoConfigSyncJob(int delayTime) {
        return;
    }

    /**
     * Configuration sync is not performed; the connection is never used and the result is always
     * OK.
     */
    public org.eclipse.core.runtime.IStatus syncConfig(com.ibm.st.common.core.internal.connection.ServerConnection conn) {
        return Status.OK_STATUS;
    }

    /**
     * Returns an immutable empty list, so callers must not try to add to it.
     */
    public List<String> getOverriddenAppsInServerXML() {
        return Collections.emptyList();
    }

    /**
     * Returns an immutable empty list as well; there are no dropins overrides for this server
     * type.
     */
    public List<String> getOverriddenDropinsApps() {
        return Collections.emptyList();
    }

    public void syncExternalModules() {
        return;
    }

    public void setSyncExternalModulesAfterPublish() {
        return;
    }

    public IModule getExternalApp(String name) {
        return null;
    }

    public void addAppRequireCallStartAfterPublish(String appName) {
        return;
    }

    /**
     * Returns whether the named application has a specific state.
     * 
     * @param applicationName application name
     * @param state the application state to check for
     * @return true for having the specific state, false otherwise
     */
    public boolean appHasState(String applicationName, int state) {
        // The answer reflects whatever publishModule registered in appStateTracker and what the
        // notification listener reported afterwards.
        return appStateTracker.hasApplicationState(applicationName, state);
    }

    /**
     * Publish a set of modules to the server. It is assumed that this server supports the modules provided.
     * 
     * @param kind the publishing type, one of
     * {@link org.eclipse.wst.server.core.IServer#PUBLISH_AUTO},
     * {@link org.eclipse.wst.server.core.IServer#PUBLISH_INCREMENTAL},
     * {@link org.eclipse.wst.server.core.IServer#PUBLISH_FULL}, or
     * {@link org.eclipse.wst.server.core.IServer#PUBLISH_CLEAN}
     * @param modules the list of modules to consider for publishing
     * @param deltaKinds the list of delta kinds, one for each module
     * @param multi a status object to add any new status to
     * @param monitor a progress monitor
     */
    @Override
    protected void publishModules(int kind, List modules, List deltaKinds, MultiStatus multi, IProgressMonitor monitor) {
        // Tracing only; entries that are not IModule arrays are skipped here, and none of this
        // block changes the publish.
        if (Trace.ENABLED) {
            Trace.trace((byte) 0, "kind = " + kind); //$NON-NLS-1$
            if (modules != null) {
                int len = modules.size();
                for (int i = 0; i < len; i++) {
                    IModule[] moduleArr = null;
                    if (modules.get(i) instanceof IModule[]) {
                        moduleArr = (IModule[]) modules.get(i);
                        if (moduleArr != null && moduleArr.length > 0) {
                            Trace.trace((byte) 0, "module = " + moduleArr[0].getId()); //$NON-NLS-1$ 
                        }
                    }
                }
            }
            if (deltaKinds != null) {
                int len = deltaKinds.size();
                for (int i = 0; i < len; i++) {
                    Trace.trace((byte) 0, "deltaKind2 = " + deltaKinds.get(i)); //$NON-NLS-1$
                }
            }
            if (multi != null) {
                if (multi.getChildren() != null) {
                    IStatus[] statuses = multi.getChildren();
                    int len = statuses.length;
                    for (int i = 0; i < len; i++) {
                        Trace.trace((byte) 0, "status = " + statuses[i]); //$NON-NLS-1$
                    }
                }
            }
        }

        // An empty request returns before any grouping, so the server publish state is left as it
        // was.
        int size = modules.size();
        if (size == 0) {
            return;
        }

        // A request canceled before grouping also leaves the publish state untouched.
        if (monitor.isCanceled()) {
            return;
        }

        // added apps are processed first, then other apps, then deleted apps
        ArrayList<PublishUnit> addedApps = new ArrayList<PublishUnit>(size);
        ArrayList<PublishUnit> deletedApps = new ArrayList<PublishUnit>(size);
        ArrayList<PublishUnit> otherApps = new ArrayList<PublishUnit>(size);
        int numberOfApps = 0;

        // Each module path is paired with the delta kind at the same index, so deltaKinds must
        // line up with modules one for one.
        PublishUnit[] puList = new PublishUnit[size];
        for (int i = 0; i < size; i++) {
            puList[i] = new PublishUnit((IModule[]) modules.get(i), (Integer) deltaKinds.get(i));
        }

        // Only top-level paths (length 1) are sorted into the three work lists; deeper paths are
        // reached only through the parent links built below.
        for (int i = 0; i < size; i++) {
            IModule[] module = (IModule[]) modules.get(i);

            // The ignore test is applied to the deepest module of the path, so an ignored child is
            // neither listed nor linked under its parent.
            if (!shouldIgnorePublishRequest(module[module.length - 1])) {
                if (module.length == 1) {
                    numberOfApps++;
                    switch (puList[i].getDeltaKind()) {
                        case ServerBehaviourDelegate.ADDED:
                            addedApps.add(puList[i]);
                            break;
                        case ServerBehaviourDelegate.REMOVED:
                            deletedApps.add(puList[i]);
                            break;
                        default:
                            otherApps.add(puList[i]);
                            break;
                    }
                }

                // link each module to its direct children
                for (int j = 0; j < size; j++) {
                    if (i != j) {
                        IModule[] other = (IModule[]) modules.get(j);
                        // A direct child is exactly one element longer and is not itself ignored;
                        // [ear] links to [ear, web] but not to [ear, web, util], which hangs under
                        // [ear, web] instead.
                        if (other.length == module.length + 1 && !shouldIgnorePublishRequest(other[other.length - 1])) {
                            boolean found = true;
                            for (int k = 0; k < module.length; k++) {
                                // Elements match by identity or by equal id, so separately created
                                // IModule objects for the same module still count as the same
                                // prefix.
                                if (module[k] != other[k] && !module[k].getId().equals(other[k].getId())) {
                                    found = false;
                                    break;
                                }
                            }
                            if (found) {
                                puList[i].addChild(puList[j]);
                                puList[j].setParent(puList[i]);
                            }
                        }
                    }
                }
            }
        }

        // Progress is sized at 3500 units per requested path and shared among the top-level apps.
        // For example, one EAR with three children gives 4 paths and 1 app, so perAppWork is
        // 14000. With no top-level app each unit would get the full amount, but then the lists
        // below are empty.
        int totalWork = 3500 * size;
        int perAppWork;
        if (numberOfApps != 0) {
            perAppWork = totalWork / numberOfApps;
        }
        else {
            perAppWork = totalWork;
        }

        // Added apps go first and always use the inherited publish, since there is no existing
        // application yet that dev mode could target.
        for (PublishUnit pu : addedApps) {
            if (Trace.ENABLED) {
                Trace.trace((byte) 0, "Process addedApps = " + pu); //$NON-NLS-1$
            }

            // Cancellation ends this loop only; the loops below check the monitor again and stop
            // at once.
            if (monitor.isCanceled()) {
                break;
            }

            IProgressMonitor subMonitor = getSubProgressMonitor(monitor, perAppWork);
            subMonitor.beginTask(null, perAppWork);
            super.publishModules(kind, pu.getModuleList(), pu.getDeltaKindList(), multi, subMonitor);
        }

        // For changed or unchanged apps, the top module's recorded modes choose between a full
        // Node.js publish, a targeted dev-mode publish, or the inherited publish.
        for (PublishUnit pu : otherApps) {
            if (Trace.ENABLED) {
                Trace.trace((byte) 0, "Process otherApps = " + pu); //$NON-NLS-1$
            }

            if (monitor.isCanceled()) {
                break;
            }

            IProgressMonitor subMonitor = getSubProgressMonitor(monitor, perAppWork);
            subMonitor.beginTask(null, perAppWork);

            try {

                // Get the dev and debug mode of the module
                Boolean isDevMode = devModeMap.get(pu.getModule()[0]);
                if (Trace.ENABLED) {
                    Trace.trace((byte) 0, "isDevMode = " + isDevMode); //$NON-NLS-1$ 
                }

                Boolean isDebugMode = debugModeMap.get(pu.getModule()[0]);
                if (Trace.ENABLED) {
                    Trace.trace((byte) 0, "isDebugMode = " + isDebugMode); //$NON-NLS-1$
                }

                boolean isNodeJs = isNodeJs(pu.getModule()[0]);
                if (Trace.ENABLED) {
                    Trace.trace((byte) 0, "isNodeJs = " + isNodeJs); //$NON-NLS-1$
                }

                // A Node.js app in debug mode with changes in its tree is fully republished,
                // because a targeted update does not apply to it. Its recorded modes are reset
                // first.
                if (isNodeJs && isDebugMode != null && isDebugMode && pu.hasChanges()) {

                    // Node.js Debug: for Node.js debug mode, do a full publish
                    if (Trace.ENABLED) {
                        Trace.trace((byte) 0, "Node.js requires a full publish"); //$NON-NLS-1$
                    }

                    // If a cache file exists, reset the cached module state
                    if (CacheUtil.getCacheFile().exists()) {
                        if (Trace.ENABLED) {
                            Trace.trace((byte) 0, "Detected node.js application restarted, so update cache"); //$NON-NLS-1$
                        }
                        CacheUtil.cacheModuleState(getServer().getId(), pu.getModule()[0].getId(), "false", "false"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // remove debug and dev mode entries for this module
                    refreshModes(new IModule[] { pu.getModule()[0] }, monitor);
                    super.publishModules(kind, pu.getModuleList(), pu.getDeltaKindList(), multi, subMonitor);

                }
                else if (isDevMode != null && isDevMode) {
                    // By precedence this reads (not incremental and not auto) or not publishable.
                    // So full and clean publishes of a dev-mode unit are skipped here and add no
                    // status.
                    if (kind != IServer.PUBLISH_INCREMENTAL && kind != IServer.PUBLISH_AUTO || !canPublish(pu)) {
                        continue;
                    }

                    if (isPackagedServer(pu)) {
                        if (Trace.ENABLED) {
                            Trace.trace((byte) 0, "Publish package server children"); //$NON-NLS-1$
                        }

                        // For the WebSphere Liberty Profile server, if the server itself changed, then publish the
                        // server content rather than its children.
                        if (pu.getDeltaKind() != ServerBehaviourDelegate.NO_CHANGE) {
                            IModule psModule = pu.getModule()[0];
                            // Show error if the packaged server is running and skip doing the publish.
                            Object loadAdapter = psModule.loadAdapter(ModuleDelegate.class, subMonitor);
                            if (loadAdapter instanceof LibertyServerModuleDelegate) {
                                LibertyServerModuleDelegate libertyServerDelegate = (LibertyServerModuleDelegate) loadAdapter;
                                if (!libertyServerDelegate.isServerStopped()) {
                                    multi.add(new Status(IStatus.ERROR, "com.ibm.cftools.branding", Messages.errorPackageServerRunning));
                                    continue;
                                }
                            }
                            // This local variable shadows the field of the same name. It is the
                            // per-module client process, which is destroyed, and debug is marked
                            // off before republishing.
                            Process debugProcess = getJavaClientProcessForModule(psModule);
                            if (debugProcess != null) {
                                setDebug(psModule, false);
                                debugProcess.destroy();
                            }
                            super.publishModules(kind, pu.getModuleList(), pu.getDeltaKindList(), multi, subMonitor);

                            // Update the dev mode state of the application
                            Job devModeJob = createSetDevModeJob(psModule, true, DevModeType.JAVA);
                            // The cache records dev mode as true before the job has run; the
                            // second value is passed as null.
                            CacheUtil.cacheModuleState(getServer().getId(), psModule.getId(), "true", null); //$NON-NLS-1$
                            // The scheduling rule ties the job to this server and module, so mode
                            // changes for the same module do not run at the same time.
                            devModeJob.setRule(new BluemixSetModeSchedulingRule(getServer(), psModule));
                            devModeJob.schedule();
                        }
                        else {
                            // An unchanged server republishes only the child units whose own tree
                            // has changes, each through the targeted publishModule.
                            for (PublishUnit child : pu.getChildren()) {
                                if (!child.hasChanges()) {
                                    continue;
                                }

                                publishModule(kind, child, multi, subMonitor);
                            }
                        }
                    }
                    else {
                        // A non-server dev-mode app is published as a whole unit through the JMX
                        // connection rather than through the inherited Cloud Foundry path.
                        if (Trace.ENABLED) {
                            Trace.trace((byte) 0, "Publish application updates"); //$NON-NLS-1$
                        }

                        // We are currently in the mode that the application is being targeted for incremental updates.
                        publishModule(kind, pu, multi, subMonitor);
                    }

                }
                else {
                    if (Trace.ENABLED) {
                        Trace.trace((byte) 0, "Dev mode is false or null, so do a normal full publish"); //$NON-NLS-1$
                    }

                    super.publishModules(kind, pu.getModuleList(), pu.getDeltaKindList(), multi, subMonitor);
                }
            } catch (CoreException e) {
                multi.add(e.getStatus());
            }
        }

        // Removed apps go last, after additions and updates have been sent.
        for (PublishUnit pu : deletedApps) {
            if (Trace.ENABLED) {
                Trace.trace((byte) 0, "Process deletedApps = " + pu); //$NON-NLS-1$
            }

            if (monitor.isCanceled()) {
                break;
            }

            // Destroy the overall java client process
            try {

                // The field is copied to a local before the null check; destroying a process that
                // has already ended has no further effect.
                Process process = debugProcess;
                if (process != null) {
                    process.destroy();
                }

            } catch (Exception e) {
                if (Logger.ERROR) {
                    Logger.println("/debug/error", this, "publishModule()", //$NON-NLS-1$ //$NON-NLS-2$
                            "Error terminating the BCF debug process", e); //$NON-NLS-1$
                }
            }

            IProgressMonitor subMonitor = getSubProgressMonitor(monitor, perAppWork);
            subMonitor.beginTask(null, perAppWork);
            super.publishModules(kind, pu.getModuleList(), pu.getDeltaKindList(), multi, subMonitor);
            // After the inherited removal, moduleRemoved drops the module's mode entries and cache
            // entry and destroys its client process.
            moduleRemoved(pu.getModule());
        }

        // multi may already hold statuses from before this call; any error or cancel in it keeps
        // the server marked as still needing a publish.
        int sev = multi.getSeverity();
        if (sev != IStatus.ERROR && sev != IStatus.CANCEL) {
            setServerPublishState(IServer.PUBLISH_STATE_NONE);
        }
    }

    /*
     * Publish a specified module and it's children if any
     */
    protected void publishModule(int kind, PublishUnit pu, MultiStatus multi, IProgressMonitor monitor) throws CoreException {

        if (Trace.ENABLED) {
            Trace.trace((byte) 0, "kind = " + kind); //$NON-NLS-1$
            Trace.trace((byte) 0, "publish unit = " + pu); //$NON-NLS-1$
            if (multi != null) {
                if (multi.getChildren() != null) {
                    IStatus[] statuses = multi.getChildren();
                    int len = statuses.length;
                    for (int i = 0; i < len; i++) {
                        Trace.trace((byte) 0, "status = " + statuses[i]); //$NON-NLS-1$
                    }
                }
            }
        }

        // One targeted unit gets the same 3500 units that publishModules gives each requested
        // path.
        int totalWork = 3500;

        // Expected states from earlier publishes are dropped, so the wait below covers only the
        // app registered during this call.
        appStateTracker.clearExpectedStates();
        BluemixApplicationNotificationListener appListener = null;
        boolean isRunOnServerWait = false;
        ServerConnection conn = null;
        try {

            // A connection is tried only while the server is started; otherwise conn stays null
            // and the method returns below without publishing or adding a status.
            if (getServer().getServerState() == IServer.STATE_STARTED) {
                try {
                    // getJMXRestURL returns an empty string when the app has no URI, and the
                    // connection attempt still goes ahead with it.
                    String jmxRestURL = getJMXRestURL(pu.getModule()[0]);
                    if (Trace.ENABLED) {
                        Trace.trace((byte) 0, "jmxRestURL = " + jmxRestURL); //$NON-NLS-1$
                    }

                    // retry the connection for up to 20 seconds
                    IStatus lastStatus = null;
                    IStatus status = null;
                    // The deadline uses nanoTime, so changes to the wall clock do not affect it.
                    // Each failed attempt sleeps 2 seconds, which allows about 10 attempts when
                    // connect fails quickly. Each attempt creates a new connection, and only the
                    // last one is kept in conn.
                    long expireTimeInNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(20, TimeUnit.SECONDS);
                    while (status == null && System.nanoTime() < expireTimeInNanos) {
                        conn = getCloudFoundryBluemixServer().createServerConnection(jmxRestURL);
                        status = conn.connect();

                        if (!status.isOK()) {
                            TimeUnit.SECONDS.sleep(2);
                            lastStatus = status;
                            status = null;
                        }

                        // Cancellation ends the retries early; status is then still null and is
                        // replaced below by the last failure.
                        if (monitor != null && monitor.isCanceled()) {
                            break;
                        }
                    }

                    // When the deadline passes without success, the last failed status is reported
                    // instead of a null.
                    if (status == null) {
                        status = lastStatus;
                    }

                    if (Trace.ENABLED) {
                        Trace.trace((byte) 0, "conn = " + conn); //$NON-NLS-1$
                    }
                    if (Trace.ENABLED) {
                        Trace.trace((byte) 0, "connect status = " + status); //$NON-NLS-1$
                    }

                    // On failure the status is added and the method returns; the finally block
                    // still disconnects conn, because conn is set even when connect fails.
                    if (!status.isOK()) {
                        multi.add(status);
                        return;
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupted retry sleep, is logged and added to
                    // multi as an error, and the publish is skipped.
                    Trace.logError("Could not connect to the server.  Exiting from publish.", e); //$NON-NLS-1$
                    multi.add(new Status(IStatus.ERROR, "com.ibm.cftools.branding", e.getMessage(), e)); //$NON-NLS-1$
                    return;
                }
            }
            // Without a started server there is no connection to publish through.
            if (conn == null) {
                return;
            }

            // after connecting, add the listener; it is removed again in the finally block
            String appName = getAppName(pu);

            // The tracker's stored state for appName is combined with 64 before publishing;
            // publishApplication later combines the state keyed by the unit's module name with
            // ~64.
            appStateTracker.andOpAppState(appName, 64);

            int expectedAppState = 43;
            // Registering 43 as the expected state makes getExpectedStatesSize non-zero, which is
            // what keeps the wait loop below polling.
            appStateTracker.addExpectedState(appName, expectedAppState);
            appListener = new BluemixApplicationNotificationListener(appName, this);

            // The listener is attached only after a good connection exists and is always removed
            // in the finally block.
            conn.addAppListener(appListener);

            boolean needMonitorConsole = publishApplication(kind, pu, multi, totalWork, conn, monitor);
            if (Trace.ENABLED) {
                Trace.trace((byte) 0, "needMonitorConsole = " + needMonitorConsole); //$NON-NLS-1$
            }

            // When the publisher needs no notification, or nothing in the tree changed, the
            // expectation is dropped. The wait loop then ends at once and the extra sleep below is
            // skipped.
            if (!needMonitorConsole || !isChanged(pu)) {
                appStateTracker.removeExpectedState(appName);
            }
            else {
                isRunOnServerWait = true;
            }

            // The wait takes 2000 ticks of the caller's monitor, split internally into 1000: 100
            // are reported at once and 900 are spread across the apps being waited on.
            SubProgressMonitor waitForStatusMonitor = new SubProgressMonitor(monitor, 2000);
            waitForStatusMonitor.beginTask(Messages.publishWaitingForStatus, 1000);
            waitForStatusMonitor.subTask(Messages.publishWaitingForStatus);
            waitForStatusMonitor.worked(100);

            // Wait for the expected application states, unless the publish failed, was canceled or timed out.

            // number of applications for which we will wait for status.
            int numberOfAppsToWait = appStateTracker.getExpectedStatesSize();

            // With one app waiting, its arrival reports 900 ticks; with 3 apps, each reports 300.
            // The zero case only avoids dividing by zero, because the loop does not run then.
            int waitTicksPerApp = (numberOfAppsToWait == 0) ? 900 : (900 / numberOfAppsToWait);

            long waitStartTime = System.currentTimeMillis();

            long waitTime = Activator.getDefault().getPreferencePublishWaitTimeMS();

            if (Trace.ENABLED) {
                Trace.trace((byte) 0, "waitTime = " + waitTime); //$NON-NLS-1$
                Trace.trace((byte) 0, "appStateTracker expectedStatesSize = " + //$NON-NLS-1$
                        appStateTracker.getExpectedStatesSize());
            }

            int counter = 0;
            try {
                // Polling continues while the server is started, no error has been recorded, an
                // expectation remains, time is left (a negative preference means no limit) and the
                // monitor is not canceled.
                while ((getServer().getServerState() == IServer.STATE_STARTED && multi.getSeverity() != IStatus.ERROR)
                        && (appStateTracker.getExpectedStatesSize() > 0)
                        && (waitTime < 0L || System.currentTimeMillis() < waitStartTime + waitTime) && !monitor.isCanceled()) {

                    // Counts expectations that disappeared since the last poll, then lowers the
                    // baseline so each is reported once. For example, 3 waiting and 1 left reports
                    // 2 × 300 = 600 ticks.
                    int appsProcessed = numberOfAppsToWait - appStateTracker.getExpectedStatesSize();
                    numberOfAppsToWait -= appsProcessed;

                    if (appsProcessed > 0) {
                        waitForStatusMonitor.worked(appsProcessed * waitTicksPerApp);
                    }

                    try {
                        if (Trace.ENABLED) {
                            // While tracing, the waiting names are printed once and then again
                            // after 20 more polls, about every 2 seconds at 100 ms per poll.
                            if (counter == 0) {
                                Trace.trace((byte) 0, "waiting for message from applications: " + //$NON-NLS-1$
                                        appStateTracker.getExpectantAppNames());
                                counter = 20;
                            }
                            else {
                                counter--;
                            }
                        }
                        // An interrupt only shortens this poll; the loop checks its conditions
                        // again and keeps waiting.
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                }
            } finally {
                waitForStatusMonitor.done();
            }

            if (Trace.ENABLED) {
                Trace.trace((byte) 0, "Done waiting for app state"); //$NON-NLS-1$
            }

            // We have timed out or we have received one or more states indicating the app has started or failed on the
            // server
            for (String key : appStateTracker.getAppNames()) {

                // Every tracked app, not only this unit's app, is checked: a recorded state 40
                // adds the not-started error and a recorded state 16 adds the stop error.
                if (appStateTracker.hasApplicationState(key, 40)) {
                    multi.add(new Status(IStatus.ERROR, "com.ibm.cftools.branding", NLS.bind(Messages.warningApplicationNotStarted, key))); //$NON-NLS-1$ 
                }

                if (appStateTracker.hasApplicationState(key, 16)) {
                    multi.add(new Status(IStatus.ERROR, "com.ibm.cftools.branding", key + ": " //$NON-NLS-1$ //$NON-NLS-2$ 
                            + Messages.errorApplicationStop));
                }
            }

            // Sleep the specified time (if any) before doing any
            // possible setting of dev mode after a publish.
            long sleepTime = 2 * 1000L;

            // The 2-second pause happens only when the app was expected to report, the server is
            // still started, and nothing failed or was canceled.
            if (getServer().getServerState() == IServer.STATE_STARTED && isRunOnServerWait) {
                if (sleepTime > 0L && multi.getSeverity() != IStatus.ERROR && !monitor.isCanceled()) {
                    try {
                        if (Trace.ENABLED) {
                            Trace.trace((byte) 0, "Sleep " + sleepTime + " before do run on server."); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        Thread.sleep(sleepTime);
                        if (Trace.ENABLED) {
                            Trace.trace((byte) 0, "Finish sleep. May do run on server."); //$NON-NLS-1$ 
                        }
                    } catch (InterruptedException e) {
                        if (Trace.ENABLED) {
                            Trace.trace((byte) 0, "Interrupted during sleep", e);//$NON-NLS-1$ 
                        }
                    }
                }
            }
        } finally {
            // Remove the listener after publish
            if (appListener != null) {
                // appListener is only ever set after conn was assigned, so conn is not null here;
                // the listener is removed before the connection is closed.
                conn.removeAppListener(appListener);
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Decides whether a dev-mode unit can take a targeted publish. The packaged server test looks
     * at the deepest module of the path.
     */
    protected boolean canPublish(PublishUnit pu) {
        IModule[] module = pu.getModule();
        if (module.length == 0) {
            return false;
        }

        boolean isPackagedServer = isPackagedServer(module);
        // An unchanged packaged server is publishable only if every child path passes the JEE
        // check; with no children the answer is true.
        if (pu.getDeltaKind() == ServerBehaviourDelegate.NO_CHANGE && isPackagedServer) {
            for (PublishUnit child : pu.getChildren()) {
                if (!JEEPublisher.canPublishModule(child.getModule())) {
                    return false;
                }
            }
            return true;
        }
        else if (pu.getDeltaKind() != ServerBehaviourDelegate.NO_CHANGE && isPackagedServer) {
            // A changed packaged server is always accepted, because its whole content is
            // republished instead of individual children.
            return true;
        }
        else if (JEEPublisher.canPublishModule(module)) {
            return true;
        }

        return false;
    }

    /**
     * Start, stop and restart checks all return CANCEL_STATUS, whatever mode is requested.
     */
    public IStatus canRestart(String mode) {
        return Status.CANCEL_STATUS;
    }

    public IStatus canStart(String launchMode) {
        return Status.CANCEL_STATUS;
    }

    public IStatus canStop() {
        return Status.CANCEL_STATUS;
    }

    /**
     * An empty unit is never a packaged server; otherwise the deepest module of its path decides.
     */
    public boolean isPackagedServer(PublishUnit pu) {
        IModule[] module = pu.getModule();
        if (module.length == 0) {
            return false;
        }

        return isPackagedServer(module);
    }

    public boolean isPackagedServer(IModule[] module) {
        if (module == null || module.length == 0) {
            return false;
        }
        // Uses the last element, while publishModules and getAppName test the first element of a
        // path.
        return isPackagedServer(module[module.length - 1]);
    }

    public boolean isPackagedServer(IModule module) {
        // Package servers are currently only supported for the WebSphere Application Server Liberty Profile server

        String type = module.getModuleType().getId();
        // Only the Liberty server module type id counts as a packaged server.
        if ("com.ibm.ws.st.server.wlp".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Null modules and modules without a type are treated as not Node.js.
     */
    public boolean isNodeJs(IModule module) {
        if (module != null) {
            IModuleType type = module.getModuleType();
            if (type != null) {
                return "com.ibm.cftools.nodejs.module".equals(type.getId()); //$NON-NLS-1$
            }
        }
        return false;
    }

    /**
     * Health Center is on when BLUEMIX_APP_MGMT_ENABLE lists "hc" among its '+'-separated tokens.
     * For example "hc+debug" and "debug + hc" match after trimming, but "hcx" does not.
     */
    public boolean isHealthCenterEnabled(IModule module) {
        CloudFoundryApplicationModule cam = null;
        try {
            cam = getCloudFoundryBluemixServer().getExistingCloudModule(module);
        } catch (CoreException e) {
            // A failed server lookup, a missing cloud module, or missing deployment environment
            // data all give false rather than an error.
            return false;
        }

        if (cam == null) {
            return false;
        }

        if (cam.getDeploymentInfo() == null || cam.getDeploymentInfo().getEnvVariables() == null) {
            return false;
        }

        List<BlueEnvironmentVariable> evs = CompatibilityUtil.getEnvironmentVariables(cam);
        for (BlueEnvironmentVariable ev : evs) {
            if (ev.getVariable().equals("BLUEMIX_APP_MGMT_ENABLE")) { //$NON-NLS-1$
                if (ev.getValue() != null) {
                    String value = ev.getValue();
                    // Pattern.quote is needed because split takes a regular expression and '+' is
                    // a quantifier there.
                    String[] arr = value.split(Pattern.quote("+")); //$NON-NLS-1$
                    for (String modes : arr) {
                        if (modes.trim().equals("hc")) { //$NON-NLS-1$ 
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A path whose top module is not a packaged server always gets "myapp". Otherwise the deepest
     * module's deploy name property is used, or its plain name if the property is null or empty.
     */
    public String getAppName(PublishUnit pu) {
        IModule[] module = pu.getModule();
        String appName;
        if (module == null || module.length <= 0 || !isPackagedServer(module[0])) {
            appName = "myapp"; //$NON-NLS-1$
        }
        else {
            String name = null;
            IModule2 module2 = module[module.length - 1].getAdapter(IModule2.class);
            if (module2 != null) {
                name = module2.getProperty("org.eclipse.wst.server.core.deployName"); //$NON-NLS-1$
            }
            if (name == null || name.isEmpty()) {
                name = module[module.length - 1].getName();
            }
            appName = name;
        }

        return appName;
    }

    /**
     * Publishes only roots and the direct children of a packaged server, and skips ignored
     * modules. The result tells publishModule whether to wait for an application notification.
     */
    protected boolean publishApplication(int kind, PublishUnit pu, MultiStatus status, int perAppWork, ServerConnection conn, IProgressMonitor monitor) {
        boolean requireAppNotificationBeforeComplete = false;

        if ((pu.getParent() == null || isPackagedServer(pu.getParent()))
                && !shouldIgnorePublishRequest(pu.getModule()[0])) {
            IProgressMonitor subMonitor = new SubProgressMonitor(monitor, perAppWork);
            ApplicationPublisher publisher = new JEEPublisher();
            publisher.init(this, conn);

            String taskName = NLS.bind(Messages.publishingModule, pu.getModule()[0].getName());

            subMonitor.beginTask(taskName, 100);
            subMonitor.setTaskName(taskName);

            // When no publish is needed, every module in the unit's tree is marked as published,
            // and false is returned so no notification is awaited.
            if (!isApplicationPublishRequired(kind, pu)) {
                setModulesPublishStates(pu, IServer.PUBLISH_STATE_NONE);
                return false;
            }

            // Prepare server before calling publishModuleAndChildren()
            SubProgressMonitor childMonitor = new SubProgressMonitor(subMonitor, 15);
            // The publisher steps must run in this order (prepare, publish the tree, finish), with
            // 15, 70 and 15 of the 100 ticks.
            publisher.prePublishApplication(kind, pu, status, childMonitor);
            childMonitor.done();

            // Large amount of work is here; it involves publishing
            childMonitor = new SubProgressMonitor(subMonitor, 70);
            publisher.publishModuleAndChildren(kind, pu, status, childMonitor);
            childMonitor.done();

            childMonitor = new SubProgressMonitor(subMonitor, 15);
            publisher.postPublishApplication(kind, pu, status, childMonitor);

            // The notification check shares the 15-tick monitor of the post-publish step.
            requireAppNotificationBeforeComplete = publisher.requireAppNotificationBeforeComplete(kind, pu, status,
                    childMonitor);

            // Combined with the bitwise complement of 64, keyed by the unit's module name rather
            // than by getAppName.
            appStateTracker.andOpAppState(pu.getModuleName(), ~64);

            subMonitor.done();
        }

        return requireAppNotificationBeforeComplete;
    }

    /**
     * Walks the unit tree depth first and gives every module path the same publish state; a null
     * unit ends the recursion.
     */
    private void setModulesPublishStates(PublishUnit pu, int state) {
        if (pu == null) {
            return;
        }

        setModulePublishState(pu.getModule(), state);

        List<PublishUnit> children = pu.getChildren();
        if (children != null) {
            for (PublishUnit u : children) {
                setModulesPublishStates(u, state);
            }
        }
    }

    /**
     * True if the unit or any descendant has a delta kind other than NO_CHANGE. For example, an
     * unchanged EAR with one added web child counts as changed.
     */
    public boolean isChanged(PublishUnit pu) {
        if (pu.getDeltaKind() != ServerBehaviourDelegate.NO_CHANGE) {
            return true;
        }

        List<PublishUnit> children = pu.getChildren();
        if (children == null) {
            return false;
        }

        for (PublishUnit u : children) {
            if (isChanged(u)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Incremental and auto publishes depend on isChanged; every other kind, such as full or clean,
     * always republishes.
     */
    protected boolean isApplicationPublishRequired(int kind, PublishUnit app) {
        if (kind == IServer.PUBLISH_INCREMENTAL || kind == IServer.PUBLISH_AUTO) {
            return isChanged(app);
        }

        return true; // Always deploy on a full or clean publish
    }

    /**
     * Casts the inherited server to the Bluemix subtype that provides createServerConnection.
     */
    private CloudFoundryBluemixServer getCloudFoundryBluemixServer() throws CoreException {
        return (CloudFoundryBluemixServer) getCloudFoundryServer();
    }

    /**
     * Builds the JMX REST address from the first route URI of the app on port 443. Any missing
     * cloud module, deployment info or URI, or a lookup failure, gives an empty string.
     */
    public String getJMXRestURL(IModule module) {

        if (Logger.INFO) {
            Logger.println("/debug/info", this, "getJMXRestURL()", "module=" + module); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        try {
            CloudFoundryApplicationModule cloudModule = getCloudFoundryServer().getExistingCloudModule(module);
            // The cloudModule may be null
            if (cloudModule == null) {
                return ""; //$NON-NLS-1$
            }

            // The deploymentInfo may be null
            ApplicationDeploymentInfo deploymentInfo = cloudModule.getDeploymentInfo();
            if (deploymentInfo == null) {
                return ""; //$NON-NLS-1$
            }

            List<String> uris = deploymentInfo.getUris();

            if (uris == null || uris.size() <= 0) {
                return ""; //$NON-NLS-1$
            }

            // Format:
            // service:jmx:rest://apphostname:443/IBMJMXConnectorREST
            String url = "service:jmx:rest://" + uris.get(0) + ":443/IBMJMXConnectorREST"; //$NON-NLS-1$//$NON-NLS-2$

            if (Logger.INFO) {
                Logger.println("/debug/info", this, "getJMXRestURL()", "Jmx rest url=" + url); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            return url;
        } catch (CoreException ce) {
            if (Logger.ERROR) {
                Logger.println("/debug/error", this, "getJMXRestURL()", "Error getting server", ce); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Returns a sub progress monitor, or a null progress monitor if no monitor is given.
     */
    public IProgressMonitor getSubProgressMonitor(IProgressMonitor monitor, int count) {
        // A null monitor becomes a new NullProgressMonitor, and a NullProgressMonitor is returned
        // as is, since it needs no sub-division.
        if (monitor == null) {
            return new NullProgressMonitor();
        }

        if (monitor instanceof NullProgressMonitor) {
            return monitor;
        }

        return new SubProgressMonitor(monitor, count);
    }

    //
    // Methods for Self Service Development Mode
    //

    public void setDebug(IModule module, boolean flag) {
        // Records the debug flag that publishModules checks to choose the full Node.js publish
        // path.
        debugModeMap.put(module, flag);
    }

    public boolean isDebug(IModule module) {
        if (!debugModeMap.containsKey(module)) {
            return false;
        }
        // A missing entry means debug was never turned on for the module.
        return debugModeMap.get(module).booleanValue();
    }

    public void setJavaClientProcessForModule(IModule module, Process process) {
        debugProcessMap.put(module, process);
    }

    /**
     * Returns null when no client process was stored for the module.
     */
    public Process getJavaClientProcessForModule(IModule module) {
        return debugProcessMap.get(module);
    }

    public void setDevMap(IModule module, boolean isDevMode) {
        devModeMap.put(module, isDevMode);
    }

    /**
     * A missing entry reads as false, just like a null from devModeMap in publishModules.
     */
    public boolean isDevMode(IModule module) {
        if (!devModeMap.containsKey(module)) {
            return false;
        }
        return devModeMap.get(module).booleanValue();
    }

    /**
     * True while a dev-mode job or tunnelDebug is changing this module's mode.
     */
    public boolean isUpdatingMode(IModule module) {
        return updatingModeMap.contains(module);
    }

    /**
     * Types of dev modes for applications
     */
    public enum DevModeType {
        /**
         * Each constant's memento name is the same as its constant name.
         */
        NODE_JS_PRE63("NODE_JS_PRE63"), NODE_JS_63_PLUS("NODE_JS_63_PLUS"), JAVA("JAVA"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        private final String xmlMementoName;

        private DevModeType(String name) {
            this.xmlMementoName = name;
        }

        /**
         * @return String containing xml memento name for a dev mode type
         */
        public String getXmlMementoName() {
            return this.xmlMementoName;
        }

        /**
         * @param mementoName the xml memento name of a dev mode type
         * @return Enum corresponding to the xml memento name, or null if there is none
         */
        public static DevModeType xmlMementoToEnum(String mementoName) {
            // A case-sensitive reverse lookup: "JAVA" gives JAVA, while "java", an unknown name or
            // null gives null.
            if (mementoName == null) {
                return null;
            }

            for (DevModeType dmt : DevModeType.values()) {
                if (dmt.getXmlMementoName().equals(mementoName)) {
                    return dmt;
                }
            }

            return null;
        }

        public boolean isJava() {
            return equals(JAVA);
        }
    }

    /**
     * Returns a job for setting the development mode of the selected application.
     * 
     * @param jobFlag enable dev mode by setting true, or disable by setting false
     * @return the setDevMode job for the selected application
     */
    public Job createSetDevModeJob(final IModule jobModule, final boolean jobFlag, final DevModeType devModeType) {
        // Passes a null message so the job picks the default dev or normal progress text.
        return createSetDevModeJob(jobModule, jobFlag, null, devModeType);
    }

    void addToUpdatingModeMap(final IModule jobModule) {
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "addToUpdatingModeMap()", "Add to updating mode map: " + jobModule.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Paired with removeFromModeMap in the finally blocks of the dev-mode job and tunnelDebug,
        // so the flag is cleared even when a switch fails.
        updatingModeMap.add(jobModule);
    }

    void removeFromModeMap(final IModule jobModule) {
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "addToUpdatingModeMap()", "Remove from updating mode map: " + jobModule.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        updatingModeMap.remove(jobModule);
    }

    /**
     * Returns a job for setting the development mode of the selected application.
     * 
     * @param jobFlag enable dev mode by setting true, or disable by setting false
     * @return the setDevMode job for the selected application
     */
    public Job createSetDevModeJob(final IModule jobModule, final boolean jobFlag, final String customModeChangeMessage, final DevModeType devModeType) {

        // Returns null when the server lookup fails, so callers must check the result before
        // setting a rule or scheduling.
        CloudFoundryBluemixServer server = null;
        try {
            server = getCloudFoundryBluemixServer();
        } catch (CoreException e) {
            if (Logger.ERROR) {
                Logger.println("/debug/error", this, "setDevMode()", //$NON-NLS-1$ //$NON-NLS-2$
                        "Error setting the dev mode for application: " + jobModule.getName(), e); //$NON-NLS-1$
            }
            return null;
        }

        final CloudFoundryBluemixServer cfbs = server;
        final String moduleName = jobModule.getName();

        String updateModeProgressName = customModeChangeMessage;
        if (updateModeProgressName == null) {
            updateModeProgressName = jobFlag ? NLS.bind(Messages.messageUpdateDevMode, moduleName) : NLS.bind(Messages.messageUpdateNormalMode, moduleName);
        }

        // The job is only created here; callers set any scheduling rule and schedule it.
        Job myJob = new Job(updateModeProgressName) {

            @Override
            protected IStatus run(IProgressMonitor monitor) {

                CloudFoundryApplicationModule cfmodule = cfbs.getExistingCloudModule(jobModule);
                String appName = cfmodule.getApplication().getName();
                // The module is marked as updating and shown as starting; the finally block clears
                // both from the cloud module's real state.
                addToUpdatingModeMap(jobModule);

                setModuleStateImpl(new IModule[] { jobModule }, IServer.STATE_STARTING);

                try {

                    // Switching a Node.js 6.3+ app needs Diego natively supported, plus Diego and
                    // SSH enabled for this app. Otherwise an error status is returned, and the
                    // finally block still restores the module state.
                    if (devModeType == DevModeType.NODE_JS_63_PLUS) {
                        // Streamlined Node.js debugging support
                        // This feature only supports diego
                        boolean isDiegoNativelySupported = CompatDiegoUtil.isDiegoNativelySupported();
                        if (!isDiegoNativelySupported) {
                            return new Status(IStatus.ERROR, "com.ibm.cftools.branding",  //$NON-NLS-1$
                                    Messages.Error_DiegoNotNativelySupported);
                        }

                        // The native support check already passed above, so only the two per-app
                        // queries decide this value.
                        boolean isDiego = isDiegoNativelySupported &&
                                CompatDiegoUtil.isDiegoEnabledUncached(appName, cfbs.getBehaviour(), monitor) &&
                                CompatDiegoUtil.isEnableSshUncached(appName, cfbs.getBehaviour(), monitor);
                        if (!isDiego) {
                            return new Status(IStatus.ERROR, "com.ibm.cftools.branding", Messages.Error_DebuggingNodeJs630AndUpIsOnlySupportedOnDiego); //$NON-NLS-1$
                        }

                        boolean result = CompatDebugUtil.switchDebugOnNodeJs630AndUp(appName, jobFlag, cfbs, monitor);
                        if (result) {
                            // The recorded mode changes only if the switch reported success.
                            devModeMap.put(jobModule, jobFlag);
                        }
                    }
                    else {

                        // NODE_JS_PRE63 never takes the Diego route. Java and null types take it
                        // only when Diego is supported and both per-app queries agree; otherwise
                        // the Java client service is used.
                        boolean isDiego = devModeType != DevModeType.NODE_JS_PRE63 &&
                                CompatDiegoUtil.isDiegoNativelySupported() &&
                                CompatDiegoUtil.isDiegoEnabledUncached(appName, cfbs.getBehaviour(), monitor) &&
                                CompatDiegoUtil.isEnableSshUncached(appName, cfbs.getBehaviour(), monitor);

                        if (jobFlag) {

                            if (Logger.INFO) {
                                Logger.println("/debug/info", this, "setDevMode()",
                                        "Setting dev mode for application: " + jobModule.getName());
                            }

                            boolean result;
                            if (isDiego) {
                                result = CompatDebugUtil.switchDevMode(appName, true, cfbs, monitor);
                            }
                            else {
                                // Success means a client process was returned; that process is not
                                // stored in debugProcessMap.
                                result = BluemixJavaClientService.runJavaClient(cfbs, appName, true, CloudFoundryBluemixServerBehaviour.MODE_DEV, false, 0) != null;
                            }
                            if (result) {
                                devModeMap.put(jobModule, true);
                            }

                        }
                        else {

                            if (Logger.INFO) {
                                Logger.println("/debug/info", this, "setDevMode()", "Setting normal mode for application: " + jobModule.getName());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            }

                            boolean result;
                            if (isDiego) {
                                result = CompatDebugUtil.switchDevMode(appName, false, cfbs, monitor);
                            }
                            else {
                                result = BluemixJavaClientService.runJavaClient(cfbs, appName, true, CloudFoundryBluemixServerBehaviour.MODE_NORMAL, false, 0) != null;
                            }
                            if (result) {
                                devModeMap.put(jobModule, false);
                            }

                            // for java applications not on diego, republish and restart the application
                            if (devModeType != null) {
                                if (devModeType.isJava() && !isDiego) {
                                    setModulePublishState(IServer.PUBLISH_STATE_FULL, new IModule[] { jobModule });
                                    ICloudFoundryOperation operation = operations().applicationDeployment(new IModule[] { jobModule }, ApplicationAction.UPDATE_RESTART);
                                    operation.run(monitor);
                                }
                            }
                        }

                    }

                } catch (CoreException e) {
                    if (Logger.ERROR) {
                        Logger.println("/debug/error", this,
                                "setDevMode()", "Exception occurred on setDevMode():" //$NON-NLS-1$ //$NON-NLS-2$
                                        + e.getClass().getName() + ": " + e.getMessage(), e);
                    }
                    // A CoreException becomes the job's result status; the finally block still
                    // runs first.
                    return e.getStatus();
                } finally {
                    removeFromModeMap(jobModule);
                    // The module state is restored from the cloud module after every outcome. The
                    // warning fires for any state other than started, including after a switch to
                    // normal mode.
                    int state = cfmodule.getState();
                    setModuleStateImpl(new IModule[] { jobModule }, state);

                    if (state != IServer.STATE_STARTED && Logger.WARNING) {
                        Logger.println("/debug/warning", this, "setDevMode()", //$NON-NLS-1$ //$NON-NLS-2$
                                "Application should be in started state after enabling development mode but is in state: " //$NON-NLS-1$
                                        + state);
                    }
                }

                return Status.OK_STATUS;
            }

        };

        return myJob;
    }

    /**
     * This method launches the Java Debugger tunnel for an application.
     * 
     * @param port to which the debugger needs to be attached
     * @param monitor a progress monitor
     * @return the debug process, or null if it could not be started
     */
    public Process tunnelDebug(final IModule module, final int port, IProgressMonitor monitor) throws CoreException {

        // The tunnel takes 100 ticks of the caller's monitor; 80 of them are reported once setup
        // returns.
        SubProgressMonitor subProgressMonitor = new SubProgressMonitor(monitor, 100);

        String progressName = NLS.bind(Messages.messageTunnelDebug, module.getName());
        subProgressMonitor.beginTask(progressName, 100);
        subProgressMonitor.setTaskName(progressName);

        Process result = null;

        CloudFoundryBluemixServer cfbs = null;
        try {
            cfbs = getCloudFoundryBluemixServer();
        } catch (CoreException e) {
            if (Logger.ERROR) {
                Logger.println("/debug/error", this,
                        "tunnelDebug()", "Error obtaining the CloudfoundryBluemixServer", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A failed server lookup returns null instead of throwing, even though the method
            // declares CoreException.
            return null;
        }

        if (cfbs != null) {
            CloudFoundryApplicationModule cfmodule = cfbs.getExistingCloudModule(module);

            // Without a cloud module nothing is started, and the result stays null.
            if (cfmodule != null) {
                String appName = cfmodule.getApplication().getName();

                boolean isDiego = CompatDiegoUtil.isDiegoNativelySupported() &&
                        CompatDiegoUtil.isDiegoEnabledUncached(appName, cfbs.getBehaviour(), monitor) &&
                        CompatDiegoUtil.isEnableSshUncached(appName, cfbs.getBehaviour(), monitor);

                addToUpdatingModeMap(module);

                // Unlike the dev-mode job, this uses the inherited setModuleState directly to show
                // the starting state.
                setModuleState(new IModule[] { module }, IServer.STATE_STARTING);

                try {

                    if (isDiego) {
                        // On Diego, dev mode is switched on first unless it is already recorded.
                        // The SSH tunnel is then opened with the fixed arguments 0 and 7777 and
                        // the caller's port, and wrapped as a Process.
                        if (!isDevMode(module)) {
                            CompatDebugUtil.switchDevMode(appName, true, cfbs, monitor);
                        }
                        if (Logger.INFO) {
                            Logger.println("/debug/info", this, "tunnelDebug()", "Enabling debug tunnel on port " + port); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                        Session sshTunnel = CompatDebugUtil.enableTunnel(cfmodule, cfbs, 0, 7777, port, subProgressMonitor);
                        result = new DiegoDebugProcessWrapper(sshTunnel);
                    }
                    else {
                        // Outside Diego, the Java client is asked to switch modes only when dev
                        // mode is not already recorded, and it is started in debug form on the
                        // given port.
                        result = BluemixJavaClientService.runJavaClient(cfbs, appName, !isDevMode(module), MODE_DEV, true, port);
                    }

                    // Dev mode is recorded as on once either branch returns without throwing.
                    devModeMap.put(module, true);
                } finally {
                    removeFromModeMap(module);
                    // As in the dev-mode job, the finally block clears the updating flag and
                    // restores the state reported by the cloud module.
                    int state = cfmodule.getState();
                    setModuleStateImpl(new IModule[] { module }, state);

                    if (state != IServer.STATE_STARTED && Logger.WARNING) {
                        Logger.println("/debug/warning", this, "tunnelDebug()", //$NON-NLS-1$ //$NON-NLS-2$
                                "Application should be in started state after enabling development mode but is in state: " //$NON-NLS-1$
                                        + state);
                    }
                }
            }
        }

        subProgressMonitor.worked(80);
        return result;
    }

    /**
     * Cleans out the state and caches related to the module on a module removal.
     */
    public void moduleRemoved(IModule[] module) {
        // Only the top module's entries are cleared. Unlike refreshModes, this removes the cache
        // entry instead of writing "false", and does not refresh decorators.
        if (module != null && module.length > 0) {
            debugModeMap.remove(module[0]);
            devModeMap.remove(module[0]);
            removeFromModeMap(module[0]);

            // The stored client process is destroyed before its entry is removed, so no process is
            // left running without a reference.
            Process p = debugProcessMap.get(module[0]);
            if (p != null) {
                p.destroy();
            }

            debugProcessMap.remove(module[0]);

            CacheUtil.removeCacheEntry(getServer().getId(), module[0].getId());
        }
    }

    /**
     * Sets the module state; does nothing for a null or empty module.
     */
    protected void setModuleStateImpl(IModule[] module, int state) {
        // A null or empty path is ignored instead of being passed to the inherited setter.
        if (module == null || module.length == 0) {
            return;
        }

        super.setModuleState(module, state);
    }

    @Override
    protected void initialize(IProgressMonitor monitor) {

        // Add the listener to the server that will update the module states

        BluemixServerListener listener = new BluemixServerListener();
        // A new server listener is added on every initialize call, and the lifecycle listener is
        // registered globally with ServerCore, all before the inherited initialization.
        getServer().addServerListener(listener);

        // Add the BluemixServerLifecycleListener to do cleanup
        BluemixServerLifecycleListener cycleListener = new BluemixServerLifecycleListener();
        ServerCore.addServerLifecycleListener(cycleListener);

        // Initialize the base
        super.initialize(monitor);

    }

    /**
     * Public wrapper so code outside the class can set the inherited server state.
     */
    public void setServerStateImpl(int state) {
        super.setServerState(state);
    }

    // make sure these states are updated on modules in order for up-to-date decoration
    @Override
    public void stopModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
        super.stopModule(module, monitor);
        // The mode reset runs after the inherited stop returns normally, so an exception from the
        // stop leaves the recorded modes as they were.
        refreshModes(module, monitor);
    }

    // make sure these states are updated on modules in order for up-to-date decoration
    @Override
    public void restartModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
        super.restartModule(module, monitor);
        // The same applies to restart: a restarted app begins with no recorded dev or debug mode.
        refreshModes(module, monitor);
    }

    /**
     * Resets the top module to normal. Its mode entries and updating flag are cleared, its client
     * process is destroyed, decorators are refreshed, and the cache records "false" for both
     * values. The monitor is not used.
     */
    protected void refreshModes(IModule[] modules, IProgressMonitor monitor) {

        if (modules != null && modules.length > 0 && modules[0] != null) {
            // refresh dev mode entries for the module to maintain correct state after the operation
            debugModeMap.remove(modules[0]);
            devModeMap.remove(modules[0]);
            removeFromModeMap(modules[0]);

            Process p = debugProcessMap.get(modules[0]);
            if (p != null) {
                p.destroy();
            }

            debugProcessMap.remove(modules[0]);

            ModuleDecoratorRegistry.refreshModuleDecorator();

            CacheUtil.cacheModuleState(getServer().getId(), modules[0].getId(), "false", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
