/*
 * Wraps license handling for product code "F" behind one lazily created instance. Local license
 * data is read and written through short-lived Lm objects, one per call, each closed by
 * try-with-resources. A Jersey client with proxy settings and a root-unwrapping Jackson mapper
 * queries the remote repository for license updates and module lists; if the module list cannot be
 * fetched, a bundled modules.csv is used instead. getEnvironmentsAndStatuses stores the
 * updateCheckNeeded flag that postponeForcedCheck and updateCheckDate later read, so it must run
 * first with the same identifiers. VAT numbers per environment are read by SQL from each
 * environment's table.
 */
package it.smi.palmax.license;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.smi.palmax.license.entities.ModuleList;
import it.smi.palmax.license.entities.RepoModule;
import it.smi.palmax.license.internal.Configuration;
import it.smi.palmax.restutils.JerseyClientConfigHelper;
import it.smi.palmax.restutils.ProxyData;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.util.Lm;

public class LicenseManager {
	/**
	 * Only one status is reported, chosen in getEnvironmentsAndStatuses with EXPIRED first, then
	 * FY_MODULE_MISSING, then FY_MODULE_EXPIRED.
	 */
	public enum LicenseStatus {
		/** La licenza è valida */
		OK,
		/** La licenza è scaduta */
		EXPIRED,
		/** manca il modulo FY */
		FY_MODULE_MISSING,
		/** il modulo FY è scaduto */
		FY_MODULE_EXPIRED;
	}

	/**
	 * Jersey builds this itself because createClient registers the class rather than an instance.
	 * UNWRAP_ROOT_VALUE expects the JSON body wrapped in a single root-named object, and
	 * ACCEPT_SINGLE_VALUE_AS_ARRAY lets a lone object fill a list field.
	 */
	private static class MyObjectMapperProvider implements ContextResolver<ObjectMapper> {
		final ObjectMapper defaultObjectMapper;

		public MyObjectMapperProvider() {
			defaultObjectMapper = new ObjectMapper();
			defaultObjectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
			defaultObjectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		}

		@Override
		public ObjectMapper getContext(Class<?> type) {
			return defaultObjectMapper;
		}
	}

	/**
	 * The holder class is initialized only on the first getInstance call, and JVM class
	 * initialization guarantees the constructor runs once.
	 */
	private static class SingletonHolder {
		private static final LicenseManager INSTANCE = new LicenseManager();
	}

	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

	/**
	 * Solo i moduli di questo prodotto verranno presi in considerazione dal
	 * Licence Manager
	 */
	private static final String PRODUCT_CODE = "F";

	/**
	 * The static block must stay before today, because static initializers run in text order.
	 * today is therefore midnight of the day the class was loaded, and a process running past
	 * midnight keeps comparing against that earlier day.
	 */
	static final Calendar cal = Calendar.getInstance();
	static {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	/** la data di oggi settata a mezzanotte */
	static final Date today = cal.getTime();

	/**
	 * Written only when getEnvironmentsAndStatuses finds the environment; otherwise it keeps the
	 * value of an earlier call, or false if there was none.
	 */
	private boolean updateCheckNeeded;

	private Configuration configuration;

	/**
	 * Loads org.sqlite.JDBC so the driver registers itself before any Lm is opened; if the class
	 * is missing, this is only logged, and later database calls fail instead.
	 */
	private LicenseManager() {
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			log.error("Forzando il caricamento del driver sqlite", e);
		}
	}

