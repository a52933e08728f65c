/*
 * Static helpers for the package-server tooling. They detect Liberty tools, servers and runtimes,
 * validate packaged-server zip archives, turn file names into Cloud Foundry-suitable module names,
 * and find package zips in a project. The two project walks are mutually recursive pairs:
 * getAllModuleResources with traverseResource, and getAllPackageZipFilesInProject with
 * traverseResourceForIFile. Both descend through every folder and keep only files that pass
 * isValidPackageServerZip, which opens each file from disk. Most lookups that hit an exception log
 * it when the info flag is set and return null, false or an empty result.
 */
package com.ibm.cftools.packageserver.core.internal.util;

import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IURLProvider;
import org.eclipse.wst.server.core.model.RuntimeDelegate;
import org.eclipse.wst.server.core.model.ServerDelegate;
import org.eclipse.wst.server.core.util.ModuleFile;
import org.osgi.framework.Bundle;

public class PackageServerUtils {
	private static String SERVER_TOOLS_LIBERTY_CORE_PLUGIN_ID =	"com.ibm.ws.st.core";

	public static boolean isLibertyToolsAvailable() {
		// Tools count as available whenever the platform knows a bundle with this symbolic name,
		// whether or not it is started.
		Bundle bundle = Platform.getBundle(SERVER_TOOLS_LIBERTY_CORE_PLUGIN_ID);  
		return bundle != null;
	}

	public static boolean isServerLiberty(IServer server) {
		String id = server.getServerType().getId();
		// A prefix match, so every server type id in the Liberty family qualifies.
		return (id != null && id.startsWith(PackageServerConstants.ID_LIBERTY_SERVER_FAMILY));
	}
	
	public static boolean isOldLibertyServer(IServer server) {
		String id = server.getServerType().getId();
		return (id != null && id.startsWith(PackageServerConstants.ID_LIBERTY_DEPRECATED_SERVER_MODULE_TYPE));		
	}

	public static boolean isCFServer(String serverTypeId) {
		// An exact match on the id; a null id gives false.
		return (serverTypeId == null ? false : serverTypeId.equals(PackageServerConstants.ID_IBM_CLOUD_FOUNDRY_SERVER));
	}
		
	/**
	 * A project qualifies only if its "servers" folder has a direct subfolder containing a
	 * server.xml file; deeper levels are not searched, and a CoreException while listing gives
	 * false.
	 */
	public static boolean isLibertyWorkspaceProject(IProject project) {
		IFolder folder = project.getFolder("servers");
		
		if (!folder.exists()) {
			return false;
		}
		
        try {
			IResource[] members = folder.members();
			for (IResource member:members) {
				if (member instanceof IFolder) {
		        	IFolder aServerFolder = (IFolder)member;
		        	IFile serverXML = aServerFolder.getFile("server.xml");
		        	if (serverXML.exists())
		        		return true;
				}
			}
		} catch (CoreException e) {
            if (Logger.INFO)
            	Logger.println("/debug/info",PackageServerUtils.class, "isLibertyWorkspaceProject()", e.getLocalizedMessage());
		}
		return false;
	}
	
