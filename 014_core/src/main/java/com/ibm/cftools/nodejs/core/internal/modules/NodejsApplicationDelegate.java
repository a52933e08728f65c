/*
 * Adapts Node.js projects to Cloud Foundry deployment in the Eclipse server tooling. The
 * deployment archive is a zip built from the module by ArchiveUtil. The start command is read from
 * the project's package.json, and a default route is added when the deployment info has no URIs. A
 * single static file path, shared by every instance, is held for run-on-server use and is set,
 * read and cleared through static accessors. Each step logs only when the matching Logger flag is
 * enabled.
 */
package com.ibm.cftools.nodejs.core.internal.modules;

import com.ibm.cftools.nodejs.core.internal.util.ArchiveUtil;
import com.ibm.cftools.nodejs.core.internal.util.CommonConstants;
import com.ibm.cftools.nodejs.core.internal.util.Logger;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cloudfoundry.client.lib.archive.ApplicationArchive;
import org.cloudfoundry.client.lib.archive.ZipApplicationArchive;
import org.cloudfoundry.ide.eclipse.server.core.AbstractApplicationDelegate;
import org.cloudfoundry.ide.eclipse.server.core.ApplicationDeploymentInfo;
import org.cloudfoundry.ide.eclipse.server.core.ICloudFoundryApplicationModule;
import org.cloudfoundry.ide.eclipse.server.core.internal.ApplicationUrlLookupService;
import org.cloudfoundry.ide.eclipse.server.core.internal.CloudApplicationURL;
import org.cloudfoundry.ide.eclipse.server.core.internal.CloudFoundryServer;
import org.cloudfoundry.ide.eclipse.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResource;

public class NodejsApplicationDelegate extends AbstractApplicationDelegate {
	protected static final String PACKAGE_JSON_SCRIPTS_ATTRIBUTE = "scripts"; //$NON-NLS-1$
	protected static final String PACKAGE_JSON_START_ATTRIBUTE = "start"; //$NON-NLS-1$
	protected static final HashMap<IModule, String> runOnServerMap = new HashMap<IModule, String>();
	/**
	 * Class-wide state: one value serves all delegate instances and stays null until
	 * setRunOnServerFile is called.
	 */
	protected static String runOnServerFile = null;

	/**
	 * Node.js applications always require a URL.
	 */
	public boolean requiresURL() {
		// The result is a constant; the local variable exists only so the logged value and the
		// returned value are the same.
		boolean requiresURL = true;
		if (Logger.INFO)
			Logger.println("/debug/info", this, "requiresURL()", "requiresURL=" + requiresURL);

		return requiresURL;
	}