	public static LicenseManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Recupera le informazioni sulla licenza dalla libreria di licenza
	 * 
	 * @return lo stato della licenza relativa all'ambiente
	 */
	public LicenseManager.LicenseStatus getEnvironmentsAndStatuses(String asSerial, String version,
			String environmentName, String piva) throws SQLException {
		// %S upper-cases the arguments; version is not printed.
		System.out.println(String.format("getEnvironmentsAndStatuses: Seriale:%S lib:%S piva:%S", asSerial,
				environmentName, piva));
		try (Lm lm = new Lm();) {
			// Maps each environment name to a map of module code to expiration date.
			Map<String, Map<String, Date>> licenseExpirationData = lm.lm3(asSerial, PRODUCT_CODE, version);

			// An environment with no entry yields null, the same result as the missing-table case
			// below, so callers must treat null as no license.
			if (licenseExpirationData.containsKey(environmentName)) {
				Map<String, Date> envLicenseData = licenseExpirationData.get(environmentName);

				// la licenza è valida finché non scade il più valido dei
				// moduli
				Date maxDate = new Date(0);
				// The environment is valid until its latest-expiring module: with modules expiring
				// tomorrow and next year, maxDate becomes next year. If the map is empty, maxDate
				// stays at the epoch and isExpired reports EXPIRED.
				for (Entry<String, Date> moduleEntry : envLicenseData.entrySet()) {
					if (moduleEntry.getValue().after(maxDate)) {
						maxDate = moduleEntry.getValue();
					}
				}

				// Example: every module is still valid but there is no "FY" key, which gives
				// FY_MODULE_MISSING; if FY expires at today's midnight, today is not before it,
				// which gives FY_MODULE_EXPIRED.
				LicenseStatus computedStatus = LicenseStatus.OK;
				if (isExpired(maxDate)) {
					computedStatus = LicenseStatus.EXPIRED;
				} else if (!envLicenseData.containsKey("FY")) {
					computedStatus = LicenseStatus.FY_MODULE_MISSING;
				} else if (!today.before(envLicenseData.get("FY"))) {
					computedStatus = LicenseStatus.FY_MODULE_EXPIRED;
				}

				// The flag is refreshed only on this path, after the status is computed.
				this.updateCheckNeeded = lm.lm5(asSerial, PRODUCT_CODE, version, environmentName, piva);
				System.out.println(String.format("getEnvironmentsAndStatuses: Status:%S", computedStatus.toString()));
				return computedStatus;
			}

			return null;
		} catch (SQLException ex) {
			// SQLite reports "no such table" when no license table exists for this serial and
			// product, which is read as having no license rather than as an error.
			if (ex.getMessage().contains("no such table")) {
				// non c'è la tabella col seriale per questo productcode, non
				// avendo alcuna licenza
				return null;
			}

			throw ex;
		}
	}

	/**
	 * An expiration equal to today's midnight counts as expired; one at tomorrow's midnight is
	 * still valid.
	 */
	public static boolean isExpired(Date expirationDdate) {
		return !today.before(expirationDdate);
	}

	/**
	 * Interroga il repo delle licenze per richiedere info per l'ambiente
	 * specificato
	 * 
	 * @return il json con l'eventuale licenza ritornata dal repo
	 */
	public String searchLicenseUpdatesForEnvironment(String serial, String version,
			String environmentName, String piva, ProxyData proxyData) throws SQLException {
		System.out
				.println(String.format("Controllo licenze per Seriale:%S dati:%S piva:%S", serial, environmentName, piva));
		String ret = null;

		try (Lm lm = new Lm();) {
			String licenseRepoAddress = null;
			try {
				// A configuration read failure is rethrown unchecked, so callers see a
				// RuntimeException rather than IOException.
				licenseRepoAddress = getLicenseRepoAddress();
			} catch (IOException ex) {
				log.error("", ex);
				throw new RuntimeException("Problems reading plugin configuration", ex);
			}

			// lm0 builds the complete request URL from the repository address and the identifiers;
			// the Lm is needed only for this step.
			String targetUrl = lm.lm0(licenseRepoAddress, PRODUCT_CODE, version, serial,
					environmentName, piva);
			System.out.println(String.format("searchLicenseUpdatesForEnvironment :%S", targetUrl));

			Client client = createClient(proxyData);
			WebTarget target = client.target(targetUrl);

			// Network failures surface here as an unchecked ProcessingException, which this method
			// does not catch.
			Response response = target.request(MediaType.APPLICATION_JSON).get();
			System.out.println(String.format("searchLicenseUpdatesForEnvironment response :%S", response.toString()));
			Status status = Status.fromStatusCode(response.getStatus());

			// 200 returns the JSON body as text, 204 returns null, and any other known status
			// throws, e.g. "500: Internal Server Error".
			if (status == Status.OK) {
				ret = response.readEntity(String.class);
			} else if (status != Status.NO_CONTENT) {
				throw new RuntimeException(String.format("%d: %s", status.getStatusCode(), status.getReasonPhrase()));
			}
		}

		return ret;
	}

