/*
 * Holds one environment variable as a mutable name and value pair; the setters replace either part
 * after construction, and the getters return whatever was last set.
 */
package com.ibm.cftools.compatibility.utils;

/**
 * Class BlueEnvironmentVariable.
 * 
 * Stores environment variable name and its value.
 * 
 * 
 */
public class BlueEnvironmentVariable {

	private String value;
	private String variable;
	
	/**
	 * Takes the name first and the value second, the reverse of the field declaration order.
	 */
	public BlueEnvironmentVariable(String variable, String value) {
		this.variable = variable;
		this.value = value;
	}
	
	public void setVariable(String newVariable) {
		variable = newVariable;
	}
	
	public void setValue(String newValue) {
		value = newValue;
	}
	
	public String getVariable() {
		return variable;
	}
	
	public String getValue() {
		return value;
	}
}