	public ApplicationArchive getApplicationArchive(CloudFoundryApplicationModule module,
			CloudFoundryServer cloudServer, IModuleResource[] moduleResources, IProgressMonitor monitor)
			throws CoreException {
		if (Logger.INFO)
			Logger.println("/debug/info", this, "getApplicationArchive",
					"getApplicationArchive() start. module=" + module + " cloudServer=" + cloudServer
							+ " moduleResources=" + moduleResources + " monitor=" + monitor);
		// ArchiveUtil builds the zip on disk, then ZipFile opens it and ZipApplicationArchive
		// wraps it as the archive to upload. The moduleResources argument only appears in the log
		// message.
		try {

			return new ZipApplicationArchive(new ZipFile(ArchiveUtil.createZipFile(module, monitor)));
		} catch (ZipException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.nodejs.core", e.getLocalizedMessage(), e));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.nodejs.core", e.getLocalizedMessage(), e));
		}
	}

	/**
	 * Returns the start command from the "scripts" section of the project's package.json,
	 * or null if it cannot be determined.
	 */
	public static String getAppEntry(ICloudFoundryApplicationModule appModule) {
		if (Logger.INFO)
			Logger.println("/debug/info", NodejsApplicationDelegate.class, "getAppEntry",
					"getAppEntry() start. appModule=" + appModule);

		if (appModule != null) {
			IModule localModule = appModule.getLocalModule();
			if (Logger.INFO)
				Logger.println("/debug/info", NodejsApplicationDelegate.class, "getAppEntry",
						"getAppEntry() start. localModule=" + localModule);

			if (localModule != null) {
				IProject proj = localModule.getProject();
				if (Logger.INFO)
					Logger.println("/debug/info", NodejsApplicationDelegate.class, "getAppEntry",
							"proj=" + proj);

				// A project without a file-system location, such as a closed or virtual one, skips
				// the file read and falls through to the null return.
				if (proj != null && proj.getLocation() != null) {
					String srcFolder = proj.getLocation().toString();
					String packagejsonFile = srcFolder + File.separator + CommonConstants.PACKAGE_JSON_FILENAME;
					if (Logger.INFO)
						Logger.println("/debug/info", NodejsApplicationDelegate.class, "getAppEntry",
								"srcFolder=" + srcFolder + " packagejsonFile=" + packagejsonFile);

					// Try-with-resources closes the reader on every exit path, including the early
					// return of the start value.
					try (FileReader reader = new FileReader(packagejsonFile)) {
						JSONObject jsonObject = JSONObject.parse(reader);
						// If "scripts" is absent, the lookup yields null and the next line throws
						// NullPointerException. A non-string "start" throws ClassCastException.
						// The catch below absorbs both and the method returns null. A present
						// "scripts" without "start" returns null directly.
						JSONObject scripts = (JSONObject) jsonObject.get(PACKAGE_JSON_SCRIPTS_ATTRIBUTE);
						String value = (String) scripts.get(PACKAGE_JSON_START_ATTRIBUTE);
						if (Logger.INFO)
							Logger.println("/debug/info", NodejsApplicationDelegate.class, "getAppEntry",
									"Start command found=" + value);

						return value;

					} catch (Exception e) {
						if (Logger.ERROR)
							Logger.println("/debug/error", NodejsApplicationDelegate.class, "getAppEntry",
									"Error while parsing JSON file " + e);
					}
				}
			}
		}

		if (Logger.WARNING)
			Logger.println("/debug/warning", NodejsApplicationDelegate.class, "getAppEntry",
					"null is returned");

		return null;
	}

	/**
	 * When no URIs are set, assigns the default application URL built from the deployment name
	 * and the server's domains.
	 */
	@Override
	public ApplicationDeploymentInfo getDefaultApplicationDeploymentInfo(CloudFoundryApplicationModule appModule,
			CloudFoundryServer cloudServer, IProgressMonitor monitor) throws CoreException {

		if (Logger.INFO)
			Logger.println(
					"/debug/info",
					this,
					"getDefaultApplicationDeploymentInfo",
					"getDefaultApplicationDeploymentInfo() start. appModule=" + appModule + " cloudServer="
							+ cloudServer + " monitor=" + monitor);
		// The superclass builds the base info first, so only the URI list is adjusted here.
		ApplicationDeploymentInfo info = super.getDefaultApplicationDeploymentInfo(appModule, cloudServer, monitor);
		if (Logger.INFO)
			Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo", "info=" + info);

		// A default is assigned only when URIs are null or empty and a deployment name exists. For
		// example, empty URIs with name "myapp" lead to a lookup built from "myapp", while any
		// existing URI leaves info untouched.
		if ((info.getUris() == null || info.getUris().isEmpty()) && info.getDeploymentName() != null) {

			ApplicationUrlLookupService urlLookup = ApplicationUrlLookupService.getCurrentLookup(cloudServer);
			if (Logger.INFO)
				Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo", "urlLookup="
						+ urlLookup);

			// Refresh the cached domains before building the default URL.
			urlLookup.refreshDomains(monitor);

			CloudApplicationURL url = urlLookup.getDefaultApplicationURL(info.getDeploymentName());
			if (Logger.INFO)
				Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo", "url=" + url);

			// If the lookup cannot form a URL, for example when no domain is available, the URIs
			// stay as they were.
			if (url != null) {
				// Arrays.asList yields a fixed-size one-element list holding the default URL
				// string.
				info.setUris(Arrays.asList(url.getUrl()));
			}
		}
		if (Logger.INFO)
			Logger.println("/debug/info", this, "getDefaultApplicationDeploymentInfo", "info=" + info);

		return info;

	}

	/*
	 * The application archive is always provided by this delegate.
	 */
	public boolean providesApplicationArchive(IModule module) {

		if (Logger.INFO)
			Logger.println("/debug/info", NodejsApplicationDelegate.class, "providesApplicationArchive", "module="
					+ module);

		return true;
	}
	
	public static void setRunOnServerFile(String file){
		runOnServerFile = file;
	}
	
	public static String getRunOnServerFile(){
		return runOnServerFile;
	}
	
	/**
	 * After this call getRunOnServerFile returns null until the path is set again.
	 */
	public static void removeRunOnServerFile(){
		runOnServerFile = null;
	}
}
