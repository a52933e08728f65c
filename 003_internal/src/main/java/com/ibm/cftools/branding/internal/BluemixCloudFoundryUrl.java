/*
 * Holds one Bluemix endpoint entry. The three shorter constructors all pass through the
 * four-argument one, with null for whichever of wildcards and sign-up URL is not given.
 */
package com.ibm.cftools.branding.internal;

import java.util.List;

import org.eclipse.cft.server.core.AbstractCloudFoundryUrl;

public class BluemixCloudFoundryUrl extends AbstractCloudFoundryUrl {

	public BluemixCloudFoundryUrl(String name, String url) {
		this(name, url, null, null);
	}

	public BluemixCloudFoundryUrl(String name, String url, String signUpUrl) {
		this(name, url, null, signUpUrl);
	}
	public BluemixCloudFoundryUrl(String name, String url, List<Wildcard> wildcards) {
		this(name, url, wildcards, null);
	}
	
	public BluemixCloudFoundryUrl(String name, String url, List<Wildcard> wildcards, String signUpUrl){
		super(name, url, wildcards, signUpUrl);
	}
	
}
