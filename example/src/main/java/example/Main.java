package example;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.cloudfoundry.client.lib.domain.CloudApplication;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;

import org.eclipse.cft.server.core.internal.debug.CloudFoundryDebugProvider;
import org.eclipse.cft.server.core.internal.debug.DebugProviderRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import java.util.ArrayList;
import java.util.List;

import org.cloudfoundry.client.lib.domain.Staging;
import org.eclipse.cft.server.core.internal.client.DeploymentInfoWorkingCopy;
import org.eclipse.cft.server.ui.internal.CFUiUtil;
import java.util.Properties;

import org.eclipse.cft.server.core.AbstractCloudFoundryUrl;
import org.eclipse.cft.server.core.CFServiceOffering;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.server.ui.IServerModule;
import org.eclipse.wst.server.ui.internal.ServerUIPlugin;

import com.ibm.cftools.branding.Activator;
import com.ibm.cftools.branding.internal.BluemixUrlProvider;
import com.ibm.cftools.branding.internal.Messages;
import com.ibm.cftools.branding.ui.internal.BluemixPropertyTester;
import com.ibm.cftools.branding.ui.internal.BluemixServiceIconProvider;
import com.ibm.cftools.branding.ui.internal.EnableDiegoCommand;
import com.ibm.cftools.branding.ui.internal.EnableSshCommand;
import com.ibm.cftools.compatibility.CloudUiUtil;
import com.ibm.cftools.compatibility.CompatibilityUtil;
import com.ibm.cftools.compatibility.utils.BlueCloudService;
import com.ibm.cftools.compatibility.utils.BlueCloudServiceOffering;
import com.ibm.cftools.welcome.doc.action.OpenNewServerWizardWithBluemix;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

import com.ibm.cftools.nodejs.core.internal.modules.NodejsApplicationDelegate;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.internal.ServerPlugin;

import com.ibm.cftools.packageserver.core.internal.module.PackageServerModuleFactoryDelegate;
import org.eclipse.debug.core.ILaunchConfiguration;

import com.ibm.cftools.branding.internal.BluemixSetModeSchedulingRule;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour.DevModeType;
import com.ibm.cftools.javaclient.BluemixJavaClientService;
import com.ibm.cftools.javaclient.BluemixJavaClientService.ClasspathLocationResult;
import com.ibm.st.common.core.internal.connection.ServerConnection;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;
import com.ibm.cftools.branding.internal.util.CacheUtil;
import com.ibm.cftools.nodejs.ui.internal.util.NodeJsAppStateTracker;

import cloud.CloudStandIn;
import host.IdeHost;

/**
 * The example: starts the platform and the cloud stand-in, creates a Bluemix server against it,
 * imports the folder as a workspace project, runs the job and prints what the plug-ins computed.
 */
public class Main {
	/**
	 * These are the valid job names: main checks args[1] against this list before anything starts,
	 * and run and runLiberty compare against the same strings.
	 */
	static final String[] JOBS = { "modules", "deploy", "stop", "restart", "remove", "devmode", "debug", "devpublish", "restore", "classpath", "packaged", "liberty", "facet", "run", "urls", "diego", "ssh", "services", "menu", "welcome" };

