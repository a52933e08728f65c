/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core;

import java.util.ArrayList;
import java.util.List;

import org.cloudfoundry.client.lib.domain.Staging;

public class ApplicationDeploymentInfo {
	private String deploymentName;
	private List<String> uris = new ArrayList<String>();
	private List<EnvironmentVariable> envVariables = new ArrayList<EnvironmentVariable>();
	private List<CFServiceInstance> services = new ArrayList<CFServiceInstance>();
	private Staging staging;
	private int memory = 512;

	public ApplicationDeploymentInfo(String deploymentName) {
		this.deploymentName = deploymentName;
	}

	public String getDeploymentName() {
		return deploymentName;
	}

	public void setDeploymentName(String deploymentName) {
		this.deploymentName = deploymentName;
	}

	public List<String> getUris() {
		return uris;
	}

	public void setUris(List<String> uris) {
		this.uris = uris;
	}

	public List<EnvironmentVariable> getEnvVariables() {
		return envVariables;
	}

	public void setEnvVariables(List<EnvironmentVariable> envVariables) {
		this.envVariables = envVariables;
	}

	public List<CFServiceInstance> getServices() {
		return services;
	}

	public void setServices(List<CFServiceInstance> services) {
		this.services = services;
	}

	public Staging getStaging() {
		return staging;
	}

	public void setStaging(Staging staging) {
		this.staging = staging;
	}

	public int getMemory() {
		return memory;
	}

	/** Copies every value of the other info into this one. */
	public void setInfo(ApplicationDeploymentInfo other) {
		deploymentName = other.deploymentName;
		uris = new ArrayList<String>(other.uris);
		envVariables = new ArrayList<EnvironmentVariable>(other.envVariables);
		services = new ArrayList<CFServiceInstance>(other.services);
		staging = other.staging;
		memory = other.memory;
	}

	public String toString() {
		return "ApplicationDeploymentInfo[" + deploymentName + ", uris=" + uris + ", env=" + envVariables + "]";
	}
}
