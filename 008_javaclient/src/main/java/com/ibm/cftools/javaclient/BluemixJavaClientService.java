package com.ibm.cftools.javaclient;

import com.ibm.cftools.compatibility.utils.CompatibilityUtils;
import com.ibm.cftools.javaclient.internal.Activator;
import com.ibm.cftools.javaclient.internal.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.spaces.CloudFoundrySpace;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * This class launches the java client
 */
public class BluemixJavaClientService {

	public static final String CF_SERVER_BUNDLE_NAME = "org.eclipse.cft.server.core";

	// Main class of the java client.
	private static final String JAVA_CLIENT_CLASS_NAME = "com.ibm.cftools.javaclient.BluemixClient";

	private static final String BLUEMIX_CLIENT_JAR = "BluemixClient.jar";

	public static final String PROPERTY_SOURCE_PLUGIN_VERSION = "SourcePluginVersion";

	public static final String PLUGIN_PROPERTIES_FILENAME = "pluginVersion.properties";

	// Mutex for plugin jar accessor
	private final static Object lock = new Object();

	// Folder the lib jars of the CF server bundle were copied to
	private static File extractedCpPath;

	/**
	 * Maps the base name of every entry in the bundle jar, not only those under lib, to its size.
	 * Entries with the same base name overwrite each other, and a size is -1 when the entry does
	 * not record it.
	 */
	private static Map<String, Long> readJarDirectoryContents(File f)
			throws IOException {
		// We are running the spec where the bundle is a jar file itself - so we
		// unzip it
		Map<String, Long> nameToFileSize = new HashMap<String, Long>();

		JarInputStream zis = new JarInputStream(new FileInputStream(f));
		try {
			// get the zipped file list entry
			JarEntry ze;
			do {
				ze = zis.getNextJarEntry();
				if (ze != null) {
					String name = ze.getName();
					int lastSlash = name.lastIndexOf("/");
					if (lastSlash != -1) {
						// Only the jar filename is required, not the
						// directory/name
						name = name.substring(lastSlash + 1);
					}
					nameToFileSize.put(name, ze.getSize());
				}

			} while (ze != null);
		} finally {
			try {
				zis.close();
			} catch (Throwable th) {
			}
		}
		return nameToFileSize;
	}

	/**
	 * Unlike the jar case, only the files directly in the lib folder are listed.
	 */
	private static Map<String, Long> readFilesystemDirContents(File bundleLocation)
			throws IOException {
		// We are running from the class files folder (i.e. SDK mode) so we read
		// the directory instead
		Map<String, Long> nameToFileSize = new HashMap<String, Long>();

		File libDir = new File(bundleLocation, "lib");
		for (File f : libDir.listFiles()) {
			nameToFileSize.put(f.getName(), f.length());
		}
		return nameToFileSize;
	}

	/**
	 * Returns the file system location for the bundle. The bundle location
	 * could either be a class path folder (i.e. a debug environment) or a jar.
	 * If there is no file system location then null is returned.
	 * 
	 * @param b
	 * @return
	 * @throws IOException
	 */
	private static File getBundleFileSystemLocation(Bundle b)
			throws IOException {
		final String filePrefix = "file:/";
		File result = null;
		URL u = FileLocator.resolve(b.getEntry("/"));
		if (u == null) {
			return null;
		}
		String location = u.toExternalForm();

		if (Logger.INFO)
			Logger.println("/debug/info", BluemixJavaClientService.class, "getBundleFileSystemLocation", 
				    "Bundle url: " + u);
		
		// For example, "jar:file:/C:/eclipse/plugins/b.jar!/" becomes "C:/eclipse/plugins/b.jar",
		// and "file:/opt/eclipse/plugins/b/" becomes "/opt/eclipse/plugins/b/".
		// Any other URL form leaves the result null.
		if (location.startsWith(filePrefix) || location.startsWith("jar:" + filePrefix)) {
			// remove the file: prefix, keeping the path's leading slash except on Windows
			int filePrefixIndex = location.indexOf(filePrefix);
			location = removeStartingSlashForWindows(location.substring(filePrefixIndex + filePrefix.length() - 1));

			// Jar URLs end with !/ so we must remove this
			if (location.endsWith("!/")) {
				location = location.substring(0, location.length() - 2);
			}
			result = new File(location);
		}

		// A location that does not exist on disk is reported as null, which makes the caller
		// recreate the copy.
		return (result == null || !result.exists()) ? null : result;
	}