	public static void main(String[] args) throws Exception {
		// With fewer than two arguments or an unknown job, main prints the usage and exits with
		// status 2 before the platform or the cloud is touched.
		if (args.length < 2 || !Arrays.asList(JOBS).contains(args[1])) {
			System.err.println("usage: <folder> <job>, job one of " + Arrays.toString(JOBS));
			System.exit(2);
		}
		File folder = new File(args[0]).getAbsoluteFile();
		File work = new File("target/example-work").getAbsoluteFile();
		if (work.exists()) {
			// The walk is sorted in reverse so that each file comes before the folder that holds
			// it, which lets File.delete remove a folder only after its contents are gone.
			Files.walk(work.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		IdeHost.start(work);
		CloudStandIn cloud = new CloudStandIn("user", "password", "org", "dev", "stand-in.local");
		try {
			IServer server = IdeHost.createCloudServer("com.ibm.cftools.server", "IBM Bluemix", cloud.getUrl(), "user", "password", "org", "dev");
			System.out.println("server: " + server.getName() + " (" + server.getServerType().getId() + ") at " + cloud.getUrl() + ", state " + state(server.getServerState()));
			IProject project = IdeHost.importProject(folder);
			run(args[1], server, project, cloud);
		} catch (Exception e) {
			// Any failure in setup or in the job is printed to standard output, and the process
			// ends with status 1.
			e.printStackTrace(System.out);
			System.exit(1);
		} finally {
			cloud.stop();
			IdeHost.stop();
		}
		// System.exit ends the process even if platform threads are still running.
		System.exit(0);
	}

	static void run(String job, IServer server, IProject project, CloudStandIn cloud) throws Exception {
		// The two Liberty jobs deploy a different module than the project's own, so they take
		// their own path and skip everything below.
		if (job.equals("packaged") || job.equals("liberty")) {
			runLiberty(job, server, project, cloud);
			return;
		}
		if (job.equals("urls")) {
			cloud.regionsJson = "[{\"display_name\":\"Stand-in South\",\"cf_api\":\"" + cloud.getUrl() + "\",\"home\":true},"
					+ "{\"display_name\":\"Stand-in North\",\"cf_api\":\"" + cloud.getUrl() + "/north\"},{\"display_name\":\"No API\"}]";
			Activator.setPreference(BluemixUrlProvider.BLUEMIX_REGIONS_URL_PREF_KEY, cloud.getUrl() + "/v2/regions");
			for (AbstractCloudFoundryUrl url : CloudUiUtil.getAllUrls(server.getServerType().getId(), true)) {
				System.out.println("Bluemix URL: " + url.getName() + " " + url.getUrl());
			}
			return;
		}
		if (job.equals("welcome")) {
			Preferences prefs = ServerUIPlugin.getInstance().getPluginPreferences();
			prefs.setValue("external-adapter", true);
			// The preference is set to true first. The IllegalStateException is caught so that the
			// value it has afterwards can be printed.
			try {
				new OpenNewServerWizardWithBluemix().run(null, new Properties());
			} catch (IllegalStateException e) {
				System.out.println("welcome action: " + e.getMessage() + "; external-adapter preference afterwards: " + prefs.getBoolean("external-adapter"));
			}
			return;
		}
		// facet installs the Node.js module facet at its default version and reports whether
		// package.json and app.js exist. It does not return, so it goes on through module listing
		// and publishing like the jobs that follow.
		if (job.equals("facet")) {
			IProjectFacetVersion version = ProjectFacetsManager.getProjectFacet("com.ibm.cftools.nodejs.module").getDefaultVersion();
			ProjectFacetsManager.create(project).installProjectFacet(version, null, null);
			System.out.println("installed facet " + version.getProjectFacet().getId() + " " + version.getVersionString() + "; package.json: "
					+ project.getFile("package.json").exists() + ", app.js: " + project.getFile("app.js").exists());
		}
		IModule[] modules = ServerUtil.getModules(project);
		for (IModule m : modules) {
			System.out.println("module: " + m.getName() + " of type " + m.getModuleType().getId());
		}
		// If the server tooling finds no module in the project, every remaining job ends here.
		if (modules.length == 0) {
			System.out.println("the project " + project.getName() + " is no module");
			return;
		}
		if (job.equals("modules")) {
			return;
		}
		// Only the first module is used by the jobs below.
		IModule module = modules[0];
		// The cast holds only for a server whose adapter is a CloudFoundryBluemixServer, as with
		// the server type created in main.
		CloudFoundryBluemixServer cfs = (CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null);
		CloudFoundryBluemixServerBehaviour behaviour = cfs.getBehaviour();
		// The module is added and published incrementally, and print shows the status with its
		// children.
		print("publish", IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL));
		printApp(server, module, cloud);
		NodeJsAppStateTracker tracker = new NodeJsAppStateTracker();
		tracker.setServer(server);
		CloudFoundryApplicationModule cfam = cfs.getExistingCloudModule(module);
		tracker.startTracking(cfam);
		// The loop polls at most 40 times, 250 ms apart (about 10 seconds), until the tracker
		// reports STATE_STARTED. The state is printed whether or not that happens.
		for (int i = 0; i < 40 && tracker.getApplicationState(cfam) != IServer.STATE_STARTED; i++) {
			Thread.sleep(250);
		}
		System.out.println("start tracking: " + state(tracker.getApplicationState(cfam)));
		System.out.println("JMX REST URL: " + behaviour.getJMXRestURL(module));
		if (job.equals("diego") || job.equals("ssh")) {
			// The command event carries a selection variable holding one IServerModule for this
			// server and module, which is the selection the enable commands are given.
			EvaluationContext context = new EvaluationContext(null, new Object());
			context.addVariable("selection", new StructuredSelection(new IServerModule() {
				public IServer getServer() {
					return server;
				}

				public IModule[] getModule() {
					return new IModule[] { module };
				}
			}));
			ExecutionEvent event = new ExecutionEvent(null, java.util.Collections.emptyMap(), null, context);
			// This is the job name searched for after the command returns, so that the command's
			// background work can be joined.
			String jobName = job.equals("diego") ? Messages.EnableDiegoCommand_ENABLE_JOB_NAME : Messages.EnableSshCommand_ENABLE_JOB_NAME;
			if (job.equals("diego")) {
				Display display = Display.getDefault();
				// One second later, on the display thread, Yes is pressed in every open shell. The
				// timer only fires while an event loop is being dispatched, such as one run by a
				// dialog opened during execute.
				display.timerExec(1000, () -> {
					for (Shell shell : display.getShells()) {
						System.out.println("dialog '" + shell.getText() + "': answering Yes");
						pressYes(shell);
					}
				});
				new EnableDiegoCommand().execute(event);
			} else {
				new EnableSshCommand().execute(event);
			}
			// find(null) returns every job the manager knows at this moment. Each job with the
			// expected name is joined so its result is printed after it ends.
			for (Job j : Job.getJobManager().find(null)) {
				if (j.getName().equals(jobName)) {
					j.join();
					System.out.println(jobName + ": " + j.getResult().getMessage());
				}
			}
			CloudStandIn.App app = cloud.findApp(cfam.getDeployedApplicationName());
			System.out.println("app on the cloud: diego " + app.entity.get("diego") + ", enable_ssh " + app.entity.get("enable_ssh") + ", run state " + cfam.getRunState());
		} else if (job.equals("services")) {
			// The service uses the cloudantNoSQLDB label and the free plan and is named after the
			// project plus -db. It is then read back together with all offerings, each with its
			// icon, and all spaces.
			CompatibilityUtil.createService(server, new BlueCloudService("cloudantNoSQLDB", project.getName() + "-db", "free"));
			for (BlueCloudService service : CompatibilityUtil.getServices(server, SubMonitor.convert(null, 100))) {
				System.out.println("service: " + service.getName() + " (" + service.getLabel() + ", " + service.getPlan() + ")");
			}
			for (BlueCloudServiceOffering offering : CompatibilityUtil.getServiceOfferings(server, new NullProgressMonitor())) {
				CFServiceOffering o = new CFServiceOffering(offering.getLabel(), offering.getExtra(), offering.getUniqueId());
				System.out.println("offering: " + offering.getLabel() + ", icon " + new BluemixServiceIconProvider().getServiceIcon(o, server));
			}
			System.out.println("orgs and spaces: " + CompatibilityUtil.getCloudOrgsAndSpaces(cfs).getAllSpaces());
		} else if (job.equals("menu")) {
			// Each property is tested against an IServerModule for this server and module, with no
			// arguments and no expected value.
			for (String property : new String[] { "isNodejsApplication", "isModuleDebugging", "isDevModeEnabled", "isHcEnabled", "isLibertyInstalled", "isRXAInstalled" }) {
				System.out.println(property + ": " + new BluemixPropertyTester().test(new IServerModule() {
					public IServer getServer() {
						return server;
					}

					public IModule[] getModule() {
						return new IModule[] { module };
					}
				}, property, null, null));
			}
		} else if (job.equals("run")) {
			// The start script from package.json becomes the staging command and is saved into the
			// module's deployment info before any run.
			String entry = NodejsApplicationDelegate.getAppEntry(cfam);
			System.out.println("start script of package.json: " + entry);
			DeploymentInfoWorkingCopy wc = cfam.resolveDeploymentInfoWorkingCopy(null);
			wc.setStaging(new Staging(entry, null));
			wc.save();
			// Run on server is invoked first with the project and then with each top-level .js
			// file, one selection at a time.
			List<Object> selections = new ArrayList<Object>();
			selections.add(project);
			for (IResource member : project.members()) {
				if (member instanceof IFile && "js".equals(member.getFileExtension())) {
					selections.add(member);
				}
			}
			for (Object selection : selections) {
				int opened = CFUiUtil.getOpenedUrls().size();
				System.out.println("run on server " + selection + ": " + ServerPlugin.runOnServer(server, selection, "run").getMessage());
				IdeHost.runEventLoop(() -> CFUiUtil.getOpenedUrls().size() > opened, 30000);
				CloudStandIn.App app = cloud.findApp(cfam.getDeployedApplicationName());
				System.out.println("  app command " + app.entity.get("command") + ", state " + app.entity.get("state"));
			}
		} else if (job.equals("devmode")) {
			for (boolean on : new boolean[] { true, false }) {
				Job devMode = behaviour.createSetDevModeJob(module, on, DevModeType.NODE_JS_PRE63);
				devMode.setRule(new BluemixSetModeSchedulingRule(server, module));
				devMode.schedule();
				devMode.join();
				System.out.println("set dev mode " + on + ": " + devMode.getResult().getMessage() + "; dev mode " + behaviour.isDevMode(module) + ", mode on the cloud "
						+ cloud.findApp(cfam.getDeployedApplicationName()).mode);
			}
			// Two separate jobs are created for the 6.3+ type: the first only supplies its name,
			// and the second is run through runJob for its result.
			System.out.println("Node.js 6.3+ dev mode: " + behaviour.createSetDevModeJob(module, true, DevModeType.NODE_JS_63_PLUS).getName() + " -> "
					+ runJob(behaviour.createSetDevModeJob(module, true, DevModeType.NODE_JS_63_PLUS)).getMessage());
		} else if (job.equals("debug")) {
			CloudFoundryDebugProvider provider = DebugProviderRegistry.getProvider(cfam, cfs);
			// The launch configuration comes from whichever provider the registry returns for this
			// module and server. It is launched in debug mode, and the launch's first process is
			// printed before the launch is terminated.
			ILaunchConfiguration config = provider.getLaunchConfiguration(module, server, 0, 7777, null);
			System.out.println("debug provider " + provider.getClass().getSimpleName() + " made configuration '" + config.getName() + "' of type " + config.getType().getIdentifier());
			ILaunch launch = config.launch("debug", new NullProgressMonitor());
			// The local port of the debug tunnel is read from CacheUtil under the server and
			// module ids.
			int port = CacheUtil.getPredefinedPort(server.getId(), module.getId());
			System.out.println("debug tunnel on local port " + port + ": process alive " + "'" + launch.getProcesses()[0].getLabel() + "' "
					+ !launch.getProcesses()[0].isTerminated() + "; debug " + behaviour.isDebug(module) + ", dev mode " + behaviour.isDevMode(module)
					+ ", cached " + Arrays.toString(CacheUtil.getModuleState(server.getId(), module.getId())));
			launch.terminate();
		} else if (job.equals("devpublish")) {
			System.setProperty(ServerConnection.ROUTER_PROPERTY, cloud.getRouterUrl());
			behaviour.setDevMap(module, true);
			for (IResource member : project.members()) {
				if (member instanceof IFile) {
					// Every top-level file gets a modification time two seconds in the future, and
					// the refresh below picks this up, so the workspace sees the files as changed
					// for the incremental publish.
					member.getLocation().toFile().setLastModified(System.currentTimeMillis() + 2000);
				}
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			CloudStandIn.App app = cloud.findApp(cfam.getDeployedApplicationName());
			// The app's bits are cleared first, so any bits it has after the publish came from
			// this publish.
			app.bits = null;
			print("incremental publish in dev mode", server.publish(IServer.PUBLISH_INCREMENTAL, null));
			System.out.println("files that reached the running app: " + CloudStandIn.fileNames(app));
			print("full publish in dev mode (skipped)", server.publish(IServer.PUBLISH_FULL, null));
		} else if (job.equals("restore")) {
			// The strings true and false are cached as the module's state before the server state
			// is cycled from stopped to started.
			CacheUtil.cacheModuleState(server.getId(), module.getId(), "true", "false");
			behaviour.setServerStateImpl(IServer.STATE_STOPPED);
			behaviour.setServerStateImpl(IServer.STATE_STARTED);
			// The loop polls at most 100 times, 100 ms apart (about 10 seconds), for dev mode to
			// come back after the restart.
			for (int i = 0; i < 100 && !behaviour.isDevMode(module); i++) {
				Thread.sleep(100);
			}
			System.out.println("after the restart: dev mode " + behaviour.isDevMode(module) + ", debug " + behaviour.isDebug(module));
		} else if (job.equals("classpath")) {
			// The flag forces regeneration before the first lookup, and the extracted path is
			// reset before the second. A third lookup is printed as cached when it reports no
			// regeneration.
			BluemixJavaClientService.setFlagToRegeneratePluginDestCopyDir();
			ClasspathLocationResult first = BluemixJavaClientService.internalGetClassPathLocation();
			BluemixJavaClientService.internalResetExtractedCpPath();
			ClasspathLocationResult second = BluemixJavaClientService.internalGetClassPathLocation();
			System.out.println("Java client class path copied to " + first.getFile() + ": " + first.getFile().list().length + " files; looked at again: "
					+ second.isRegenerated() + ", cached: " + !BluemixJavaClientService.internalGetClassPathLocation().isRegenerated());
		} else if (job.equals("stop")) {
			// After stopping, the app is printed again along with the dev and debug modes cached
			// for the module.
			behaviour.stopModule(new IModule[] { module }, new NullProgressMonitor());
			printApp(server, module, cloud);
			System.out.println("cached dev/debug modes: " + Arrays.toString(CacheUtil.getModuleState(server.getId(), module.getId())));
		} else if (job.equals("restart")) {
			behaviour.restartModule(new IModule[] { module }, new NullProgressMonitor());
			printApp(server, module, cloud);
			System.out.println("cached dev/debug modes: " + Arrays.toString(CacheUtil.getModuleState(server.getId(), module.getId())));
		} else if (job.equals("remove")) {
			print("remove and publish", IdeHost.modifyAndPublish(server, null, new IModule[] { module }, IServer.PUBLISH_INCREMENTAL));
			System.out.println("app on the cloud: " + cloud.findApp(cfam.getDeployedApplicationName()));
			System.out.println("cached dev/debug modes: " + Arrays.toString(CacheUtil.getModuleState(server.getId(), module.getId())));
			server.delete();
			System.out.println("server deleted; cache file exists: " + CacheUtil.getCacheFile().exists());
		}
	}

	/** The packaged servers in the project, or the project's folder as a Liberty server, deployed. */
	static void runLiberty(String job, IServer server, IProject project, CloudStandIn cloud) throws Exception {
		// For packaged this ends up as the first packaged server; for liberty it is the last
		// module the Liberty factory lists. It stays null if nothing is found.
		IModule module = null;
		if (job.equals("packaged")) {
			// The module factory is found by id, and its delegate is cast to the package-server
			// delegate to reach getPackagedServers.
			PackageServerModuleFactoryDelegate factory = (PackageServerModuleFactoryDelegate) ServerPlugin
					.findModuleFactory("com.ibm.ws.cftools.packageserver.PackageServerModuleFactoryDelegate").getDelegate(null);
			for (IModule m : factory.getPackagedServers(project)) {
				System.out.println("packaged server module: " + m.getName() + " from " + ((IModule2) m).getProperty("PROPERTY_FILE_LOCATION"));
				// Every packaged server is printed, but only the first one found is kept.
				module = module == null ? m : module;
			}
		} else {
			// A Liberty runtime and a server named after the project are created under the work
			// folder. Each top-level project file whose name does not start with a dot is copied
			// into usr/servers/<project>, replacing any earlier copy.
			File wlp = new File("target/example-work/wlp").getAbsoluteFile();
			IRuntime runtime = IdeHost.createLibertyRuntime(wlp, "Liberty");
			IServer liberty = IdeHost.createLibertyServer(runtime, project.getName());
			for (IResource member : project.members()) {
				if (member instanceof IFile && !member.getName().startsWith(".")) {
					Files.copy(member.getLocation().toFile().toPath(), new File(wlp, "usr/servers/" + project.getName() + "/" + member.getName()).toPath(),
							java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
			System.out.println("Liberty server " + liberty.getName() + " (" + liberty.getServerType().getId() + ") in " + runtime.getLocation() + ", state "
					+ state(liberty.getServerState()));
			for (IModule m : ServerPlugin.findModuleFactory("com.ibm.cftools.packageserver.core.liberty.LibertyServerModuleFactoryDelegate").getDelegate(null).getModules()) {
				System.out.println("Liberty server module: " + m.getName() + " of type " + m.getModuleType().getId());
				module = m;
			}
			System.out.println("artifacts for the selected server: " + ServerPlugin.getModuleArtifacts(liberty));
		}
		if (module == null) {
			System.out.println("no packaged server in " + project.getName());
			return;
		}
		print("publish " + module.getName(), IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL));
		CloudFoundryApplicationModule cfam = ((CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null)).getExistingCloudModule(module);
		CloudStandIn.App app = cloud.findApp(cfam.getDeployedApplicationName());
		System.out.println("application: " + app.entity.get("name") + ", state " + app.entity.get("state") + ", URLs " + cloud.getUris(app) + ", files "
				+ CloudStandIn.fileNames(app));
	}

	/**
	 * The control tree is walked depth first. A Selection event is fired on each button whose
	 * text, with & mnemonic markers removed, equals Yes.
	 */
	static void pressYes(org.eclipse.swt.widgets.Composite parent) {
		for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Button && ((org.eclipse.swt.widgets.Button) c).getText().replace("&", "").equals("Yes")) {
				c.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			} else if (c instanceof org.eclipse.swt.widgets.Composite) {
				pressYes((org.eclipse.swt.widgets.Composite) c);
			}
		}
	}

	/**
	 * Job.getResult is null until the job has run, so join waits for the job to end before its
	 * status is returned.
	 */
	static IStatus runJob(Job job) throws InterruptedException {
		job.schedule();
		job.join();
		return job.getResult();
	}

	static void printApp(IServer server, IModule module, CloudStandIn cloud) throws Exception {
		CloudFoundryBluemixServer cfs = (CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null);
		CloudFoundryApplicationModule cfam = cfs.getExistingCloudModule(module);
		CloudApplication app = cfs.getBehaviour().getCloudApplication(cfam.getDeployedApplicationName(), null);
		CloudStandIn.App bits = cloud.findApp(cfam.getDeployedApplicationName());
		System.out.println("application: " + app.getName() + ", state " + app.getState() + ", URLs " + app.getUris() + ", env " + app.getEnvAsMap()
				+ ", command " + app.getStaging().getCommand() + ", bits " + (bits.bits == null ? 0 : bits.bits.length) + " bytes");
		System.out.println("module state: " + state(server.getModuleState(new IModule[] { module })) + ", dev mode " + cfs.getBehaviour().isDevMode(module)
				+ ", debug " + cfs.getBehaviour().isDebug(module));
	}

	/**
	 * An OK status prints as OK; anything else prints in full, followed by each direct child on an
	 * indented line.
	 */
	static void print(String what, IStatus status) {
		System.out.println(what + ": " + (status.isOK() ? "OK" : status.toString()));
		for (IStatus child : status.getChildren()) {
			System.out.println("  " + child);
		}
	}

	/**
	 * The IServer state constants 0 to 4 index this array; for example STATE_STARTED, which is 2,
	 * gives STARTED. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	static String state(int state) {
		return new String[] { "UNKNOWN", "STARTING", "STARTED", "STOPPING", "STOPPED" }[state];
	}
}
