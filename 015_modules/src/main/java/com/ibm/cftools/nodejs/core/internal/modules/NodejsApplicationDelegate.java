/*
 * Supplies Cloud Foundry deployment behaviour for Node.js projects by extending the generic
 * application delegate. Deployments always ask for a URL and always use a delegate-built archive,
 * which zips the module through ArchiveUtil and wraps it for upload. The default deployment info
 * is taken from the superclass, then given a generated route when it has none. A static helper
 * reads the start command from the project's package.json. A static run-on-server file path is
 * kept in class-wide state shared by every instance until it is cleared.
 */
package com.ibm.cftools.nodejs.core.internal.modules;

import com.ibm.cftools.nodejs.core.internal.util.ArchiveUtil;
import com.ibm.cftools.nodejs.core.internal.util.Logger;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.CFApplicationArchive;
import org.eclipse.cft.server.core.ICloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.ApplicationUrlLookupService;
import org.eclipse.cft.server.core.internal.CloudApplicationURL;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.application.ApplicationDelegate;
import org.eclipse.cft.server.core.internal.application.ZipArchive;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleResource;

public class NodejsApplicationDelegate extends ApplicationDelegate {

	/**
	 * Top-level package.json key holding the npm scripts object; getAppEntry reads the same key as
	 * a string literal.
	 */
	protected static final String PACKAGE_JSON_SCRIPTS_ATTRIBUTE = "scripts";
	/**
	 * Key inside the scripts object naming the start command; getAppEntry also uses a literal
	 * here.
	 */
	protected static final String PACKAGE_JSON_START_ATTRIBUTE = "start";
	/**
	 * Static, so one map per class loader is shared by every delegate instance.
	 */
	protected static final HashMap<IModule, String> runOnServerMap = new HashMap<IModule, String>();
	/**
	 * Null means no file is set; only the three static accessors at the end of the class read or
	 * change it.
	 */
	protected static String runOnServerFile = null;

	/**
	 * Always true, so the tooling expects a route for each Node.js app.
	 */
	public boolean requiresURL() {
		boolean requiresURL = true;
		if (Logger.INFO)
			Logger.println("/debug/info", this, "requiresURL()",
					"requiresURL=" + requiresURL);
		return requiresURL;
	}

	public CFApplicationArchive getApplicationArchive(IModule module,
			IServer cloudIServer, IModuleResource[] moduleResources,
			IProgressMonitor monitor) throws CoreException {

		CloudFoundryServer cloudServer = getCloudServer(cloudIServer);
		if (Logger.INFO)
			Logger.println("/debug/info", this, "getApplicationArchive",
					"getApplicationArchive() start. module=" + module
							+ " cloudServer=" + cloudServer + " moduleResources="
							+ moduleResources + " monitor=" + monitor);
		try {

			CloudFoundryApplicationModule appModule = getCloudFoundryApplicationModule(
					module, cloudIServer);

			// The zip comes from the Cloud Foundry module rather than from moduleResources, which
			// is only logged.
			return new ZipArchive(new ZipFile(ArchiveUtil.createZipFile(
					appModule, monitor)));
		} catch (ZipException e) {
			// ZipException is a subclass of IOException, so its catch must come first to compile;
			// both are rethrown the same way under this plugin's id.
			throw new CoreException(new Status(IStatus.ERROR,
					"com.ibm.cftools.nodejs.core", e.getLocalizedMessage(), e));

		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.ibm.cftools.nodejs.core", e.getLocalizedMessage(), e));

		}
	}