	/**
	 * The proxy is applied to the config before the client is built; connect and read timeouts are
	 * 10000 ms each.
	 */
	public static Client createClient(ProxyData proxyData) {
		ClientConfig clientConfig = new ClientConfig()
				.register(JacksonFeature.class)
				.register(MyObjectMapperProvider.class);

		JerseyClientConfigHelper.configureProxy(clientConfig, proxyData);

		Client client = ClientBuilder.newClient(clientConfig);
		client.property(ClientProperties.CONNECT_TIMEOUT, 10000);
		client.property(ClientProperties.READ_TIMEOUT, 10000);

		return client;
	}

	/**
	 * The licenses list goes straight to lm1, and every SQLException propagates, including "no
	 * such table".
	 */
	public void installLicenses(String serial, String version, List<String> licenses) throws SQLException {
		try (Lm lm = new Lm();) {
			lm.lm1(serial, PRODUCT_CODE, version, licenses);
		}
	}

	/**
	 * Created on first use and then reused by later getLicenseRepoAddress calls.
	 */
	private Configuration getConfiguration() {
		if (configuration == null) {
			configuration = new Configuration();
		}
		return configuration;
	}

	/**
	 * Returns the active module codes for one data library; a missing license table yields an
	 * empty list instead of an exception.
	 */
	public static List<String> retrieveActiveModules(String asSerial, String version, String dataLibraryName)
			throws SQLException {
		try (Lm lm = new Lm();) {
			return lm.lm2(asSerial, PRODUCT_CODE, version, dataLibraryName);
		} catch (SQLException ex) {
			if (ex.getMessage().contains("no such table")) {
				// non c'è la tabella col seriale per questo productcode, non
				// avendo alcuna licenza
				return Collections.emptyList();
			}

			throw ex;
		}
	}

	public static Map<String, Map<String, Date>> getModuleExpirations(String serial, String version,
			String libraryName) throws SQLException {
		try (Lm lm = new Lm();) {
			Map<String, Map<String, Date>> retMap = lm.lm3(serial, PRODUCT_CODE, version);

			// With a name, the result holds just that key, and its value is null if lm3 lacked it;
			// with null, every environment is returned.
			if (libraryName != null) {
				Map<String, Map<String, Date>> tmpMap = new HashMap<String, Map<String, Date>>();
				tmpMap.put(libraryName, retMap.get(libraryName));
				retMap = tmpMap;
			}

			return retMap;
		} catch (SQLException ex) {
			if (ex.getMessage().contains("no such table")) {
				// non c'è la tabella col seriale per questo productcode, non
				// avendo alcuna licenza
				return Collections.emptyMap();
			}

			throw ex;
		}
	}

	/**
	 * Reflects the last getEnvironmentsAndStatuses call that found its environment.
	 */
	public boolean isUpdateCheckNeeded() {
		return updateCheckNeeded;
	}

	public void postponeForcedCheck(String serial, String version,
			String environmentName, String piva) throws SQLException {
		// Nothing is done unless the last status lookup set the flag, and the flag is not reset
		// afterwards.
		if (!isUpdateCheckNeeded()) {
			// non serve procedere
			return;
		}

		try (Lm lm = new Lm();) {
			lm.lm6(serial, PRODUCT_CODE, version, environmentName, piva);
		}
	}

