/*
 * Debug support for Cloud Foundry applications, plus the reflection layer that the other
 * compatibility classes call. The two switch methods rebuild the app's environment variables
 * without BLUEMIX_APP_MGMT_ENABLE, add it back with a mode value when enabling, push the list and
 * restart the app. enableTunnel retries an SSH connection for up to two minutes and then forwards
 * a local port to the remote debug port. invokeMethodStrict picks a method by name and by whether
 * the arguments fit its parameters, and invokeMethodDirect rethrows runtime exceptions as they are
 * and wraps checked ones.
 */
package com.ibm.cftools.compatibility;

import com.ibm.cftools.compatibility.utils.BlueEnvironmentVariable;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.cft.server.core.internal.ApplicationAction;
import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.cft.server.core.internal.debug.DebugProviderRegistry;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IModule;

public class CompatDebugUtil {
	public static void addCloudDebugAppLaunchId(IModule selectedModule, CloudFoundryApplicationModule cloudModule, ILaunchConfigurationWorkingCopy config, CloudFoundryServer cfbs) throws CoreException {

		try {
			// invokeStaticMethod takes the first public method named getProvider, without regard
			// to its parameter types.
			Object provider = invokeStaticMethod(DebugProviderRegistry.class, "getProvider", cloudModule, cfbs);

			if (provider != null) {
				// The literal 0 is boxed to Integer. A primitive int parameter at that position
				// passes the match, because primitive slots are not checked.
				String id = (String) invokeMethodStrict(provider, "getApplicationDebugLaunchId",
        			selectedModule, cfbs.getServer(), 0);
				config.setAttribute("cloudDebugAppLaunchId", id);
			}

		} catch (Exception e) {
			// Silently do nothing
		}
	}

	public static boolean switchDebugOnNodeJs630AndUp(String appName, boolean enable, CloudFoundryServer cfs, IProgressMonitor monitor) throws CoreException {
		// The module is taken as already existing. A null result makes the next dereference throw.
		CloudFoundryApplicationModule cfam = cfs.getExistingCloudModule(appName);
		List<BlueEnvironmentVariable> result = new ArrayList<BlueEnvironmentVariable>();

		List<BlueEnvironmentVariable> envVars = CompatibilityUtil.getEnvironmentVariables(cfam.getDeploymentInfo());
		// Every existing BLUEMIX_APP_MGMT_ENABLE entry is dropped, so at most one copy remains
		// after the optional add below.
		for (BlueEnvironmentVariable bev : envVars) {
			if (bev.getVariable().equals("BLUEMIX_APP_MGMT_ENABLE")) {
				continue;
			}

			result.add(bev);
		}

		if (enable) {
			result.add(new BlueEnvironmentVariable("BLUEMIX_APP_MGMT_ENABLE", "inspector"));
		}

		// The sub-monitor has 100 ticks and is used only for pushing the variables. The restart
		// reports to the caller's original monitor.
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		CompatibilityUtil.setEnvironmentVariables(cfam, result, cfs, sub);

		cfs.getBehaviour().operations().applicationDeployment(cfam, ApplicationAction.RESTART).run(monitor);
		return true;
	}

