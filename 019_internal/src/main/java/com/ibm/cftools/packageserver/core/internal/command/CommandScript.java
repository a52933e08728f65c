package com.ibm.cftools.packageserver.core.internal.command;

import com.ibm.cftools.packageserver.core.internal.Activator;
import com.ibm.cftools.packageserver.core.internal.Messages;
import com.ibm.cftools.packageserver.core.internal.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.IJavaRuntime;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.IRuntime;

/**
 * A helper class to run a command from a command script.
 */
public class CommandScript {

	/**
	 * The script file name under the runtime's bin folder, without the .bat suffix.
	 */
	protected String commandName;
	protected List<String> args;
	/**
	 * Taken from runtime.getLocation(). Both constructors dereference runtime, so it must not be
	 * null.
	 */
	protected IPath serverInstallPath;
	protected static String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$

	protected IRuntime runtime;
	
	/**
	 * Creates a new command to run.
	 * 
	 * @param commandName	the name of the command
	 * @param runtime
	 *            the runtime whose location is the server install path
	 */
	public CommandScript(String commandName, IRuntime runtime) {
		this.commandName = commandName;
		this.serverInstallPath = runtime.getLocation();
		this.runtime = runtime;
	}

	/**
	 * Creates a new command to run.
	 * 
	 * @param commandName	the name of the command
	 * @param runtime
	 *            the runtime whose location is the server install path
	 * @param args
	 *            the arguments for the command
	 */
	public CommandScript(String commandName, IRuntime runtime, List<String> args) {
		this.commandName = commandName;
		this.serverInstallPath = runtime.getLocation();
		this.args = args;
		this.runtime = runtime;
	}

	/**
	 * Sets the arguments.
	 * 
	 * @param args
	 *            the arguments to the command starting from the second thru the
	 *            last entry.
	 */
	public void setArgs(List<String> args) {
		this.args = args;
	}
	
	/**
	 * Run the command
	 * @return the status of running the command.
	 */
	public IStatus run() {
		// With no arguments nothing is started, and the caller gets CANCEL_STATUS rather than an
		// error.
		if (args == null) {
			if (Logger.INFO) {
				Logger.println("/debug/info", this, "run()", //$NON-NLS-1$ //$NON-NLS-2$
						"No arguments were passed to the command script " + commandName);
			}
			return Status.CANCEL_STATUS;
		}

		// JAVA_HOME is set only when the runtime adapts to IJavaRuntime with a VM install that has
		// a location. Otherwise the child inherits this process's environment.
		IPath javaHomePath = null;
		if (runtime != null) {
			IJavaRuntime pluggableSdkRuntime = (IJavaRuntime) runtime.loadAdapter(IJavaRuntime.class, null);
			if (pluggableSdkRuntime != null && pluggableSdkRuntime.getVMInstall() != null) {
				File installLocation = pluggableSdkRuntime.getVMInstall().getInstallLocation();
				if (installLocation != null) {
					javaHomePath = new Path(installLocation.getAbsolutePath());
				}
			}
		}
		
		// Any OS name containing "win" gets the .bat script, so "Windows 10" runs bin/server.bat
		// and other systems run bin/server.
		String osName = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		IPath executablePath = serverInstallPath.append("bin").append(osName.indexOf("win") >= 0 ? (commandName+".bat") : commandName);
		// The executable becomes element 0 of the caller's own list, so args must be mutable.
		args.add(0, executablePath.toOSString());
		if (Logger.INFO) {
			for (String arg : args) {
				Logger.println("/debug/info", this, "run()", //$NON-NLS-1$ //$NON-NLS-2$
						"arg: " + arg);
			}
		}
		
		ProcessBuilder pb = new ProcessBuilder(args);
		// stderr is merged into stdout, so the one stream read on failure holds both.
		pb.redirectErrorStream(true);
		
		// Set JAVA_HOME if it's found.
		if (javaHomePath != null) {
			Map<String, String> environment = pb.environment();
			environment.put("JAVA_HOME", javaHomePath.toOSString());
		}

		Process process = null;
		try {
			process = pb.start();
			// The output is read while the script runs, so a full pipe cannot block it, then this
			// blocks until the script exits. The output is used only when the exit code is nonzero.
			byte[] output;
			try (InputStream out = process.getInputStream()) {
				output = out.readAllBytes();
			}
			int rc = process.waitFor();

			if (rc != 0) {
				// Create diag message
				String diagMessage = NLS.bind(Messages.MSG_DIAGNOSTIC_COMMAND_FAILED_WITH_RC, commandName, rc);
				// The failure text is the script output, then the localized command-used line,
				// then the full command line including the executable.
				StringBuffer sb = new StringBuffer();
				
				InputStream is = new ByteArrayInputStream(output);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] byteArray = new byte[1024];
				int i = 0;
				while ((i=bis.read(byteArray)) != -1) {
					sb.append(new String(byteArray, 0, i));
				}
				bis.close();
				
				sb.append("\n");
				sb.append(Messages.MSG_COMMAND_USED);
				sb.append("\n");
				for (String arg : args) {
					sb.append(" " + arg);
				}
				
				// Create a multistatus containing the diag message.
				IStatus diagStatus = new Status(IStatus.ERROR, Activator.PLUGIN_ID, diagMessage);
				IStatus outputStatus = new Status(IStatus.ERROR, Activator.PLUGIN_ID, sb.toString());
				// The MultiStatus holds the return-code message and the output. Its top message
				// comes from getCommandFailedMessage(), so a subclass can name its own command.
				IStatus multiStatus = new MultiStatus(Activator.PLUGIN_ID, 8, new IStatus[] {diagStatus, outputStatus}, getCommandFailedMessage(), null);
				return multiStatus;
			} else {
				if (Logger.INFO) {
					Logger.println("/debug/info", this, "run()", //$NON-NLS-1$ //$NON-NLS-2$
							"The " + commandName + " command was successful");
				}				
			}

		} catch (InterruptedException e) {
			// Interruption and failures to start or read the process each come back as a single
			// ERROR status carrying the exception's message. An interrupted script is ended.
			process.destroy();
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getLocalizedMessage());
		} catch (IOException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getLocalizedMessage());
		}

		return Status.OK_STATUS;
	}
	
	/**
	 * Get a message if the run command failed.  The subclasses can override this but default is to use the generic command execution failed message.
	 * 
	 * @return	The string of the message.
	 */
	protected String getCommandFailedMessage() {
		return Messages.MSG_GENERAL_COMMAND_FAILED;
	}
}
