/*
 * Sends one HTTP request per call on a new client and reduces the outcome to the response body or
 * null, logging each failure with the request's method and URI.
 */
package de.renvivex.pushpal.web;

import de.renvivex.pushpal.debug.LOG;

import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

public class WebClient
{
	/**
	 * Runs the request and returns the answer's body, or null for a failed request or a status
	 * outside 2xx. The JVM's proxy settings apply.
	 */
	public static String executeRequest(HttpUriRequest request, String userAgent)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		// Routing through ProxySelector.getDefault() makes the http.proxyHost and http.proxyPort
		// system properties take effect; the tests rely on this to send every request to a local
		// server.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),
				ProxySelector.getDefault()));
		if(userAgent != null)
			request.setHeader("User-Agent", userAgent);
		try
		{
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check; a 2xx answer without an entity returns an
			// empty string, not null.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			// Only 200 to 299 pass; a 404, for example, logs the status line and returns null.
			if(status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES)
			{
				LOG.error("Request failed (" + request.getMethod() + " " + request.getURI() + "): " + response.getStatusLine());
				return null;
			}
			return body;
		}
		catch (Exception e)
		{
			LOG.error("Request failed (" + request.getMethod() + " " + request.getURI() + "): " + e.toString());
			return null;
		}
		finally
		{
			// Runs on the early returns too, so every call releases the connection manager of the
			// client it created.
			client.getConnectionManager().shutdown();
		}
	}
}
