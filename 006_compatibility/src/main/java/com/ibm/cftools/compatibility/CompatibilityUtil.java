/*
 * Translates the compatibility layer's Blue* value types (environment variables, service instances
 * and service offerings) to and from the Eclipse CFT types, and wraps the CFT calls that read or
 * change them. Overloads that take a plain IServer first adapt it to a CloudFoundryServer and then
 * hand off to the CloudFoundryServer version. Setters either only change a deployment info object
 * or working copy, which the caller saves, or also save and push the change to the running
 * application. Org and space lookup calls CFUiUtil through reflection, so it works whether or not
 * the CFT driver supports SSO.
 */
package com.ibm.cftools.compatibility;

import com.ibm.cftools.compatibility.utils.BlueCloudService;
import com.ibm.cftools.compatibility.utils.BlueCloudServiceOffering;
import com.ibm.cftools.compatibility.utils.BlueEnvironmentVariable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.CFServiceInstance;
import org.eclipse.cft.server.core.CFServiceOffering;
import org.eclipse.cft.server.core.EnvironmentVariable;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.DeploymentInfoWorkingCopy;
import org.eclipse.cft.server.core.internal.client.ICloudFoundryOperation;
import org.eclipse.cft.server.core.internal.spaces.CloudOrgsAndSpaces;
import org.eclipse.cft.server.ui.internal.CFUiUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.wst.server.core.IServer;

// Converts between the compatibility entities (Blue*) and the Eclipse CFT entities.
public class CompatibilityUtil {

	// convert compatibility environment variables to CFT environment variables
	private static List<EnvironmentVariable> convertBlue(List<BlueEnvironmentVariable> inter){
		// Copies each name and value into a new CFT object, keeping the input order; an empty list
		// gives an empty list, and a null list throws NullPointerException at the loop.
		List<EnvironmentVariable> result=new ArrayList<EnvironmentVariable>();
		for (BlueEnvironmentVariable bev: inter){
			EnvironmentVariable ev=new EnvironmentVariable();
			ev.setVariable(bev.getVariable());
			ev.setValue(bev.getValue());
			result.add(ev);
		}
		return result;
	}
	
	// convert CFT environment variables to compatibility environment variables
	private static List<BlueEnvironmentVariable> convert(List<EnvironmentVariable> inter){
		List<BlueEnvironmentVariable>  result=new ArrayList<BlueEnvironmentVariable>();
		for (EnvironmentVariable ev: inter){
			// Same one-to-one, order-preserving copy as convertBlue, in the other direction.
			result.add(new BlueEnvironmentVariable(ev.getVariable(),ev.getValue()));
		}
		return result;
	}
	
	private static CloudFoundryServer convert (IServer server){
		// getAdapter returns null when the server is not a Cloud Foundry server, so IServer-based
		// callers fail here with IllegalArgumentException instead of later with a
		// NullPointerException.
		CloudFoundryServer  cfServer=server.getAdapter(CloudFoundryServer.class);
		if (cfServer==null ){
			throw new IllegalArgumentException("Invalid parameter");
		}
		return cfServer;
	}
	

	// Uses reflection so that drivers with and without SSO support both work.
	public  static CloudOrgsAndSpaces getCloudOrgsAndSpaces(CloudFoundryServer cloudFoundryServer) throws CoreException{
		String token=null;
		String passcode=null;
		boolean isSso=false;
		// if the driver lacks SSO support, these throw and the older getCloudSpaces signature is used instead.
		 try{
		  isSso=(boolean)CompatDebugUtil.invokeMethodStrict(cloudFoundryServer, "isSso");
		  token=(String)CompatDebugUtil.invokeMethodStrict(cloudFoundryServer, "getToken");
		  passcode=(String)CompatDebugUtil.invokeMethodStrict(cloudFoundryServer, "getPasscode");
		  // The SSO form of getCloudSpaces takes the server itself as its first argument and the
		  // SSO flag, passcode and token as its last three.
		  return (CloudOrgsAndSpaces) CompatDebugUtil.invokeStaticMethod(CFUiUtil.class, "getCloudSpaces", cloudFoundryServer, cloudFoundryServer.getUsername(),  cloudFoundryServer.getPassword(), cloudFoundryServer.getUrl(),false, cloudFoundryServer.isSelfSigned(), null, isSso, passcode, token);		 
		 }
		 catch (Exception t){
			 System.err.println("* SSO not supported by this Eclipse CFT driver.");
	    	 return (CloudOrgsAndSpaces) CompatDebugUtil.invokeStaticMethod(CFUiUtil.class, "getCloudSpaces", cloudFoundryServer.getUsername(),  cloudFoundryServer.getPassword(), cloudFoundryServer.getUrl(),false, cloudFoundryServer.isSelfSigned(), null);		 
		 }
				 
	}
	
	public static List<BlueEnvironmentVariable> getEnvironmentVariables(CloudFoundryApplicationModule cfam) {
		// Reads the module's current deployment info, so later changes to the returned list are
		// not written back.
		return convert(cfam.getDeploymentInfo().getEnvVariables()); 
	}
	