	/**
	 * Returns null when the module, project or project location is missing, or when reading
	 * package.json fails.
	 */
	public static String getAppEntry(ICloudFoundryApplicationModule appModule) {

		if (Logger.INFO)
			Logger.println("/debug/info", NodejsApplicationDelegate.class,
					"getAppEntry", "getAppEntry() start. appModule=" + appModule);

		if (appModule != null) {
			IModule localModule = appModule.getLocalModule();

			if (Logger.INFO)
				Logger.println("/debug/info", NodejsApplicationDelegate.class,
						"getAppEntry", "getAppEntry() start. localModule="
								+ localModule);

			if (localModule != null) {
				IProject proj = localModule.getProject();
				if (Logger.INFO)
					Logger.println("/debug/info", NodejsApplicationDelegate.class,
							"getAppEntry", "proj=" + proj);

				if (proj != null && proj.getLocation() != null) {
					String srcFolder = proj.getLocation().toString();

					String packagejsonFile = srcFolder + File.separator
							+ "package.json";

					if (Logger.INFO)
						Logger.println("/debug/info", NodejsApplicationDelegate.class,
								"getAppEntry", "srcFolder=" + srcFolder
										+ " packagejsonFile=" + packagejsonFile);

					// read the start command from the "scripts" object of package.json
					try (FileReader reader = new FileReader(packagejsonFile)) {
						JSONObject jsonObject = JSONObject
								.parse(reader);
						JSONObject scripts = (JSONObject) jsonObject.get("scripts");

						String value = (String) scripts.get("start");

						if (Logger.INFO)
							Logger.println("/debug/info", NodejsApplicationDelegate.class,
									"getAppEntry", "Start command found=" + value);

						return value;
					} catch (Exception e) {
						if (Logger.ERROR)
							Logger.println("/debug/error",
									NodejsApplicationDelegate.class,
									"getAppEntry", "Error while parsing JSON file "
											+ e);
					}
				}
			}
		}

		if (Logger.WARNING)
			Logger.println("/debug/warning", NodejsApplicationDelegate.class,
					"getAppEntry", "null is returned");

		return null;
	}

	public ApplicationDeploymentInfo getDefaultApplicationDeploymentInfo(final IModule appModule,
			IServer cloudIServer, IProgressMonitor monitor) throws CoreException {

		CloudFoundryServer cloudServer = getCloudServer(cloudIServer);
		if (Logger.INFO)
			Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo",
					"getDefaultApplicationDeploymentInfo() start. appModule=" + appModule
							+ " cloudServer=" + cloudServer + " monitor=" + monitor);

		// The superclass fills in the name and the other defaults; only the URIs may be changed
		// here.
		ApplicationDeploymentInfo info = super.getDefaultApplicationDeploymentInfo(appModule,
				cloudIServer, monitor);

		if (Logger.INFO)
			Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo",
					"info=" + info);

		// If no URL is specified, compute a default one using the lookup service
		if ((info.getUris() == null || info.getUris().isEmpty()) && info.getDeploymentName() != null) {
			ApplicationUrlLookupService urlLookup = ApplicationUrlLookupService
					.getCurrentLookup(cloudServer);
			if (Logger.INFO)
				Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo",
						"urlLookup=" + urlLookup);

			// Domains are refreshed first so the default URL is built from the server's current
			// domain list.
			urlLookup.refreshDomains(monitor);
			String deploymentName = info.getDeploymentName();
			// dots are removed from the name used for the default URL
			deploymentName = deploymentName.replace(".", "");
			CloudApplicationURL url = urlLookup.getDefaultApplicationURL(deploymentName);

			if (Logger.INFO)
				Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo",
						"url=" + url);

			// With no default URL, info is returned without URIs.
			if (url != null) {
				info.setUris(Arrays.asList(url.getUrl()));
			}
		}

		if (Logger.INFO)
			Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo",
					"info=" + info);
		return info;

	}

	public boolean providesApplicationArchive(IModule module) {

		if (Logger.INFO)
			Logger.println("/debug/info", NodejsApplicationDelegate.class,
					"providesApplicationArchive", "module=" + module);

		// Always true, so the tooling calls getApplicationArchive instead of building its own
		// archive.
		return true;
	}


	/**
	 * Overwrites any earlier value; the path is the same for every instance.
	 */
	public static void setRunOnServerFile(String file){
		runOnServerFile = file;
	}
	
	public static String getRunOnServerFile(){
		return runOnServerFile;
	}
	
	/**
	 * Resets to null, so getRunOnServerFile returns null until the path is set again.
	 */
	public static void removeRunOnServerFile(){
		runOnServerFile = null;
	}
}
