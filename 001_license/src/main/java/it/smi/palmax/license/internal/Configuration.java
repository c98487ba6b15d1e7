/*
 * Reads key/value settings from a classpath properties file the first time any getter runs. Every
 * later call to any of the three address getters is then served from the same cached Properties
 * object; a key absent from the file yields null.
 */
package it.smi.palmax.license.internal;

import java.io.IOException;
import java.util.Properties;

public class Configuration {

	private static final String CONFIG_FILE_PATH = "/resources/config.properties";

	private static final String LICENSE_REPO_ADDR_PROP = "LICENSE_REPO_ADDR_PROP";
	private static final String LICENSE_EMAIL_ADDR_PROP = "LICENSE_EMAIL_ADDR_PROP";
	private static final String MODULE_REQ_SRVC_ADDR_PROP = "MODULE_REQ_SRVC_ADDR_PROP";

	private Properties configProperties;

	public Configuration() {

	}

	public String getLicenseRepoAddress() throws IOException {
		// The file is loaded on first use, so constructing a Configuration never touches the
		// classpath.
		if (configProperties == null) {
			loadProperties();
		}

		return configProperties.getProperty(LICENSE_REPO_ADDR_PROP);
	}

	public String getLicenseEmailAddress() throws IOException {
		if (configProperties == null) {
			loadProperties();
		}

		return configProperties.getProperty(LICENSE_EMAIL_ADDR_PROP);
	}

	private void loadProperties() throws IOException {
		configProperties = new Properties();
		// The leading slash in the path makes it resolve from the classpath root rather than
		// relative to this class's package.
		configProperties.load(Configuration.class.getResourceAsStream(CONFIG_FILE_PATH));
	}

	public String getModuleReqServiceAddr() throws IOException {
		if (configProperties == null) {
			loadProperties();
		}

		return configProperties.getProperty(MODULE_REQ_SRVC_ADDR_PROP);
	}
}
