package com.ibm.cftools.branding.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cft.server.core.AbstractCloudFoundryUrl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.Activator;
import com.ibm.cftools.compatibility.CloudUiUtil;

import cloud.CloudStandIn;
import host.IdeHost;

class BluemixUrlProviderTest {
	static CloudStandIn regions;

	@BeforeAll
	static void start() throws Exception {
		IdeHost.start(new File("target/platform"));
		regions = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
	}

	@AfterAll
	static void stop() {
		regions.stop();
	}

	static List<String> names(List<AbstractCloudFoundryUrl> urls) {
		List<String> names = new ArrayList<String>();
		for (AbstractCloudFoundryUrl url : urls) {
			names.add(url.getName() + " " + url.getUrl());
		}
		return names;
	}

	@Test
	void urlsComeFromTheRegionsEndpointThenTheStoredPreferencesThenTheStaticList() throws Exception {
		// Of these five regions only three are listed: the one with a blank cf_api and the one
		// without display_name are dropped, and US South, marked home, is the one stored as the
		// default preference below.
		regions.regionsJson = "[{\"display_name\":\"US South\",\"cf_api\":\"https://api.us\",\"home\":true},{\"display_name\":\"UK\",\"cf_api\":\"https://api.uk\"},"
				+ "{\"display_name\":\"Blank API\",\"cf_api\":\" \"},{\"cf_api\":\"https://unnamed\"},{\"display_name\":\"Other home\",\"cf_api\":\"https://api.other\",\"home\":\"true\"}]";
		Activator.setPreference(BluemixUrlProvider.BLUEMIX_REGIONS_URL_PREF_KEY, regions.getUrl() + "/v2/regions");
		List<String> expected = List.of("IBM Bluemix (US South) https://api.us", "IBM Bluemix (UK) https://api.uk", "IBM Bluemix (Other home) https://api.other");
		assertEquals(expected, names(CloudUiUtil.getAllUrls("com.ibm.cftools.server", false)));
		assertEquals("IBM Bluemix (US South)," + "https://api.us," + BluemixUrlProvider.FIXED_SIGNUP_URL + ",",
				Activator.getPreference(BluemixUrlProvider.BLUEMIX_DEFAULT_URL_PREF_KEY, null));

		// This path returns no region list, so the same three URLs must now come from the
		// preferences written by the previous load.
		Activator.setPreference(BluemixUrlProvider.BLUEMIX_REGIONS_URL_PREF_KEY, regions.getUrl() + "/no/regions");
		assertEquals(expected, names(CloudUiUtil.getAllUrls("com.ibm.cftools.server", false)));

		Activator.setPreference(BluemixUrlProvider.BLUEMIX_DEFAULT_URL_PREF_KEY, null);
		Activator.setPreference(BluemixUrlProvider.BLUEMIX_OTHER_CLOUD_URLS_PREF_KEY, null);
		// With both stored preferences cleared as well, the provider falls back to its built-in
		// list of three regions.
		assertEquals(List.of("IBM Bluemix (US South) https://api.ng.bluemix.net", "IBM Bluemix (United Kingdom) https://api.eu-gb.bluemix.net",
				"IBM Bluemix (Sydney) https://api.au-syd.bluemix.net"), names(CloudUiUtil.getAllUrls("com.ibm.cftools.server", false)));
		Activator.setPreference(BluemixUrlProvider.BLUEMIX_REGIONS_URL_PREF_KEY, null);
	}

	@Test
	void aLoadAfterAFallbackReplacesTheFallbackUrls() {
		BluemixUrlProvider provider = new BluemixUrlProvider();
		Activator.setPreference(BluemixUrlProvider.BLUEMIX_REGIONS_URL_PREF_KEY, regions.getUrl() + "/no/regions");
		provider.getDefaultUrl();
		regions.regionsJson = "[{\"display_name\":\"Home\",\"cf_api\":\"https://api.home\",\"home\":true},{\"display_name\":\"Other\",\"cf_api\":\"https://api.other\"}]";
		Activator.setPreference(BluemixUrlProvider.BLUEMIX_REGIONS_URL_PREF_KEY, regions.getUrl() + "/v2/regions");
		assertEquals(List.of("IBM Bluemix (Other) https://api.other"), names(provider.getNonDefaultUrls()));
		assertEquals("https://api.home", provider.getDefaultUrl().getUrl());
		Activator.setPreference(BluemixUrlProvider.BLUEMIX_REGIONS_URL_PREF_KEY, null);
	}

	@Test
	void urlPreferencesAreEncodedAndDecoded() {
		BluemixUrlProvider provider = new BluemixUrlProvider();
		AbstractCloudFoundryUrl url = new BluemixCloudFoundryUrl("N", "U", "S");
		// Each field is followed by a comma and a null name becomes empty, so (null, "U") encodes
		// as ",U,,"; list entries are joined by "||".
		assertEquals("N,U,S,", provider.encodeUrlPreference(url));
		assertEquals(",U,,", provider.encodeUrlPreference(new BluemixCloudFoundryUrl(null, "U")));
		assertNull(provider.encodeUrlPreference(null));
		assertEquals("N,U,S,||N2,U2,S2,", provider.encodeUrlListPreference(List.of(url, new BluemixCloudFoundryUrl("N2", "U2", "S2"))));
		assertEquals("U", provider.decodeUrlPreference("N,U,S,").getUrl());
		// Decoding needs every field, so "N,U" gives null, and in a list an undecodable entry such
		// as "broken" is skipped rather than failing the whole list.
		assertNull(provider.decodeUrlPreference("N,U"));
		assertNull(provider.decodeUrlPreference(null));
		assertEquals(List.of("N U", "N2 U2"), names(provider.decodeUrlListPreference("N,U,S,||broken||N2,U2,S2,")));
		assertNull(provider.decodeUrlListPreference(null));
	}
}
