package com.ibm.cftools.compatibility.utils;

/**
 * Class for storing a BlueCloud service instance: its service label, name and plan.
 */
public class BlueCloudService {

	// Service label, the type of the service.
	private final String label;

	// Service instance name.
	private final String name;

	// Service plan.
	private final String plan;

	public BlueCloudService(String label, String name, String plan) {
		this.label = label;
		this.name = name;
		this.plan = plan;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public String getPlan() {
		return plan;
	}
}