	public static boolean switchDevMode(String appName, boolean enable, CloudFoundryServer cfs, IProgressMonitor monitor) throws CoreException {
		CloudFoundryApplicationModule cfam = cfs.getExistingCloudModule(appName);
		List<BlueEnvironmentVariable> result = new ArrayList<BlueEnvironmentVariable>();

		List<BlueEnvironmentVariable> envVars = CompatibilityUtil.getEnvironmentVariables(cfam.getDeploymentInfo());
		for (BlueEnvironmentVariable bev : envVars) {
			if (bev.getVariable().equals("BLUEMIX_APP_MGMT_ENABLE")) {
				continue;
			}

			result.add(bev);
		}

		if (enable) {
			result.add(new BlueEnvironmentVariable("BLUEMIX_APP_MGMT_ENABLE", "noproxy+jmx+debug"));
		}

		SubMonitor sub = SubMonitor.convert(monitor, 100);
		CompatibilityUtil.setEnvironmentVariables(cfam, result, cfs, sub);

		// Make sure the cfam has been updated
		long expireTimeInNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(60, TimeUnit.SECONDS);
		boolean vdiStatusOk = false;
		while (!vdiStatusOk && System.nanoTime() < expireTimeInNanos) {
			IStatus vdiStatus = CompatCloudFoundryApplicationModule.validate(cfam);
			if (vdiStatus != null && vdiStatus.isOK()) {
				vdiStatusOk = true;
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early. The code then continues to the fallback
					// refresh and the restart.
					break;
				}
			}

			// Cancellation is checked on every pass, whether or not validation succeeded on that
			// pass.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		}

		// If validation never passed in time, the module is refreshed with all cloud information
		// before the restart.
		if (!vdiStatusOk) {
			cfs.getBehaviour().updateModuleWithAllCloudInfo(appName, monitor);
		}

		// Enabling only restarts the app. Disabling uses UPDATE_RESTART.
		if (enable) {
			cfs.getBehaviour().operations().applicationDeployment(cfam, ApplicationAction.RESTART).run(monitor);
		} else {
			cfs.getBehaviour().operations().applicationDeployment(cfam, ApplicationAction.UPDATE_RESTART).run(monitor);
		}
		return true;
	}
	
	/**
	 * Walks down the cause chain past RuntimeException and InvocationTargetException wrappers. For
	 * example, RuntimeException(InvocationTargetException(CoreException)) yields the
	 * CoreException. A wrapper with no cause is returned itself.
	 */
	private static Throwable extractException(Throwable curr) {
		if (curr == null) {
			return null;
		}
		
		do {
			
			if (curr instanceof RuntimeException) {
				RuntimeException re = (RuntimeException) curr;
				if (re.getCause() == null) {
					return re;
				}
				else {
					curr = re.getCause();
				}
			}
			else if (curr instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) curr;
				if (ite.getCause() == null) {
					return ite;
				}
				else {
					curr = ite.getCause();
				}
			}
			else {
				return curr;
			}
		} while (curr != null);
		
