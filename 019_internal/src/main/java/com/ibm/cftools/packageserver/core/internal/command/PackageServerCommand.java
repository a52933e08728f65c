/*
 * Builds the argument list for the Liberty server script's package action (server name, archive
 * path and an optional include value) and runs it through CommandScript, which reports failures
 * with the package-specific message.
 */
package com.ibm.cftools.packageserver.core.internal.command;

import com.ibm.cftools.packageserver.core.internal.Messages;
import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.wst.server.core.IRuntime;

/**
 * A command to run a WebSphere Liberty Server package command.
 */
public class PackageServerCommand extends CommandScript {

	public PackageServerCommand(IRuntime runtime, String serverName, File zipFile, String include) {
		super(PackageServerConstants.COMMAND_LINE_SERVER_SCRIPT, runtime);
		args = new ArrayList<String>();
		args.add("package");
		args.add(serverName);
		args.add("--archive="+zipFile.getPath());
		// When include is null, the --include option is left off the command line entirely.
		if (include != null) {
			args.add("--include="+include);
		}
		setArgs(args);
	}
	
	@Override
	protected String getCommandFailedMessage() {
		return Messages.MSG_PACKAGE_SERVER_COMMAND_FAILED;
	}
	

}
