/*
 * Before each test, installs the sample license into an Lm store under a temporary folder. Tests
 * then drive lm5, lm6 and lm7 by writing and reading the encrypted check date in column xcd of
 * table l, through the store's own connection. Other tests check that the invalid key yields empty
 * results, the URL lm0 builds, and that reinstalling an environment replaces its modules.
 */
package org.sqlite.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LmTest {

    /** Licenza nella forma letta da parseLe; la chiave non è valida. */
    static final String LICENSE = "{\"RepoEnvironment\":[{\"library\":\"AMB1\",\"piva\":\"01234567890\","
            + "\"updateDate\":\"2026-12-01T00:00:00Z\",\"clientId\":\"CLI1\",\"repoEnvironmentModules\":"
            + "[{\"moduleId\":\"FY\",\"usageNumber\":3,\"expireDate\":\"2099-12-31T00:00:00\",\"licenseKey\":\"0000\"}]}]}";

    @TempDir
    Path dir;

    Lm lm;

    @BeforeEach
    void install() throws Exception {
        // Each test gets its own store path, so no state carries over between tests.
        lm = new Lm(dir.resolve(".l").toString());
        lm.lm1("SER1", "F", "1.0", List.of(LICENSE));
    }

    /**
     * There is no WHERE clause, so every row of l gets the same encrypted date.
     */
    private void setCheckDate(long millis) throws Exception {
        try (PreparedStatement stmt = lm.getConnection().prepareStatement("UPDATE l SET xcd = ?")) {
            stmt.setBytes(1, Lm.encryptCd(millis));
            stmt.executeUpdate();
        }
    }

    /**
     * Reads the first row only.
     */
    private long checkDate() throws Exception {
        try (PreparedStatement stmt = lm.getConnection().prepareStatement("SELECT xcd FROM l");
                ResultSet rs = stmt.executeQuery()) {
            rs.next();
            return Lm.decryptCd(rs.getBytes(1));
        }
    }

    @Test
    void forcedCheckDates() throws Exception {
        // lm1 assegna una data di controllo futura
        assertTrue(checkDate() > System.currentTimeMillis());
        // A future check date is expected to make lm5 return false.
        assertFalse(lm.lm5("SER1", "F", "1.0", "AMB1", "01234567890"));

        // Sets the date one day (86,400,000 ms) in the past.
        setCheckDate(System.currentTimeMillis() - 86400000L);
        assertTrue(lm.lm5("SER1", "F", "1.0", "AMB1", "01234567890"));
        // A VAT number that does not match the installed environment is expected to give false,
        // even with a past date.
        assertFalse(lm.lm5("SER1", "F", "1.0", "AMB1", "99999999999"));

        lm.lm6("SER1", "F", "1.0", "AMB1", "01234567890");
        // After lm6, lm5 is false again, and the new date lies less than two days ahead.
        assertFalse(lm.lm5("SER1", "F", "1.0", "AMB1", "01234567890"));
        assertTrue(checkDate() - System.currentTimeMillis() < 2 * 86400000L);

        setCheckDate(System.currentTimeMillis() - 86400000L);
        lm.lm7("SER1", "F", "1.0", "AMB1", "01234567890");
        // lm7 is expected to move the date more than a day ahead.
        assertTrue(checkDate() > System.currentTimeMillis() + 86400000L);
    }

    @Test
    void storedLicenseIsRefusedByTheCheck() throws Exception {
        assertTrue(lm.lm3("SER1", "F", "1.0").isEmpty());
        assertTrue(lm.lm4("SER1", "F", "1.0").isEmpty());
        assertTrue(lm.lm2("SER1", "F", "1.0", "AMB1").isEmpty());
        // A store path with nothing installed gives an empty map, not an exception.
        assertEquals(Collections.emptyMap(), new Lm(dir.resolve("vuoto").toString()).lm4("SER1", "F", "1.0"));
    }

    @Test
    void repositoryUrl() throws Exception {
        // The segments in order are product F, version 1.0 and serial SER1, then 0 and clid2, then
        // environment AMB1 and the VAT number.
        assertEquals("http://repo/supply/F/1.0/SER1/0/clid2/AMB1/01234567890",
                lm.lm0("http://repo", "F", "1.0", "SER1", "AMB1", "01234567890"));
    }

    @Test
    void reinstallReplacesTheEnvironment() throws Exception {
        // Reinstalls the same environment AMB1, with module FY renamed to XX.
        lm.lm1("SER1", "F", "1.0", List.of(LICENSE.replace("\"FY\"", "\"XX\"")));
        try (PreparedStatement stmt = lm.getConnection().prepareStatement("SELECT em.m FROM em");
                ResultSet rs = stmt.executeQuery()) {
            assertTrue(rs.next());
            assertEquals("XX", rs.getString(1));
            // Exactly one row remains in em, XX, so the old FY row is gone.
            assertFalse(rs.next());
        }
    }
}
