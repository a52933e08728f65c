/*
 * Supplies icons for Cloud Foundry service offerings in the service wizard. A raster image URL is
 * read from the offering's extra JSON metadata. When none is usable, a bundled coloured default
 * icon is picked from the hash of the offering's name, so the same name always maps to the same
 * colour.
 */
package com.ibm.cftools.branding.ui.internal;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.cft.server.core.CFServiceOffering;
import org.eclipse.cft.server.ui.ICloudFoundryServiceWizardIconProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.wst.server.core.IServer;

public class BluemixServiceIconProvider implements ICloudFoundryServiceWizardIconProvider {

	/**
	 * Resolved once, when the class loads, from the plug-in bundle; the default icon file names
	 * below are resolved relative to this folder.
	 */
	private static final URL baseURL = CloudFoundryBrandingUIPlugin.getDefault().getBundle().getEntry("/icons/serviceIcons/");

	private static final String[] SERVICE_ICONS = new String[] { "default_darkblue.png", "default_green.png",
			"default_grey.png", "default_orange.png", "default_purple.png", "default_red.png" };

	/**
	 * Tries featuredImageUrl, imageUrl, mediumImageUrl, then smallImageUrl, and moves on whenever
	 * the current value is missing or ends in .svg (case-insensitive). For example, a featured
	 * value of x.SVG with imageUrl y.png yields y.png. The last key is taken as it is, so an SVG
	 * can still come back and is filtered out by the caller.
	 */
	private static String getImageUrl(CFServiceOffering offering) throws IOException {
		String extraJson = offering.getExtra();
		String imageUrl = null;
		if (extraJson != null) {
			JSONObject js = JSONObject.parse(extraJson);
			if (js != null) {
				imageUrl = (String) js.get("featuredImageUrl");
				if (imageUrl == null || imageUrl.toLowerCase().endsWith(".svg")) {
					imageUrl = (String) js.get("imageUrl");
				}
				if (imageUrl == null || imageUrl.toLowerCase().endsWith(".svg")) {
					imageUrl = (String) js.get("mediumImageUrl");
				}
				if (imageUrl == null || imageUrl.toLowerCase().endsWith(".svg")) {
					imageUrl = (String) js.get("smallImageUrl");
				}
			}
		}
		return imageUrl;
	}

	public ImageDescriptor getServiceIcon(CFServiceOffering offering, IServer cloudServer) {
		ImageDescriptor result = null;
		try {
			String imageUrl = getImageUrl(offering);
			if (imageUrl != null && !imageUrl.toLowerCase().endsWith(".svg")) {
				URL url = new URL(imageUrl);
				result = ImageDescriptor.createFromURL(url);
			}
			if (result == null && offering.getName() != null) {
				// Example: a name whose hash code is -14 gives abs 14, and 14 % 6 = 2 selects
				// default_grey.png.
				int index = Math.abs(offering.getName().hashCode())%SERVICE_ICONS.length;
				result = ImageDescriptor.createFromURL(new URL(baseURL,SERVICE_ICONS[index]));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Malformed extra data or image URL falls back to the built-in colour too.
		if (result == null && offering.getName() != null) {
			result = getDefaultServiceIcon(offering, cloudServer);
		}
		return result;
	}

	public ImageDescriptor getDefaultServiceIcon(CFServiceOffering offering, IServer cloudServer) {
		int index = Math.abs(offering.getName().hashCode())%SERVICE_ICONS.length;
		try {
			return ImageDescriptor.createFromURL(new URL(baseURL,SERVICE_ICONS[index]));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

}