	/**
	 * Deletes the .jar files and the plugin properties file from the folder
	 * holding the copy of the CF Server Bundle jars.
	 * 
	 * @param folder
	 *            The folder to delete the contents from.
	 * @param throwExceptionOnFail
	 *            If true, an exception will be thrown if a file could not be
	 *            deleted. Otherwise the failure is ignored
	 * @throws IOException
	 */
	public static void internalDeletePluginCopyFolder(File folder,
			boolean throwExceptionOnFail) throws IOException {
		for (File f : folder.listFiles()) {
			boolean result = true;
			if (f.getName().toLowerCase().endsWith(".jar")) {
				result = f.delete();
			} else if (f.getName().equals(PLUGIN_PROPERTIES_FILENAME)) {
				result = f.delete();
			}

			if (!result && throwExceptionOnFail) {
				throw new IOException("Failed to delete file: " + f.getPath());
			}
		}
	}

    /**
     * Flag that will force a regeneration of the copied dependencies plugin in
     * the next call to {@link #internalGetClassPathLocation()}.
     */
    public static void setFlagToRegeneratePluginDestCopyDir() {
        IPath pluginStatePath = Activator.getDefault().getStateLocation();
        File pluginDestCopyFolder = pluginStatePath.toFile();

        File pluginPropertiesFile = new File(pluginDestCopyFolder, PLUGIN_PROPERTIES_FILENAME);
        // Without the properties file the next classpath request always recreates the copy.
        if (pluginPropertiesFile.exists()) {
            pluginPropertiesFile.delete();
        }
        // Clears the cache so the next call re-examines the folder instead of returning the old
        // result.
        internalResetExtractedCpPath();
    }
	
