package com.ibm.cftools.branding.internal;

import com.ibm.cftools.branding.Activator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cft.server.core.AbstractCloudFoundryUrl;
import org.eclipse.cft.server.core.ICloudFoundryUrlProvider;
import org.eclipse.osgi.util.NLS;

/**
 * Provides list of default Bluemix Urls.
 *
 */
public class BluemixUrlProvider implements ICloudFoundryUrlProvider {

	public static final String MCCP_REGIONS_URL = "https://mccp.ng.bluemix.net/v2/regions";

	public static final String HOME_ATTR =  "home";
	
	public static final String DISPLAY_NAME_ATTR = "display_name";
	
	public static final String CLOUD_FOUNDRY_API_ATTR =  "cf_api";
	
	/**
	 * The branding preference that holds the regions endpoint's URL; without it, MCCP_REGIONS_URL is used.
	 */
	public static final String BLUEMIX_REGIONS_URL_PREF_KEY = "bluemix.regions.url"; //$NON-NLS-1$
	
	public static final String BLUEMIX_DEFAULT_URL_PREF_KEY = "bluemix.default.url"; //$NON-NLS-1$
	
	public static final String BLUEMIX_OTHER_CLOUD_URLS_PREF_KEY = "bluemix.nondefault.urls"; //$NON-NLS-1$
	
	/**
	 * Names and URLs must not contain this separator, or decoding splits them into extra fields.
	 */
	public static final String BLUEMIX_URL_ATTR_PREFERENCE_SEPARATOR = ","; //$NON-NLS-1$
	
	/**
	 * Decoding splits on the regex "\\|\\|" instead of this constant because | is a regex
	 * metacharacter; keep the two in step.
	 */
	public static final String BLUEMIX_URL_LIST_SEPARATOR = "||"; //$NON-NLS-1$
	
	public static final String EMPTY_STRING = "";
		
	public static final String IBM_BLUEMIX_DISPLAY_NAME = "IBM Bluemix ({0})";
	
	public static final String BLUEMIX_US_SOUTH_URL = "https://api.ng.bluemix.net";
	
	public static final String BLUEMIX_UK_URL = "https://api.eu-gb.bluemix.net";
	
	public static final String BLUEMIX_AU_SYD_URL = "https://api.au-syd.bluemix.net";
	
	public static final String FIXED_SIGNUP_URL = "https://console.ng.bluemix.net/registration/?cm_mmc=IBMEclipseTools-_-EclipseJavaEE-_-Oxygen1-_-Registration";
	
	/**
	 * Flag to keep track of whether the list of URLs were loaded from MCCP endpoint.
	 */
	private boolean urlsLoadedFromMCCPEndpoint = false;

	/**
	 * Default Bluemix URL. 
	 */
	private AbstractCloudFoundryUrl defaultUrl;

	/**
	 * All other bluemix Urls. 
	 */
	private List<AbstractCloudFoundryUrl> cloudUrls;

	public enum StaticBluemixUrls {
		US_SOUTH(NLS.bind(IBM_BLUEMIX_DISPLAY_NAME, Messages.IBMBluemixMainServerRegionName), BLUEMIX_US_SOUTH_URL,
				FIXED_SIGNUP_URL), //
		UK(NLS.bind(IBM_BLUEMIX_DISPLAY_NAME, Messages.IBMBluemixUKServerRegionName), BLUEMIX_UK_URL,
				FIXED_SIGNUP_URL), //
		AU_SYD(NLS.bind(IBM_BLUEMIX_DISPLAY_NAME, Messages.IBMBluemixAuSydServerRegionName), BLUEMIX_AU_SYD_URL,
				FIXED_SIGNUP_URL);
		private AbstractCloudFoundryUrl cloudUrl;
		
		StaticBluemixUrls(String name, String url, String signUpUrl) {
			cloudUrl = new BluemixCloudFoundryUrl(name, url, signUpUrl);
		}
		
		public AbstractCloudFoundryUrl getAbstractCloudFoundryUrl() {
			return cloudUrl;
		}
		
	}
		
	/**
	 * Clears the earlier list, so the result holds only this response's entries, with the default
	 * appended last. Returns null when the endpoint fails. defaultUrl is not reset, so once it is
	 * set, home entries from later responses go into the list.
	 */
	public List<AbstractCloudFoundryUrl> internalLoadBluemixUrlsFromMCCPEndpoint() {
		if (cloudUrls != null) {
			cloudUrls.clear();
		}
		boolean result = loadBluemixUrlsFromMCCPEndpoint();
		if (!result) {
			return null;
		}
		cloudUrls.add(defaultUrl);
		return cloudUrls;
	}
		