		return null;
	}

	public static Session enableTunnel(CloudFoundryApplicationModule appModule, CloudFoundryServer cloudServer, int appInstance, int remoteDebugPort, int localPort, IProgressMonitor monitor) throws CoreException {
		CloudFoundryServerBehaviour cfsb = cloudServer.getBehaviour();

		// Connection attempts continue for up to 120 seconds, with a one-second pause after each
		// failed attempt.
		long expireTimeInNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(120, TimeUnit.SECONDS);
		Throwable lastException = null;
		Session session = null;

		// Retry the SSH connection until it succeeds or the timeout expires
		while (System.nanoTime() < expireTimeInNanos && session == null) {
			try {
				// The SSH client support object is fetched again on every attempt, so a failure at
				// this step is retried as well.
				Object clientSupport = invokeMethodStrict(cfsb, "getSshClientSupport", monitor);
				session = (Session) invokeMethodStrict(clientSupport,
						"connect", appModule.getDeployedApplicationName(), 0, cloudServer.getServer(), monitor);
			} catch (Exception e) {
				// Only the last failure is kept. It becomes the reported cause if the deadline
				// passes.
				lastException = e;
			}

			if (session == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}

		if (session == null) {
			if (lastException != null)
				throw CloudErrorUtil.toCoreException(extractException(lastException));
			else
				throw CloudErrorUtil.toCoreException("SSH connection error");
		}

		try {
			// Listens on localPort on this machine and forwards to remoteDebugPort on "localhost",
			// which is resolved on the remote side of the SSH session.
			session.setPortForwardingL(localPort, "localhost", remoteDebugPort);
		} catch (JSchException e) {
			// The session is closed before the error is thrown. On success the caller owns the
			// returned open session and must disconnect it.
			session.disconnect();
			throw CloudErrorUtil.toCoreException("SSH connection error " + e.getMessage());
		}

		return session;
	}
	
	/**
	 * Matches by name only and passes a null target, so it can only work for a static method. Any
	 * exception, including one thrown by the target, comes back wrapped in a RuntimeException.
	 */
	protected static Object invokeStaticMethod(Class<?> clazz, String methodName, Object ...params) {
		Method match = null;
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(methodName)) {
				match = m;
				break;
			}
		}
		
		if (match == null) {
			throw new RuntimeException("Unable to locate static method " + clazz.getName() + "." + methodName);
		}
		
		// Method found, make the invocation
		try {
			return match.invoke(null, params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * In general use invokeMethodStrict() over this method if possible.
	 * 
	 * This method invokes the first public method that matches the methodName
	 * given, regardless of its parameter types.  This may lead to problems when
	 * the method is overloaded.
	 */
	@Deprecated
	protected static Object invokeMethod(Object obj, String methodName, Object ...params) {
		// Find the matching method
		Method match = null;
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(methodName)) {
				match = m;
				break;
			}
		}
		
		if (match == null) {
			throw new RuntimeException("Unable to locate " + obj.getClass().getName() + "." + methodName);
		}
		
		// Method found, make the invocation
		try {
			return match.invoke(obj, params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Replacement for invokeMethod.  Use this instead wherever possible!
	 * 
	 * Invokes the first public method of the object's class whose name matches
	 * and whose parameter types accept the given parameters.
	 */
	protected static Object invokeMethodStrict(Object obj, String methodName, Object ...params) {
		// getMethods covers public methods, including inherited ones. The first method whose name
		// matches and whose parameters accept the arguments wins, and the JDK does not fix the
		// order of that array.
		if (obj == null) {
			throw new IllegalArgumentException("Instance object cannot be null.");
		}
		
		// Find the matching method
		Method match = null;
		
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(methodName)) {
				if (isParamListInstanceOfClassList(params, m.getParameterTypes())) {
					match = m;
					break;
				}
			}
		}
		
		if (match == null) {
			throw new RuntimeException("Unable to locate " + obj.getClass().getName() + "." + methodName);
		}
		
		// Method found, make the invocation
		return invokeMethodDirect(obj, match, params);
	}
	
	/**
	 * A method that attempts to simply invoke a method directly.
	 */
	protected static Object invokeMethodDirect(Object obj, Method method, Object ...params) {
		if (obj == null) {
			throw new IllegalArgumentException("Instance object cannot be null.");
		}
		
		if (method == null) {
			throw new IllegalArgumentException("Method must not be null.");
		}
		
		// Method found, make the invocation
		try {
			// An exception thrown by the target arrives as an InvocationTargetException, which is
			// checked, so callers see it wrapped as
			// RuntimeException(InvocationTargetException(cause)).
			return method.invoke(obj, params);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			else {
				throw new RuntimeException(e);
			}
		}		
	}
	
	// Returns the first public method with the given name and number of parameters, or null
	protected static Method getMethodWithName(Object obj, String methodName, int numParameters) {
		Method match = null;
		// Only the name and the parameter count are compared. An overload that differs just in
		// parameter types may be returned.
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(methodName)) {
				Class[] paramTypes = m.getParameterTypes();
				if (paramTypes.length == numParameters) {
					match = m;
					break;
				}
			}
		}
		
		return match;
	}
	
	// Edge cases with primitive types not handled
	private static boolean isParamListInstanceOfClassList(Object[] one, Class[] two) {
		// With a different argument count the method never matches, so varargs methods are only
		// found when the array is passed as a single argument.
		if (one.length != two.length) {
			return false;
		}
		
		for (int x = 0; x < one.length; ++x) {
			Object oneC = one[x];
			Class twoC = two[x];
			
			// Primitive "fast check"; not complete
			if (twoC.isPrimitive()) {
				continue;
			}
			
			// isInstance(null) is false, so a null argument never matches a reference parameter
			// and the lookup reports the method as missing.
			if (!twoC.isInstance(oneC)) {
				return false;
			}
		}
		
		
		return true;
	}
}
