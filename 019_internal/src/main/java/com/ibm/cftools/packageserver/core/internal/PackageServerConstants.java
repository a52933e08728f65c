package com.ibm.cftools.packageserver.core.internal;

/**
 * The literals here are IDs, paths and class names rather than user text, so externalization
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings("nls")
public class PackageServerConstants {

	/**
	 * The ID for the resource adapter that creates Package Server archive.
	 */
    public static String ID_PACKAGE_SERVER_ARCHIVE = "com.ibm.ws.cftools.package.server.archive";
    
    /**
     * The value of the runtime type of a WebSphere Liberty runtime.
     */
    public static String ID_LIBERTY_RUNTIME_TYPE = "com.ibm.ws.st.runtime";
    
    /**
     * The value of the type of a WebSphere Liberty server.
     */
    public static String ID_LIBERTY_SERVER_MODULE_TYPE = "com.ibm.ws.st.server.wlp"; //$NON-NLS-1$
    
    /**
     * Module type given to servers that PackageServerUtils.isOldLibertyServer reports as old. It
     * has the same value as ID_LIBERTY_SERVER_DEPRECATED_SERVER_ID.
     */
    public static String ID_LIBERTY_DEPRECATED_SERVER_MODULE_TYPE = "com.ibm.ws.st.server.v85.was";

    /**
     * The value of the family id of a WebSphere Liberty server.
     */
    public static String ID_LIBERTY_SERVER_FAMILY = "com.ibm.ws.st.server"; //$NON-NLS-1$

    /**
     * The value of the server id of a WebSphere Liberty server.
     */
    public static String ID_LIBERTY_SERVER_DEPRECATED_SERVER_ID = "com.ibm.ws.st.server.v85.was"; //$NON-NLS-1$

    /**
     * The value of the server module factory delegate for the WebSphere Liberty server.
     */
    public static String ID_LIBERTY_SERVER_MODULE_FACTORY_DELEGATE = "com.ibm.cftools.packageserver.core.liberty.LibertyServerModuleFactoryDelegate"; //$NON-NLS-1$

    /**
     * The server ID of the Cloud Foundry server from the CF tooling.
     */
    public static String ID_CLOUD_FOUNDRY_SERVER = "org.cloudfoundry.appcloudserver"; //$NON-NLS-1$
    /**
     * The server ID for the IBM Bluemix Cloud Foundry server.
     */
    public static String ID_IBM_CLOUD_FOUNDRY_SERVER = "com.ibm.cftools.server";
    
    /**
     * The ID of the server module factory delegate.
     */
    public static String ID_PACKAGE_SERVER_MODULE_FACTORY_DELEGATE = "com.ibm.ws.cftools.packageserver.PackageServerModuleFactoryDelegate"; //$NON-NLS-1$
    
    /**
     * The location of the servers folder in a Liberty archive.
     */
    public static String PACKAGE_SERVER_ENTRY_SERVERS_FOLDER = "wlp/usr/servers"; //$NON-NLS-1$
    
    /**
     * The mandatory server.xml file in every Liberty server
     */
    public static String PACKAGE_SERVER_ENTRY_SERVER_XML = "server.xml";
    
    /**
     * Like the servers folder, these entry paths use forward slashes and are relative to the
     * archive root.
     */
    public static String PACKAGE_SERVER_ENTRY_USR_FOLDER = "wlp/usr"; //$NON-NLS-1$
    
    public static String PACKAGE_SERVER_ENTRY_BIN_FOLDER = "wlp/bin"; //$NON-NLS-1$
    
    public static String PROPERTY_FILE_LOCATION = "PROPERTY_FILE_LOCATION"; //$NON-NLS-1$
    
    /**
     * The module property that signifies the need to ignore facets completely in a module.
     */
    public static String PROPERTY_MODULE_NO_FACET = "org.eclipse.cft.server.core.property.PROPERTY_MODULE_NO_FACET";
    
    /**
     * The name of the command line script used to run a Liberty server.
     */
    public static String COMMAND_LINE_SERVER_SCRIPT = "server";
    
    /*************************************
     ** Constants for use in switchboarding with Bluemix server client code.
     *************************************/
    public static String CLASS_WebSphereServerBehaviour = "com.ibm.ws.st.core.internal.WebSphereServerBehaviour"; //$NON-NLS-1$
    /**
     * Each METHOD_ name belongs with the CLASS_ name just above it. They are plain strings, so
     * renaming those classes or methods is not caught at compile time.
     */
    public static String METHOD_getWebSphereServer = "getWebSphereServer"; //$NON-NLS-1$
    public static String CLASS_WebSphereServer = "com.ibm.ws.st.core.internal.WebSphereServer"; //$NON-NLS-1$
    public static String METHOD_getServerName = "getServerName"; //$NON-NLS-1$
    public static String CLASS_WebSphereRuntime = "com.ibm.ws.st.core.internal.WebSphereRuntime"; //$NON-NLS-1$
    public static String METHOD_getProject = "getProject"; //$NON-NLS-1$

}