	public static boolean isValidPackageServerZip(String filename) {
		// A packaged server has a servers folder containing a server.xml and no bin folder
		ZipFile zipFile = null;
		boolean conditionOne = false;
		boolean conditionTwo = false;
		try {
			// Any archive that cannot be opened or read ends in the IOException branch and counts
			// as invalid; the finally block closes it in every case.
			zipFile = new ZipFile(filename);
			for (Enumeration<? extends ZipEntry> enumeration = zipFile.entries(); enumeration.hasMoreElements();) {
				ZipEntry entry = enumeration.nextElement();
				String name = entry.getName();

				// Entries are checked in archive order, so the result depends on which is met
				// first: a bin entry returns false at once, while seeing both servers content and
				// a servers server.xml file returns true at once.
				if (name.startsWith(PackageServerConstants.PACKAGE_SERVER_ENTRY_BIN_FOLDER)) {
					return false;
				} else if (name.startsWith(PackageServerConstants.PACKAGE_SERVER_ENTRY_SERVERS_FOLDER)) {
					conditionOne = true;
					// Directories are excluded, so only a real server.xml file under the servers
					// prefix sets the second condition.
					if (name.endsWith(PackageServerConstants.PACKAGE_SERVER_ENTRY_SERVER_XML) && !entry.isDirectory())
						conditionTwo = true;
				}				

				if (conditionOne && conditionTwo) {
					return true;
				}
			}
		} catch (IOException ioe) {
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		// Reached when the archive ends without a bin entry but the two conditions never held
		// together, such as a servers folder with no server.xml.
		return false;
	}
	
	public static String getCFSuitableModuleName(String filename) {
		String fileModuleName = null;
		
		// The check is case-insensitive and needs ".zip" after position 0; everything from the
		// last ".zip" on is dropped, so "Srv.ZIP" becomes "Srv" while ".zip" alone is kept whole.
		if (filename.toLowerCase().indexOf(".zip") > 0) {
			int indexOfExtension = filename.toLowerCase().lastIndexOf(".zip");
			fileModuleName = filename.substring(0, indexOfExtension).trim();
		} else {
			fileModuleName = filename.trim();
		}		
		
		// Letters, digits, "$", "_" and "-" are kept, and each run of any other characters becomes
		// a single "-", as in "server (1)" becoming "server-1-".
		Matcher rule = Pattern.compile("[^A-Za-z\\$_0-9\\-]+").matcher(fileModuleName);

		if (rule.find()) {
			String replacedString = rule.replaceAll("-");
			StringBuffer sb = new StringBuffer(replacedString);
			// Because runs collapse into one dash, at most one trailing dash exists, so removing
			// one character is enough: "server-1-" becomes "server-1".
			if (sb.toString().endsWith("-")) {
				sb.deleteCharAt(sb.length()-1);
				sb.trimToSize();
			}
						
			return sb.toString();
		} else {
			return fileModuleName;
		}
	}
	
	/**
	 * Appends to the caller's list; a null project or list adds nothing, and a CoreException from
	 * listing members propagates.
	 */
	public static void getAllModuleResources(List<IModuleResource> list, IProject project) throws CoreException {
		if (project == null)
			return;
		
		if (list == null)
			return;
		
		IResource[] resources = project.members();
		if (resources != null) {
			for (int i = 0; i < resources.length; i++) {
				traverseResource(list, resources[i]);
			}
		}
	}

	/**
	 * Called back from traverseResource for each subfolder, which gives a depth-first walk of the
	 * project.
	 */
	public static void getAllModuleResources(List<IModuleResource> list, IFolder folder) throws CoreException {
		if (folder == null)
			return;
		
		if (list == null)
			return;
		
		IResource[] resources = folder.members();
		if (resources != null) {
			for (int i = 0; i < resources.length; i++) {
				traverseResource(list, resources[i]);
			}
		}
	}
	
	public static void getAllPackageZipFilesInProject(List<IFile> list, IProject project) throws CoreException {
		if (project == null)
			return;
		
		if (list == null)
			return;
		
		IResource[] members = null;
		// A project that does not exist leaves members null and adds nothing.
		if (project.exists()) {
			members = project.members();
		}

		if (members == null)
			return;
		
		for (int i = 0; i < members.length; i++) {
			traverseResourceForIFile(list, members[i]);
		}
	}

	/**
	 * Reads the "serverName" attribute and falls back to the cleaned server name; any exception,
	 * including a missing attributes adapter, leaves null.
	 */
	public static String getWebSphereServerName(IServer server) {
		String modName = null;

		try {
			IServerAttributes attributes = server.getAdapter(IServerAttributes.class);
			modName = attributes.getAttribute("serverName", getCFSuitableModuleName(server.getName()));			
		} catch (Exception e) {
            if (Logger.INFO)
            	Logger.println("/debug/info", PackageServerUtils.class, "getLibertyRuntimeProject()", e.getLocalizedMessage());
		}

		return modName;
	}
	
	public static List<String> getContextRoots(IServer iServer) {
		List<String> contextRoots = new ArrayList<String>();
		try {
			ServerDelegate serverDelegate = iServer.getAdapter(ServerDelegate.class);
			IURLProvider urlProvider = iServer.getAdapter(IURLProvider.class);
			if (urlProvider != null && serverDelegate != null) {
				IModule[] modules = iServer.getModules();

				for (IModule mod:modules) {

					IModule[] childModules = serverDelegate.getChildModules(new IModule[] { mod });
					if (childModules != null) {
						// A module with no children contributes its own root path, a module with
						// children contributes each child's path, and a null child array
						// contributes nothing.
						if (childModules.length == 0) {
							URL url = urlProvider.getModuleRootURL(mod);
							if (url != null) {
								contextRoots.add(url.getPath());
							}
						} else {
							for (IModule child:childModules) {
								URL url = urlProvider.getModuleRootURL(child);
								if (url != null) {
									contextRoots.add(url.getPath());
								}
							}
						}
					}
				} 
			}
		} catch (Exception ce) {
			if (Logger.INFO)
				Logger.println("/debug/info", PackageServerUtils.class, "getContextRoots()", ce.getLocalizedMessage());
		}
		
		return contextRoots;
	}

	/**
	 * Uses reflection through the runtime delegate's class loader: it loads the named class, then
	 * calls its no-argument project getter on the delegate, returning the project only when the
	 * result is an IProject.
	 */
	public static IProject getLibertyRuntimeProject(IRuntime runtime) {
		try {
			Object delegateObj = runtime.getAdapter(RuntimeDelegate.class);
			if (delegateObj == null)
				return null;

			RuntimeDelegate delegate = (RuntimeDelegate) delegateObj;
			ClassLoader loader = delegate.getClass().getClassLoader();
			if (loader == null)
				return null;

			Class wsRuntime = loader.loadClass(PackageServerConstants.CLASS_WebSphereRuntime);
			if (wsRuntime == null)
				return null;

			Method getProject = wsRuntime.getMethod(PackageServerConstants.METHOD_getProject,(Class[]) null);
			// If the delegate is not an instance of the loaded class, invoke throws and the catch
			// returns null.
			Object project = getProject.invoke(delegate);
			if (project instanceof IProject) {
				return (IProject) project;
			}
		} catch (Exception e) {
			if (Logger.INFO)
				Logger.println("/debug/info", null, "PackageServerUtils.getLibertyRuntimeProject()",e.getLocalizedMessage());  
			return null;
		}
		return null;
	}
	
	/**
	 * Folder counterpart called from traverseResourceForIFile; it has no exists check of its own,
	 * because the caller checks existence before recursing.
	 */
	public static void getAllPackageZipFilesInProject(List<IFile> list, IFolder folder) throws CoreException {
		if (folder == null)
			return;
		
		if (list == null)
			return;
		
		IResource[] members = folder.members();
		for (int i = 0; i < members.length; i++) {
			traverseResourceForIFile(list, members[i]);
		}
	}
	
	/**
	 * Missing resources are skipped; each file is opened by its absolute location to decide
	 * whether it is a valid package zip.
	 */
	private static void traverseResource(List<IModuleResource> list, IResource resource) throws CoreException {
		if (resource == null || !resource.exists())
			return;
		
		String name = resource.getName();
		if (resource instanceof IFile) {
			if (isValidPackageServerZip(resource.getLocation().toString())) {
				list.add(new ModuleFile((IFile) resource, name, resource.getLocation()));
			}
		} else if (resource instanceof IFolder) {
			getAllModuleResources(list, (IFolder) resource);
		}
	}
	
	private static void traverseResourceForIFile(List<IFile> list, IResource resource) throws CoreException {
		if (resource == null || !resource.exists())
			return;
		
		// Like traverseResource, but it collects the workspace files themselves rather than
		// module-file wrappers.
		if (resource instanceof IFile) {
			if (isValidPackageServerZip(resource.getLocation().toString())) {
				list.add((IFile) resource);
			}
		} else if (resource instanceof IFolder) {
			getAllPackageZipFilesInProject(list, (IFolder) resource);
		}
	}
	
	/**
	 * Returns the first runtime whose type id has the Liberty runtime prefix and whose project,
	 * found by reflection, equals the given project, or null.
	 */
	public static IRuntime getLibertyRuntime(IProject project) {
		IRuntime[] runtimes = ServerCore.getRuntimes();
		for (IRuntime runtime : runtimes) 
		{
			IRuntimeType runtimeType = runtime.getRuntimeType();
			if (runtimeType != null && runtimeType.getId().startsWith(PackageServerConstants.ID_LIBERTY_RUNTIME_TYPE)) {
				IProject p = getLibertyRuntimeProject(runtime);
				if (project.equals(p)) {
					return runtime;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The runtime lookup only gates the search; the match itself is the first server among all
	 * servers whose name equals serverName.
	 */
	public static IServer getLibertyServer(IProject runtimeProject, String serverName) {
		IRuntime runtime = getLibertyRuntime(runtimeProject);
		if (runtime != null) { 
			IServer[] servers = ServerCore.getServers();
	
			for (IServer server : servers) {
				if (serverName.equals(server.getName())) {
					return server;
				}
			}
		}
		
		return null;
	}
	
	public static boolean isPackagedServer(IModule module) {
		// Compares the module type id with the Liberty server module type; a null module gives
		// false.
		return (module != null && PackageServerConstants.ID_LIBERTY_SERVER_MODULE_TYPE.equals(module.getModuleType().getId()));		
	}

	/**
	 * Returns the first server of a current or deprecated Liberty type whose name equals
	 * serverName exactly, or null.
	 */
	public static IServer getLibertyServer(String serverName) {
		IServer[] servers = ServerCore.getServers();

		for (IServer server:servers) {
			if (isServerLiberty(server) || isOldLibertyServer(server)) {
				if (server.getName().equals(serverName))
					return server;
			}
		}
		
		return null;
	}
}
