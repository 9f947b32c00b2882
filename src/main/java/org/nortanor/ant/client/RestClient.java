/*
 * Builds Jersey request builders against one base URL, with Jackson handling JSON bodies. Cookies
 * stored through setCookie are kept in a map and attached to every builder that plain returns. The
 * resource and form methods join their path elements and then set JSON or form-encoded content
 * types on top of plain.
 */
package org.nortanor.ant.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

public class RestClient {

	private final WebResource resource;
	private final Map<String, Cookie> cookies = new HashMap<String, Cookie>();

	public RestClient(final String url) {
		final DefaultClientConfig config = new DefaultClientConfig(ObjectMapperProvider.class);
		// Turning on POJO mapping lets Jackson turn plain objects into JSON bodies and back.
		config.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		config.getClasses().add(JacksonJsonProvider.class);

		resource = Client.create(config).resource(URI.create(url));
	}

	public void setCookie(String key, String value) {
		// Setting a key that is already present replaces the earlier cookie.
		cookies.put(key, new Cookie(key, value));
	}

	public String getCookie(String key) {
		// null until the cookie is set
		return cookies.containsKey(key) ? cookies.get(key).getValue() : null;
	}

	public WebResource.Builder plain(String suffix) {
		WebResource.Builder builder = resource.path(suffix).getRequestBuilder();
		// Cookies are copied in when the builder is made, so a cookie set later only reaches
		// builders created after it.
		for (Cookie cookie : cookies.values())
			builder = builder.cookie(cookie);
		return builder;
	}

	public WebResource.Builder resource(String... suffix) {
		return plain(toString(suffix)).type("application/json").accept("application/json");
	}

	public WebResource.Builder form(String... suffix) {
		return plain(toString(suffix)).type(MediaType.APPLICATION_FORM_URLENCODED_TYPE);
	}

	// joins the path elements with "/"
	private String toString(String[] suffix) {
		if (suffix == null)
			return "";

		String result = "";
		// Every element except the last gets a trailing slash, so {"users", "login"} becomes
		// "users/login".
		for (int i = 0; i < suffix.length - 1; i++)
			result += suffix[i] + "/";
		return (result + suffix[suffix.length - 1]);
	}
}
