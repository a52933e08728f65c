/*
 * Picks a service wizard icon for each offering: first an image URL from the offering's extra
 * JSON, skipping SVG links, then one of six bundled coloured icons chosen by hashing the label.
 * Errors are printed and end in the bundled icon.
 */
package com.ibm.cftools.branding.ui.internal;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.cloudfoundry.client.lib.domain.CloudServiceOffering;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.ui.ICloudFoundryServiceWizardIconProvider;
import org.eclipse.jface.resource.ImageDescriptor;

public class BluemixServiceIconProvider implements ICloudFoundryServiceWizardIconProvider {
	
	private static final URL baseURL = CloudFoundryBrandingUIPlugin.getDefault().getBundle().getEntry("/icons/serviceIcons/");
	
	/**
	 * Changing the count or order of entries changes which colour a given label receives.
	 */
	private static final String[] SERVICE_ICONS = {"default_darkblue.png", "default_green.png", "default_grey.png", "default_orange.png", "default_purple.png", "default_red.png"};

	/**
	 * Returns null when extra is absent or parses to null; parse errors propagate to
	 * getServiceIcon.
	 */
	private static String getImageUrl(CloudServiceOffering offering) throws IOException {
		String extraJson = offering.getExtra();
		String imageUrl = null;
		if (extraJson != null) {
			JSONObject js = JSONObject.parse(extraJson);
			if (js != null) {
				imageUrl = (String) js.get("featuredImageUrl");
				// A later key replaces the value only if it is missing or ends in .svg, so the
				// last key may still give an SVG.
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

	@Override
	public ImageDescriptor getServiceIcon(CloudServiceOffering offering, CloudFoundryServer server) {
		ImageDescriptor result = null;
		try {
			String imageUrl = getImageUrl(offering);
			// SVG links are rechecked here and fall through to the bundled icon.
			if (imageUrl != null && !imageUrl.toLowerCase().endsWith(".svg")) {
				URL url = new URL(imageUrl);
				result = ImageDescriptor.createFromURL(url);
			}
			if (result == null && offering.getLabel() != null) {
				// Example: a hashCode of 14 gives 14 % 6 = 2, selecting default_grey.png.
				int index = Math.abs(offering.getLabel().hashCode()) % SERVICE_ICONS.length;
				result = ImageDescriptor.createFromURL(new URL(baseURL, SERVICE_ICONS[index]));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Malformed extra data or image URL falls back to the built-in colour too.
		if (result == null && offering.getLabel() != null) {
			// A null label leaves the result null.
			result = getDefaultServiceIcon(offering, server);
		}
		return result;
	}

	@Override
	public ImageDescriptor getDefaultServiceIcon(CloudServiceOffering offering, CloudFoundryServer server) {
		// The label must be non-null, because hashCode is called on it.
		int index = Math.abs(offering.getLabel().hashCode()) % SERVICE_ICONS.length;
		try {
			return ImageDescriptor.createFromURL(new URL(baseURL, SERVICE_ICONS[index]));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

}