    public static void internalResetExtractedCpPath() {
    	synchronized (lock) {
    		extractedCpPath = null;
    	}
    	
    }
	/**
	 * Get the java client class path location.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public static ClasspathLocationResult internalGetClassPathLocation() throws IOException {
		// Cached the last known good location
		// Recreate if the BT tooling has detected a newer version
		Bundle javaClientPlugin = Platform
				.getBundle(CF_SERVER_BUNDLE_NAME);
		Version cfBundleVersion = javaClientPlugin.getVersion();
		return internalGetClassPathLocation(javaClientPlugin, cfBundleVersion);
	}
	
	/**
	 * Copies the lib jars of the source bundle into this plugin's state folder, reusing the
	 * existing copy when its recorded version and jar sizes still match. The result is cached
	 * until reset; regenerated is false only when the cached folder is returned.
	 */
	public static ClasspathLocationResult internalGetClassPathLocation(Bundle srcJavaClientPlugin, Version srcCfBundleVersion) throws IOException {
		synchronized (lock) {
			if (extractedCpPath != null) {
				return new ClasspathLocationResult(extractedCpPath, false);
			}

			// recreateFolderContents means that the files will be copied again
			boolean recreateFolderContents = false;

			IPath pluginStatePath = Activator.getDefault().getStateLocation();
			File pluginDestCopyFolder = pluginStatePath.toFile();
			File pluginPropertiesFile = new File(pluginDestCopyFolder, PLUGIN_PROPERTIES_FILENAME);
			if (!pluginDestCopyFolder.exists()) {
				boolean result = pluginDestCopyFolder.mkdirs();
				if (!result) {
					throw new IOException("Unable to create plugin directory: " + pluginPropertiesFile.getParentFile().getPath());
				}
			}

			if (!recreateFolderContents) {							
				if (!pluginPropertiesFile.exists()) {
					recreateFolderContents = true;
				}
			}

			// Check if the version of the source plugin that was copied to the
			// 'temp' directory still matches the one deployed in the workspace
			// i.e. the user may have replaced the version, so the older
			// version's jar in the destination copy must be replaced
			if (!recreateFolderContents) {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream(pluginPropertiesFile);
				p.load(fis);
				fis.close();
				String pluginVersion = p.getProperty(PROPERTY_SOURCE_PLUGIN_VERSION);
				// The stored version is the one written below by the last complete copy.
				if (pluginVersion == null || !pluginVersion.equals(srcCfBundleVersion.toString())) {
					recreateFolderContents = true;
				}
			}

			// If the jar length of the target copied file is different
			// than the same file in the source's lib directory then it should
			// be replaced
			if (!recreateFolderContents) {
				
				// Compare the sizes of the files between the ones in lib and those
				// copied to the 'temp' location of this CFT bundle
				File bundleLocation = getBundleFileSystemLocation(srcJavaClientPlugin);
				if (bundleLocation != null) {
					// Read the directory though this depends on whether the CF Server bundle
					// is deployed as a jar or directory
					Map<String, Long> libFilenameToSize = null;
					if (bundleLocation.getName().endsWith(".jar")) {
						libFilenameToSize = readJarDirectoryContents(bundleLocation);
					} else {
						libFilenameToSize = readFilesystemDirContents(bundleLocation);
					}
					for (Map.Entry<String, Long> e : libFilenameToSize.entrySet()) {
						if (e.getKey().toLowerCase().endsWith(".jar")) {
							File pluginCopyJar = new File(pluginDestCopyFolder,
									e.getKey());
							// Any missing copy, size mismatch or copy under 128 bytes forces a
							// full recopy. A size of -1 means the jar entry did not record its
							// size, so only the other two tests apply to it.
							if (!pluginCopyJar.exists() || 
									(e.getValue() > -1 && pluginCopyJar.length() != e.getValue()) ||
									(pluginCopyJar.length() < 128)) {
								recreateFolderContents = true;
								break;
							}
						}
					}
				} else {
					// If the CF bundle location could not be determined for
					// some reason, then recreate anyway
					recreateFolderContents = true;
				}
			}

			// Flush the copied jars and copy the lib jars of the source bundle again
			if (recreateFolderContents) {
				// The properties file is deleted along with the jars and only rewritten after
				// every jar is copied. A copy that fails partway therefore leaves no properties
				// file, and the next call recreates the folder. Passing false ignores files that
				// cannot be deleted.
				internalDeletePluginCopyFolder(pluginDestCopyFolder, false);

				// The buffer holds 262144 bytes.
				byte[] byteArr = new byte[1024 * 256];

				Enumeration<String> en = srcJavaClientPlugin.getEntryPaths("/lib"); //$NON-NLS-1$

				while (en.hasMoreElements()) {
					String srcJarPath = en.nextElement().toString();

					FileOutputStream fos = null;

					InputStream is = null;
					try {
					URL srcJarUrl = FileLocator.resolve(srcJavaClientPlugin.getEntry(srcJarPath));

					// Remove path from the jar name
					String srcJarFileName = srcJarPath.substring(srcJarPath.lastIndexOf("/")+1);
					// pluginStatePath is the same folder as pluginDestCopyFolder.
					File destOutputFile = pluginStatePath.append(srcJarFileName).toFile();
					if (!destOutputFile.getParentFile().exists()) {
						destOutputFile.getParentFile().mkdirs();
					}
					fos = new FileOutputStream(destOutputFile);

					is = srcJarUrl.openStream();
					int c;
				
					while (-1 != (c = is.read(byteArr))) {
						fos.write(byteArr, 0, c);
					}

					} finally {
						// is or fos is still null if resolving or opening failed, and the
						// resulting exception is swallowed here like any close failure.
						try {
							is.close();
						} catch (Exception e) {}
						try {
							fos.close();
						} catch (Exception e) {}
					}

				}
				// Write out the CF Server Bundle version
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(pluginPropertiesFile);
					Properties p = new Properties();
					p.setProperty(PROPERTY_SOURCE_PLUGIN_VERSION,
							srcCfBundleVersion.toString());
					p.store(fos, null);
				} finally {
					try {
						fos.close();
					} catch (Throwable th) {
					}
				}
			}
			// The cache is set only after the copy completes, so an exception leaves it null and
			// the next call checks again.
			extractedCpPath = pluginDestCopyFolder;
			return new ClasspathLocationResult(extractedCpPath, true);
		}
	}

	private static String NULL_ARG_WIN32 = "NULL_ARG_WIN32";
	
	private static String sanitize(String in) {
		// ProcessBuilder.start throws NullPointerException for a null argument, so a null email or
		// password is passed as this marker string instead.
		return (in != null) ? in : NULL_ARG_WIN32;
	}

	private static String sanitizeToken(String token) {
		if (token == null) {
			return sanitize(token);
		}

		//Quote characters present in token will cause issues, so replace with an alternative string
		token = token.replace("\"", "##'##");
		return token;
	}

	/**
	 * Starts the java client process for the given server and application and
	 * waits until its output reports that the proxy has started or ends.
	 * 
	 * @return the started process, or null if it could not be started
	 */
	public static Process runJavaClient(CloudFoundryServer cfbs, String appName, boolean doSetMode, String mode, boolean isDebug, int port) {

		String CPSeparator = System.getProperty("path.separator");
		String copiedClasspaths = "";

		try {
			ClasspathLocationResult classpathFolder = BluemixJavaClientService.internalGetClassPathLocation();

			// Every file in the state folder is added, including the properties file.
			for (File f : classpathFolder.getFile().listFiles()) {
				copiedClasspaths += f.getPath() + CPSeparator;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// Must reset the internal source extract location to prevent
			// corrupted files from causing further issues
			BluemixJavaClientService.setFlagToRegeneratePluginDestCopyDir();
			if (Logger.ERROR) Logger.println("/debug/error", BluemixJavaClientService.class, "runJavaClient()", 
				    "Error generating the java client classpath", e1);
			return null;
		}

		CloudFoundrySpace cfSpace = cfbs.getCloudFoundrySpace();
		String api = cfbs.getUrl();
		String email = cfbs.getUsername();
		String pw = cfbs.getPassword();
		String org = cfSpace.getOrgName();
		String space = cfSpace.getSpaceName();
		 
		List<String> command = new ArrayList<String>();
		String separator = System.getProperty("file.separator");
		String path = System.getProperty("java.home") + separator + "bin" + separator + "java";
		
		String classPath  = copiedClasspaths + getBluemixClientCpAndCloudOeDependenciesCp();

		String accessTokenVal = CompatibilityUtils.getTokenIfAvailable(cfbs);

		// Check that a class path is available
		if (classPath == null || classPath.trim().length() == 0) {
			if (Logger.ERROR) Logger.println("/debug/error", BluemixJavaClientService.class, "runJavaClient()", 
				    "Error parsing the java client classpath");
			return null;
		}	

		command.add(path);
		command.add("-cp");
		command.add(classPath);
		command.add(JAVA_CLIENT_CLASS_NAME);
		command.add(api);
		command.add(sanitize(email));
		command.add(sanitize(pw));
		command.add(sanitizeToken(accessTokenVal));
		command.add(org);
		command.add(space);
		command.add(appName);
		command.add(String.valueOf(doSetMode));
		command.add(mode);
		command.add(String.valueOf(isDebug));
		command.add(String.valueOf(port));
		
		
		// Print out full command for future debugging
		if (Logger.INFO) { 
			StringBuilder cmdFull = new StringBuilder();
			for (int i = 0; i < command.size(); i++) {
				String cmd = command.get(i);
				// Hide the password and the access token
				if (i == 6 || i == 7) {
					cmd = "****";
				}
				cmdFull.append("'" + cmd);
				cmdFull.append("' ");
			}
			
			Logger.println("/debug/info", BluemixJavaClientService.class, "runJavaClient()", 
				    "Java Client cmd line invocation:" + cmdFull.toString().trim());
		}

		InputStream is = null;
		BufferedReader br = null;
		ProcessBuilder processBuilder = new ProcessBuilder(command);		
		Process process = null;
		try {
			// Stderr is merged so a ClassNotFoundException is seen by the read loop below.
			processBuilder = processBuilder.redirectErrorStream(true);
			process = processBuilder.start();

			is = process.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			String line;

			// Blocks until the client prints "proxy has started" or its output ends. After the
			// break, the remaining output is not read here.
			while ((line = br.readLine()) != null) {
				if (Logger.INFO)
					Logger.println("/debug/info", BluemixJavaClientService.class, "runJavaClient()", 
						    "Java Client output:" + line);
				// ClassNotFound means that the path to target client is wrong
				if (line.contains("ClassNotFoundException")) {
					// The next classpath request will recopy the jars.
					BluemixJavaClientService.setFlagToRegeneratePluginDestCopyDir();
					if (Logger.ERROR) Logger.println("/debug/error", BluemixJavaClientService.class, "runJavaClient()", 
						    "ClassNotFoundException in process output.");
				}

				if (line.contains("proxy has started"))
					break;
			}
		} catch (IOException e) {
			if (Logger.ERROR) Logger.println("/debug/error", BluemixJavaClientService.class, "runJavaClient()", 
				    "Unable to run the java client", e);
			return null;
		}
		return process;
	}

	private static String getBluemixClientCpAndCloudOeDependenciesCp() {
		String separator = System.getProperty("file.separator");
		String CPSeparator = System.getProperty("path.separator");

		Bundle javaClientPlugin = Activator.getDefault().getBundle();
		if (javaClientPlugin == null) {
			return null;
		}

		String result = "";

		URL url = null;
		try {
			url = FileLocator.resolve(javaClientPlugin.getEntry(""));
		} catch (IOException e) {
			if (Logger.ERROR) Logger.println("/debug/error", BluemixJavaClientService.class, "getJavaClientCP()", 
				    "Error getting the java client classpath", e);
			return null;
		}

		// On Windows, a path such as "/C:/x/" becomes "C:/x/". The location must end with a
		// separator, since "lib" is appended directly.
		String location = removeStartingSlashForWindows(url.getPath());
		String clientClassPath = location + "lib" + separator + "client"
				+ separator + BLUEMIX_CLIENT_JAR + CPSeparator;
		result = result + clientClassPath;

		// Adding each of jars in lib to classpath
		Enumeration<String> en = javaClientPlugin.getEntryPaths("/lib");

		while (en.hasMoreElements()) {
			String srcJarPath = en.nextElement().toString();
			String srcJarFileName = srcJarPath.substring(srcJarPath.lastIndexOf("/")+1);
			result = result + location + "lib" + separator + srcJarFileName + CPSeparator;
		}

		return result;
	}

	/**
	 * Removes the starting slash for Windows platforms
	 */
	private static String removeStartingSlashForWindows(String input) {
		// An empty path gives null, which makes the classpath below start with "null".
		if (input.length() < 1) {
			return null;
		}
		// Check if it is Windows
		boolean isWindows = System.getProperty("os.name").toLowerCase()
				.contains("win");

		if (isWindows
				&& (input.startsWith("\\") || input.startsWith("/"))) {
			return input.substring(1);
		}
		return input;
	}

	/**
	 * Holds the copy folder and whether this call examined it rather than returning the cached
	 * value.
	 */
	public static class ClasspathLocationResult {
		private final File file;
		private final boolean regenerated;
		public ClasspathLocationResult(File f, boolean regenerated) {
			this.file = f;
			this.regenerated = regenerated;
		}
		public File getFile() {
			return file;
		}
		public boolean isRegenerated() {
			return regenerated;
		}
	}
}