	public void updateCheckDate(String serial, String version,
			String environmentName, String piva) throws SQLException {
		// Same guard as postponeForcedCheck, so getEnvironmentsAndStatuses must run first.
		if (!isUpdateCheckNeeded()) {
			// non serve procedere
			return;
		}

		try (Lm lm = new Lm();) {
			lm.lm7(serial, PRODUCT_CODE, version, environmentName, piva);
		}
	}

	public List<RepoModule> getAvailableModules(String version, ProxyData proxyData) {
		String licenseRepoAddress = null;
		try {
			licenseRepoAddress = getLicenseRepoAddress();
		} catch (IOException ex) {
			log.error("", ex);
			throw new RuntimeException("Problems retrieving", ex);
		}

		Client client = createClient(proxyData);
		// Requests <repo>/supply/modules/F/<version>.
		WebTarget target = client.target(licenseRepoAddress).path("supply").path("modules").path(PRODUCT_CODE)
				.path(version);

		// Created before the request so the fallback can fill it; it is still empty there because
		// the OK path returns early.
		List<RepoModule> retList = new ArrayList<RepoModule>();
		try {
			Response response = target.request(MediaType.APPLICATION_JSON).get();
			Status status = Status.fromStatusCode(response.getStatus());

			// 200 copies the returned list, and 204 returns an empty list without the CSV
			// fallback. Any other status, or a ProcessingException, falls through to modules.csv.
			if (status == Status.OK) {
				ModuleList modList = response.readEntity(ModuleList.class);

				retList.addAll(modList.getList());
				return retList;
			} else if (status == Status.NO_CONTENT) {
				return Collections.emptyList();
			} else {
				log.error("Il servizio di pubblicazione elenco moduli ha restituito " + status.toString());
			}
		} catch (ProcessingException e) {
			log.error("", e);
		}

		// se siamo qua, il repository di licenze non è disponibile, e
		// utilizziamo
		// modules.csv
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(LicenseManager.class.getResourceAsStream("/resources/modules.csv")));) {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// Each line needs exactly five fields separated by "<,>", and the fifth is true
				// only when it is "1": "A<,>B<,>C<,>D<,>1" gives RepoModule(A, B, C, D, true).
				// split drops trailing empty fields, so a line with an empty last field has fewer
				// parts and is skipped.
				String[] moduleParts = inputLine.split("<,>");

				if (moduleParts.length != 5) {
					// riga malformata
					log.error("Anomalia nella riga che inizia con " + moduleParts[0]);
					continue;
				}

				retList.add(new RepoModule(moduleParts[0], moduleParts[1],
						moduleParts[2], moduleParts[3], "1".equals(moduleParts[4])));
			}

		} catch (IOException ex) {
			// A read error is logged, and any modules parsed so far are still returned.
			log.error("", ex);
		}
		return retList;
	}

	public String getLicenseRepoAddress() throws IOException {
		return getConfiguration().getLicenseRepoAddress();
	}

	/**
	 * Recupera la partita IVA associata ad ogni ambiente.
	 * 
	 * @return la partita iva impostata nelle tabelle SMTAB00F dei vari ambienti
	 */
	public static Map<String, String> getEnvironmentToVatMap(Collection<String> environmentNames) throws SQLException {
		Map<String, String> retMap = new HashMap<String, String>();

		try (Statement stmt = StatementFactory.newReadOnlyStatement()) {
			for (String dataLibrary : environmentNames) {
				if (!SqlLibrary.getInstance().existsTable(dataLibrary, Consts.ENVIRONMENT_VAT_TABLE)) {
					log.error(String.format("L'ambiente %s non contiene %s", dataLibrary, Consts.ENVIRONMENT_VAT_TABLE));
					continue;
				}

				try (ResultSet rs = stmt
						.executeQuery(String.format(Consts.ENVIRONMENT_VAT_QUERY, dataLibrary));) {
					if (rs.next()) {
						retMap.put(dataLibrary, rs.getString(1));
					} else {
						log.error(String.format("L'ambiente %s non ha P.IVA impostata in %s", dataLibrary,
								Consts.ENVIRONMENT_VAT_TABLE));
					}
				}

			}
		}

		return retMap;
	}

}