	/**
	 * Returns true only for a 200 response whose body parses as an array. The preferences are then
	 * rewritten for later fallback.
	 */
	protected boolean loadBluemixUrlsFromMCCPEndpoint() {
		java.net.URL regionsUrl = null;
		java.net.HttpURLConnection con = null;
		try {
			regionsUrl = new java.net.URL(Activator.getPreference(BLUEMIX_REGIONS_URL_PREF_KEY, MCCP_REGIONS_URL));
			
			con = (java.net.HttpURLConnection) regionsUrl.openConnection();
			int responseCode = con.getResponseCode();
			if (responseCode != java.net.HttpURLConnection.HTTP_OK /* 200 OK */) {
				return false;
			} else {
				JSONArray array = JSONArray.parse(con.getInputStream());
				if (cloudUrls == null) {
					cloudUrls = new ArrayList<AbstractCloudFoundryUrl>();
				}
				for (int i = 0; i < array.size(); i++) {
					JSONObject object = (JSONObject) array.get(i);
					
					// Check if this url is supposed to be the default bluemix url
					boolean isHome = false;
					Object isHomeObject = object.get(HOME_ATTR);
					if (isHomeObject != null) {
						// Accepts a Boolean or its string form; parseBoolean treats anything other
						// than "true" (any case) as false.
						isHome = Boolean.parseBoolean(String.valueOf(isHomeObject));
					}
					
					String name = null;
					Object displayNameObject = object.get(DISPLAY_NAME_ATTR);
					if (displayNameObject != null) {
						// A non-string value throws here and ends the whole load through the catch
						// below.
						name = (String) displayNameObject;
						// Example: "US South" becomes "IBM Bluemix (US South)".
						name = NLS.bind(IBM_BLUEMIX_DISPLAY_NAME, name);
					}
					
					String url = null;
					Object urlObject = object.get(CLOUD_FOUNDRY_API_ATTR);
					if (urlObject != null) {
						url = (String) urlObject;
					}
					
					// There is no signup url from the MCCP endpoint. So just use the fixed one.
					String signUpUrl = FIXED_SIGNUP_URL;
					
					// If both the name and url attributes are present, then the bluemix url is complete.
					if (name != null && !name.trim().isEmpty() && url != null && !url.trim().isEmpty()) {
						AbstractCloudFoundryUrl cloudUrl = new BluemixCloudFoundryUrl(name, url, signUpUrl);
						if (isHome && defaultUrl == null) {
							// Only process the first entry that is marked "home", as default
							defaultUrl = cloudUrl;
						} else {
							if (cloudUrls == null) {
								cloudUrls = new ArrayList<AbstractCloudFoundryUrl>();
							}
							cloudUrls.add(cloudUrl);
						}
					} else if (Trace.ENABLED) {
						Trace.trace((byte) 1, 
								new StringBuilder().append("Discarding data from ").append(object.toString())
									.append(" because either ").append(DISPLAY_NAME_ATTR).append(" and/or ").append(CLOUD_FOUNDRY_API_ATTR)
									.append(" attributes were missing or empty, and those are required to build a Bluemix Url. ")
									.append("Verify results being returned by ").append(MCCP_REGIONS_URL).toString());			 //$NON-NLS-1$
					}
				}
				// Update the default and other preferences.
				Activator.setPreference(BLUEMIX_DEFAULT_URL_PREF_KEY, encodeUrlPreference(defaultUrl));
				Activator.setPreference(BLUEMIX_OTHER_CLOUD_URLS_PREF_KEY, encodeUrlListPreference(cloudUrls));
			}
		} catch (Exception ex) {
			if (Trace.ENABLED) {
				Trace.trace((byte) 1, "Couldn't get Bluemix urls information from " + MCCP_REGIONS_URL + ". Switching to last obtained URLs", ex);
			}
			return false;
		} finally {
			// Disconnects on every path, including the early return on a non-200 response.
			if (con != null) {
				con.disconnect();
			}
		}
		return true;
	}
	
	/**
	 * When MCCP endpoint to get the list of Bluemix URLs is not reachable.
	 * Return previously known values of Bluemix URLs. If there is no knowledge
	 * about previously known values of Bluemix URLs, then just use statically
	 * known URLs.
	 */
	protected void getFallbackBluemixUrls() {
		String defUrl = Activator.getPreference(BLUEMIX_DEFAULT_URL_PREF_KEY, null);
		String otherUrls = Activator.getPreference(BLUEMIX_OTHER_CLOUD_URLS_PREF_KEY, null);
		
		// Static URLs are used only when neither preference is stored. If only one is stored, the
		// other decodes to null.
		if (defUrl == null && otherUrls == null) {
			if (Trace.ENABLED) {
				Trace.trace((byte) 0, "No previously known Bluemix Urls. Switching to statically known urls.");
			}
			StaticBluemixUrls [] staticUrls = StaticBluemixUrls.values();
			
			// Pick the first one as default url
			if (staticUrls.length > 0) {
				// Declaration order makes US_SOUTH the default and UK and AU_SYD the other URLs.
				defaultUrl = staticUrls[0].getAbstractCloudFoundryUrl();
			}
			
			cloudUrls = new ArrayList<AbstractCloudFoundryUrl>();
			for (int i = 1; i < staticUrls.length; i++) {
				cloudUrls.add(staticUrls[i].getAbstractCloudFoundryUrl());
			}
		} else {
			defaultUrl = decodeUrlPreference(defUrl);
			cloudUrls = decodeUrlListPreference(otherUrls);
		}
	}

