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

import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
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
	static final String[] JOBS = { "modules", "deploy", "stop", "restart", "remove" };

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !Arrays.asList(JOBS).contains(args[1])) {
			System.err.println("usage: <folder> <job>, job one of " + Arrays.toString(JOBS));
			System.exit(2);
		}
		File folder = new File(args[0]).getAbsoluteFile();
		File work = new File("target/example-work").getAbsoluteFile();
		if (work.exists()) {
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
			e.printStackTrace(System.out);
			System.exit(1);
		} finally {
			cloud.stop();
			IdeHost.stop();
		}
		System.exit(0);
	}

	static void run(String job, IServer server, IProject project, CloudStandIn cloud) throws Exception {
		IModule[] modules = ServerUtil.getModules(project);
		for (IModule m : modules) {
			System.out.println("module: " + m.getName() + " of type " + m.getModuleType().getId());
		}
		if (modules.length == 0) {
			System.out.println("the project " + project.getName() + " is no module");
			return;
		}
		if (job.equals("modules")) {
			return;
		}
		IModule module = modules[0];
		CloudFoundryBluemixServer cfs = (CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null);
		CloudFoundryBluemixServerBehaviour behaviour = cfs.getBehaviour();
		print("publish", IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL));
		printApp(server, module, cloud);
		NodeJsAppStateTracker tracker = new NodeJsAppStateTracker();
		tracker.setServer(server);
		CloudFoundryApplicationModule cfam = cfs.getExistingCloudModule(module);
		tracker.startTracking(cfam);
		for (int i = 0; i < 40 && tracker.getApplicationState(cfam) != IServer.STATE_STARTED; i++) {
			Thread.sleep(250);
		}
		System.out.println("start tracking: " + state(tracker.getApplicationState(cfam)));
		System.out.println("JMX REST URL: " + behaviour.getJMXRestURL(module));
		if (job.equals("stop")) {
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

	static void print(String what, IStatus status) {
		System.out.println(what + ": " + (status.isOK() ? "OK" : status.toString()));
		for (IStatus child : status.getChildren()) {
			System.out.println("  " + child);
		}
	}

	static String state(int state) {
		return new String[] { "UNKNOWN", "STARTING", "STARTED", "STOPPING", "STOPPED" }[state];
	}
}
