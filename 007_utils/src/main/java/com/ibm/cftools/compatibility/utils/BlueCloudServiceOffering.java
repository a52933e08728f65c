package com.ibm.cftools.compatibility.utils;

/**
 * Class for storing BlueCloud service offering names.
 * Stores labels, extras and uniqueIds as strings.
 * 
 */

public class BlueCloudServiceOffering {

	// Service offering label.
	private final String label;
	private final String extra;

	// Service offering id.
	private final String uniqueId;
	
	// Initialization
	public BlueCloudServiceOffering(String Label, String Extra, String UniqueId) {
		// Values are stored as given, null included, and stay fixed afterwards because every field
		// is final.
		label = Label;
		extra = Extra;
		uniqueId = UniqueId;
	}

	// retrievers
	public String getExtra() {
		return extra;
	}

	public String getLabel() {
		return label;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}
	
}
