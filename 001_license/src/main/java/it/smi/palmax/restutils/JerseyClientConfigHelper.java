/*
 * Sets Jersey proxy properties on a client configuration from ProxyData; the class has only static
 * methods and a private constructor.
 */
package it.smi.palmax.restutils;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

public class JerseyClientConfigHelper {

	private JerseyClientConfigHelper() {
	}

	/**
	 * Instrada il client attraverso il proxy. Con proxyData null la connessione resta diretta.
	 */
	public static void configureProxy(ClientConfig clientConfig, ProxyData proxyData) {
		if (proxyData == null) {
			return;
		}

		clientConfig.property(ClientProperties.PROXY_URI,
				String.format("http://%s:%d", proxyData.getHost(), proxyData.getPort()));
		// Credentials are set only when a user is given; the password is passed as is, even if
		// null.
		if (proxyData.getUser() != null) {
			clientConfig.property(ClientProperties.PROXY_USERNAME, proxyData.getUser());
			clientConfig.property(ClientProperties.PROXY_PASSWORD, proxyData.getPassword());
		}
	}
}