	// saves the variables to the deployment info and pushes them to the deployed application
	public static void setEnvironmentVariables(CloudFoundryApplicationModule cloudModule,List<BlueEnvironmentVariable> vars,CloudFoundryServer cfbs, SubMonitor sub) throws CoreException {
		List<EnvironmentVariable> envList = convertBlue(vars);
		// Each of the two steps takes 25 ticks from the caller's SubMonitor.
		DeploymentInfoWorkingCopy copy = cloudModule.resolveDeploymentInfoWorkingCopy(sub.newChild(25));
		copy.setEnvVariables(envList);
		// The working copy is saved before the update runs, so the local deployment info already
		// holds the same variables that are pushed to the application.
		copy.save();
		// The operation targets the application by its deployed name, which may differ from the
		// local module's name.
		ICloudFoundryOperation oper = cfbs.getBehaviour().operations().environmentVariablesUpdate(cloudModule.getLocalModule(),cloudModule.getDeployedApplicationName(), envList);
		oper.run(sub.newChild(25));
	}
	
	public static List<BlueEnvironmentVariable> getEnvironmentVariables(ApplicationDeploymentInfo adi) {
		return convert(adi.getEnvVariables());
	}
	

	public static void setEnvironmentVariables(ApplicationDeploymentInfo adi,List<BlueEnvironmentVariable> vars) {
		List<EnvironmentVariable> envList=convertBlue(vars);
		// Only changes the given info object; nothing is saved or sent to the server.
		adi.setEnvVariables(envList);
	}
	
	public static List<BlueCloudService> getServices(CloudFoundryServer server, IProgressMonitor pm) throws CoreException {
		List<BlueCloudService> result=new ArrayList<BlueCloudService>();
		// The service fetch reports progress on 50 ticks of the caller's monitor.
		List<CFServiceInstance> localServices = server.getBehaviour().getServices(new SubProgressMonitor(pm,50));
		for (CFServiceInstance ci: localServices){
			// Constructor order is service label, instance name, plan; convert(BlueCloudService)
			// reads the same three values back, so a service survives a round trip.
			BlueCloudService bcs=new BlueCloudService(ci.getService(),ci.getName(),ci.getPlan());
			result.add(bcs);
		}
		return result;
	}

	public static List<BlueCloudService> getServices(IServer iserver, IProgressMonitor pm) throws CoreException {
		CloudFoundryServer  server = convert(iserver);
		return getServices(server,pm);
	}
	
	public static List<BlueCloudServiceOffering> getServiceOfferings(CloudFoundryServer server, IProgressMonitor monitor) throws CoreException {
		List<BlueCloudServiceOffering> result=new ArrayList<BlueCloudServiceOffering>();
		List<CFServiceOffering> offerings = server.getBehaviour().getServiceOfferings(monitor);
		for (CFServiceOffering cso: offerings){
			// Offerings are copied as name, extra data and unique id, in the order CFT returns
			// them.
			BlueCloudServiceOffering bcso=new BlueCloudServiceOffering(cso.getName(),cso.getExtra(),cso.getUniqueId());
			result.add(bcso);
		}
		return result;
	}

	public static List<BlueCloudServiceOffering> getServiceOfferings(IServer iserver, IProgressMonitor monitor) throws CoreException {
		CloudFoundryServer cloudServer=convert(iserver);
		return getServiceOfferings(cloudServer,monitor);
	}
	
	public static void createService(IServer server,BlueCloudService serviceToCreate)  throws CoreException  {
	    List<BlueCloudService> input=new ArrayList<BlueCloudService>();
	    // Wraps the single service in a one-element list so creation always goes through
	    // createServices.
	    input.add( serviceToCreate);
	    createServices(server, input);
	}
	
	
	public static void createServices(IServer server,List<BlueCloudService> servicesToCreate)  throws CoreException  {
		// The array has one slot per input service, and slot x holds the conversion of list
		// element x.
		CFServiceInstance[] toCreate = new CFServiceInstance[servicesToCreate.size()];
		for (int x=0;x<toCreate.length;x++){
			toCreate[x]=convert(servicesToCreate.get(x));
		}
		// The server is adapted only after every service has been converted, so a non-Cloud
		// Foundry server is reported after the conversion loop has run.
		CloudFoundryServer cloudServer=convert(server);
		// Runs with a NullProgressMonitor, so the caller sees no progress and cannot cancel.
		cloudServer.getBehaviour().operations().createServices(toCreate).run(new NullProgressMonitor());

	}
	
	
	
	public  static CFServiceInstance convert (BlueCloudService bcs){
		// The Blue name becomes the instance name, and the Blue label becomes the CFT service
		// type.
		CFServiceInstance result=new CFServiceInstance(bcs.getName());
		result.setService(bcs.getLabel());
		result.setPlan(bcs.getPlan());
		return result;
	}
	

	// Sets the environment variables on the given working copy; the copy is not saved here.
	public static void setEnvVarsOnDeploymentInfoWorkingCopy(List<BlueEnvironmentVariable> envList, DeploymentInfoWorkingCopy copy) {
		// Replaces the working copy's whole variable list with the converted one.
		copy.setEnvVariables(convertBlue(envList));
	}

	// Sets the services on the given working copy; the copy is not saved here.
	public static void setServicesOnDeploymentInfoWorkingCopy(List<BlueCloudService> services,DeploymentInfoWorkingCopy copy) {
		List<CFServiceInstance> converted = new ArrayList<CFServiceInstance>();
		for (BlueCloudService service : services) {
			converted.add(convert(service));
		}
		// Replaces the working copy's whole service list, so services left out of the input are
		// dropped from it.
		copy.setServices(converted);
	}
	
	
	
	
}
