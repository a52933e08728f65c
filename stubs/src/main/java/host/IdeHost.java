/*
 * Stand-in for the IDE's start-up: the real Equinox framework and the Eclipse platform bundles run
 * in this JVM through Apache Felix Atomos, and the project's bundle roots (and the stand-in bundle
 * roots of stubs/bundles) are installed as ordinary bundles whose classes come from the class path.
 */
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.apache.felix.atomos.Atomos;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.Runtime;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public final class IdeHost {
	private static Framework framework;

	private IdeHost() {
	}

	/** The checkout: the folder above the working folder that holds stubs/bundles. */
	public static File projectRoot() {
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null && !new File(dir, "stubs/bundles").isDirectory()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			throw new IllegalStateException("No stubs/bundles above " + System.getProperty("user.dir"));
		}
		return dir;
	}

	/** Starts the platform once in this JVM, with its instance and configuration areas in the folder. */
	public static synchronized BundleContext start(File workDir) throws BundleException {
		if (framework != null) {
			return framework.getBundleContext();
		}
		Map<String, String> cfg = new HashMap<String, String>();
		cfg.put("osgi.instance.area", new File(workDir, "workspace").toURI().toString());
		cfg.put("osgi.configuration.area", new File(workDir, "configuration").toURI().toString());
		cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		cfg.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		cfg.put("osgi.parentClassloader", "app");
		framework = Atomos.newAtomos().newFramework(cfg);
		framework.start();
		BundleContext context = framework.getBundleContext();
		startInPasses(context.getBundles());

		List<Bundle> installed = new ArrayList<Bundle>();
		File root = projectRoot();
		List<File> folders = new ArrayList<File>();
		for (File f : root.listFiles()) {
			folders.add(f);
		}
		for (File f : new File(root, "stubs/bundles").listFiles()) {
			folders.add(f);
		}
		for (File folder : folders) {
			if (new File(folder, "META-INF/MANIFEST.MF").isFile() && activatorOnClassPath(new File(folder, "META-INF/MANIFEST.MF"))) {
				installed.add(context.installBundle("reference:" + folder.toURI()));
			}
		}
		startInPasses(installed.toArray(new Bundle[0]));
		for (Bundle b : installed) {
			if (b.getState() != Bundle.ACTIVE) {
				b.start();
			}
		}
		return context;
	}

	/** A bundle whose activator is not on this JVM's class path (its part is not in this run) is left out. */
	private static boolean activatorOnClassPath(File manifest) {
		try (java.io.InputStream in = new java.io.FileInputStream(manifest)) {
			String activator = new java.util.jar.Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
			if (activator != null) {
				Class.forName(activator.trim(), false, IdeHost.class.getClassLoader());
			}
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the bundles again and again until a pass starts none (some need others started first). */
	private static void startInPasses(Bundle[] bundles) {
		boolean started = true;
		while (started) {
			started = false;
			for (Bundle b : bundles) {
				if (b.getState() != Bundle.ACTIVE && b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
					try {
						b.start();
						started = true;
					} catch (Exception e) {
						// tried again in the next pass
					}
				}
			}
		}
	}

	/** What the New Server wizard does: a server of the type, with the cloud's URL, user, org and space. */
	public static IServer createCloudServer(String typeId, String name, String url, String user, String password, String org, String space) throws CoreException {
		IServerWorkingCopy wc = ServerCore.findServerType(typeId).createServer(null, null, null, null);
		wc.setName(name);
		CloudFoundryServer.setConnection(wc, url, user, password, org, space);
		IServer server = wc.save(true, null);
		server.loadAdapter(ServerBehaviourDelegate.class, null);
		return server;
	}

	/** What the import wizard does: the folder becomes an open workspace project of its name. */
	public static IProject importProject(File folder) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(folder.getName());
		if (!project.exists()) {
			IProjectDescription description = workspace.newProjectDescription(folder.getName());
			description.setLocation(new Path(folder.getAbsolutePath()));
			project.create(description, null);
		}
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/** What the Add and Remove dialog does, followed by a publish of the given kind. */
	public static IStatus modifyAndPublish(IServer server, IModule[] add, IModule[] remove, int kind) throws CoreException {
		IServerWorkingCopy wc = server.createWorkingCopy();
		wc.modifyModules(add, remove, null);
		wc.save(true, null);
		return server.publish(kind, null);
	}

	/** What the Liberty tools do for a new runtime: a wlp folder with the runtime's bin/server script. */
	public static IRuntime createLibertyRuntime(File wlpDir, String name) throws IOException {
		File script = new File(wlpDir, "bin/server");
		script.getParentFile().mkdirs();
		Files.copy(new File(projectRoot(), "stubs/liberty/bin/server").toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
		script.setExecutable(true);
		IRuntime runtime = new Runtime(name, new Path(wlpDir.getAbsolutePath()), "com.ibm.ws.st.runtime.wlp");
		ServerCore.addRuntime(runtime);
		return runtime;
	}

	/** What the Liberty tools do for a new server: its server.xml in the runtime, and a Liberty server of that name. */
	public static IServer createLibertyServer(IRuntime runtime, String serverName) throws Exception {
		File serverXml = runtime.getLocation().append("usr/servers/" + serverName + "/server.xml").toFile();
		serverXml.getParentFile().mkdirs();
		Files.writeString(serverXml.toPath(), "<server description=\"" + serverName + "\">\n  <featureManager><feature>webProfile-7.0</feature></featureManager>\n</server>\n");
		IServerWorkingCopy wc = ServerCore.findServerType("com.ibm.ws.st.server.wlp").createServer(null, null, runtime, null);
		wc.setName(serverName);
		wc.setAttribute("serverName", serverName);
		IServer server = wc.save(true, null);
		server.loadAdapter(ServerBehaviourDelegate.class, null);
		return server;
	}

	/** The workbench's UI thread: runs the display's event loop on this thread until the condition holds or the time is up. */
	public static boolean runEventLoop(BooleanSupplier until, long timeoutMillis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
		return until.getAsBoolean();
	}

	/** Switches the listed debug options of a bundle on, as the IDE's tracing preferences do. */
	public static void enableDebugOptions(String bundleId, String... options) {
		BundleContext context = framework.getBundleContext();
		DebugOptions debugOptions = context.getService(context.getServiceReference(DebugOptions.class));
		debugOptions.setDebugEnabled(true);
		for (String option : options) {
			debugOptions.setOption(bundleId + option, "true");
		}
	}

	public static synchronized void stop() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(10000);
			framework = null;
		}
	}
}
