/*
 * Checks LicenseManager's static entry points and its singleton. A license installed with an
 * invalid key must yield no status, no active modules and no expirations, and the expiry boundary
 * sits at LicenseManager.today. The environment-to-VAT map is read from each library's SMTAB00F
 * table in an H2 database that the last test reaches through the sqlutility.jdbc.url system
 * property, which SqlLibrary reads when it opens its connection.
 */
package it.smi.palmax.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {

	/** Licenza nella forma letta da Lm.parseLe; la chiave non è valida. */
	static final String LICENSE = "{\"RepoEnvironment\":[{\"library\":\"AMB1\",\"piva\":\"01234567890\","
			+ "\"updateDate\":\"2026-12-01T00:00:00Z\",\"clientId\":\"CLI1\",\"repoEnvironmentModules\":"
			+ "[{\"moduleId\":\"FY\",\"usageNumber\":3,\"expireDate\":\"2099-12-31T00:00:00\",\"licenseKey\":\"0000\"}]}]}";

	@Test
	void installedLicenseIsRefusedByTheCheck() throws Exception {
		LicenseManager manager = LicenseManager.getInstance();
		// Installs under a serial that no other test uses, so the refusals below come from the key
		// and not from an empty store.
		manager.installLicenses("SER-INST", "1.0", List.of(LICENSE));

		assertNull(manager.getEnvironmentsAndStatuses("SER-INST", "1.0", "AMB1", "01234567890"));
		assertEquals(List.of(), LicenseManager.retrieveActiveModules("SER-INST", "1.0", "AMB1"));
		// Expirations come back as a map keyed by environment, and the refused license leaves AMB1
		// without an entry.
		assertNull(LicenseManager.getModuleExpirations("SER-INST", "1.0", "AMB1").get("AMB1"));
		// A null environment is expected to give an empty map, not an exception.
		assertTrue(LicenseManager.getModuleExpirations("SER-INST", "1.0", null).isEmpty());
	}

	@Test
	void serialWithNothingInstalled() throws Exception {
		assertNull(LicenseManager.getInstance().getEnvironmentsAndStatuses("SER-NONE", "1.0", "AMB1", "01234567890"));
		assertEquals(List.of(), LicenseManager.retrieveActiveModules("SER-NONE", "1.0", "AMB1"));
		assertTrue(LicenseManager.getModuleExpirations("SER-NONE", "1.0", null).isEmpty());
	}

	@Test
	void expiredFromTodaysMidnight() {
		assertTrue(LicenseManager.isExpired(LicenseManager.today));
		// A date equal to today counts as expired, while one hour (3,600,000 ms) later does not.
		assertFalse(LicenseManager.isExpired(new Date(LicenseManager.today.getTime() + 3600000L)));
	}

	@Test
	void environmentToVatMap() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection closes,
		// so the connection SqlLibrary opens later still finds the schemas.
		String url = "jdbc:h2:mem:ambienti;MODE=DB2;DB_CLOSE_DELAY=-1";
		System.setProperty("sqlutility.jdbc.url", url);
		try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
			for (String env : new String[] { "AMB1", "AMB2", "AMB3" }) {
				stmt.execute("create schema " + env);
			}
			// AMB3 gets no SMTAB00F table at all, and AMB2's row differs from AMB1's in XCODTB;
			// both are expected to drop out of the map rather than make it fail.
			stmt.execute("create table AMB1.SMTAB00F (XTIPTB char(4), XCODTB char(1), XDATTB char(40))");
			stmt.execute("create table AMB2.SMTAB00F (XTIPTB char(4), XCODTB char(1), XDATTB char(40))");
			stmt.execute("insert into AMB1.SMTAB00F values ('01DV', 'D', 'XXXXXXXX01234567890')");
			stmt.execute("insert into AMB2.SMTAB00F values ('01DV', 'X', 'XXXXXXXX99999999999')");
		}

		Map<String, String> map = LicenseManager.getEnvironmentToVatMap(List.of("AMB1", "AMB2", "AMB3"));

		// The expected VAT number is XDATTB without its first eight characters:
		// XXXXXXXX01234567890 gives 01234567890.
		assertEquals(Map.of("AMB1", "01234567890"), map);
	}
}