	/**
	 * Null fields become empty, and every field is followed by the separator. Example: name N, url
	 * U, sign-up S give "N,U,S,". A null url object gives null.
	 */
	protected String encodeUrlPreference(AbstractCloudFoundryUrl cloudUrl) {
		if (cloudUrl == null) { return null; }
		StringBuilder sb = new StringBuilder();
		sb.append((cloudUrl.getName() != null) ? cloudUrl.getName() : EMPTY_STRING).append(BLUEMIX_URL_ATTR_PREFERENCE_SEPARATOR)
		  .append((cloudUrl.getUrl() != null) ? cloudUrl.getUrl() : EMPTY_STRING).append(BLUEMIX_URL_ATTR_PREFERENCE_SEPARATOR)
		  .append((cloudUrl.getSignUpUrl() != null) ? cloudUrl.getSignUpUrl() : EMPTY_STRING)
		  .append(BLUEMIX_URL_ATTR_PREFERENCE_SEPARATOR)
		  ;
		return sb.toString();
	}
	
	/**
	 * Entries are joined with "||", with no leading or trailing separator. Example:
	 * "N1,U1,S1,||N2,U2,S2,".
	 */
	protected String encodeUrlListPreference(List<AbstractCloudFoundryUrl> cloudUrls) {
		StringBuilder sb = new StringBuilder();
		Iterator<AbstractCloudFoundryUrl> iterator = cloudUrls.iterator(); 
		
		if (iterator.hasNext()) {
			AbstractCloudFoundryUrl first = iterator.next();
			String encodedUrl = encodeUrlPreference(first);
			if (encodedUrl != null) {
				sb.append(encodedUrl);
			}
		}

		while (iterator.hasNext()) {
			AbstractCloudFoundryUrl cloudUrl = iterator.next();
			String encodedUrl = encodeUrlPreference(cloudUrl);
			if (encodedUrl != null) {
				sb.append(BLUEMIX_URL_LIST_SEPARATOR).append(encodedUrl);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Decode the preference of the url. 
	 * 
	 * @param url the encoded url preference
	 * @return null if the url could not be decoded. The decoded url otherwise.
	 */
	protected AbstractCloudFoundryUrl decodeUrlPreference(String url) {
		if (url == null) { return null; }
		// String.split drops trailing empty fields, and fields after the third are ignored.
		String [] attrs = url.split(BLUEMIX_URL_ATTR_PREFERENCE_SEPARATOR);
		if (attrs.length < 3) {
			if (Trace.ENABLED) { 
				Trace.trace((byte) 1, "Stored cloud Url '" + url + "' has incorrect format: "); 
			}
			return null;
		}
		return new BluemixCloudFoundryUrl(attrs[0], attrs[1], attrs[2]);
	}
	
	protected List<AbstractCloudFoundryUrl> decodeUrlListPreference(String urlList) {
		if (urlList == null) { return null; }
		// Entries that fail to decode are dropped, so the list can be shorter than stored or
		// empty.
		String [] urls = urlList.split("\\|\\|");
		List<AbstractCloudFoundryUrl> finalList = new ArrayList<AbstractCloudFoundryUrl>();
		for (int i = 0; i < urls.length; i++) {
			AbstractCloudFoundryUrl decodedUrl = decodeUrlPreference(urls[i]);
			if (decodedUrl != null) {
				finalList.add(decodedUrl);
			}
		}
		return finalList;
	}

	/**
	 * Loads Bluemix Urls from MCCP Endpoint if not previously loaded. If unable
	 * to load from MCCP endpoint, previously stored or statically known urls
	 * are loaded. Loading from the endpoint updates the preferences to reflect
	 * the new urls.
	 */
	private void loadBluemixUrls() {
		// After one successful load, later calls return the held fields without any network
		// access. After a failure, every call tries the endpoint again.
		if (!urlsLoadedFromMCCPEndpoint) {
			// Values of an earlier fallback are dropped, so the endpoint's entries replace them.
			defaultUrl = null;
			cloudUrls = null;
			urlsLoadedFromMCCPEndpoint = loadBluemixUrlsFromMCCPEndpoint();
			if (!urlsLoadedFromMCCPEndpoint) {
				getFallbackBluemixUrls();
			}
		}
	}
	
	@Override
	public AbstractCloudFoundryUrl getDefaultUrl() {
		// The first call can block on the network request.
		loadBluemixUrls();
		return defaultUrl;
	}
	
	@Override
	public List<AbstractCloudFoundryUrl> getNonDefaultUrls() {
		loadBluemixUrls();
		return cloudUrls;
	}
	
}
