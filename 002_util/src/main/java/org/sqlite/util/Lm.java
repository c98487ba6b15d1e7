/*
 * Keeps license records in a local SQLite file and checks them. lm1 parses JSON environment
 * descriptions with Gson and, in one transaction, replaces the stored environments and modules for
 * a product, scope and version. lm2, lm3 and lm4 read that data back and keep only module rows
 * whose stored key equals the digest rebuilt by matchesLicense. lm5, lm6 and lm7 read and refresh
 * the per-license check dates kept as bytes in column xcd. Tables l, le and em form a parent chain
 * whose foreign keys cascade on delete. All methods share one lazily opened connection, which
 * close releases. checkUpgrade and upgradeCheckDates migrate older schemas before writes.
 */
package org.sqlite.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.sqlite.SQLiteException;

/**
 *
 * Utilità di gestione licenze (Le)
 */

/*

Struttura database SQLITE di appoggio per le informazioni di licenza.
Contiene le informazioni necessarie per verificare lo stato delle licenze utilizzate nei vari prodotti.
L'hash delle chiavi di licenza viene ricalcolato con codice java in questa classe.

Negli update cancello le records degli ambienti e ricreo quelle nuove,
Integrità referenziale + ON DELETE CASCADE semplifica le cose.

*/

public class Lm implements AutoCloseable {

    /**
     * Nome del file su disco.
     */
    private static final String DDN = ".l";

    /**
     * Schema version stored in table p under key P_DBV; checkUpgrade turns it into a number with
     * toVersionNumber, so "2.2.0" becomes 2002000.
     */
    static final String DBV = "2.2.0";
    /**
     * Key of the p row that holds the schema version; it is written by createParameterTable and by
     * checkUpgrade.
     */
    static final String P_DBV= "DBV";

    /**
     * Magic Number per la generazione hash delle licenze.
     */
    private static final int MN = 180278;


    /**
     * Lets "repoEnvironmentModules" be either a JSON array or a single object. Each element goes
     * through context.deserialize, which reaches MyEmDs because parseLe registers both adapters on
     * the same builder.
     */
    static class MyDs implements JsonDeserializer<List<Em>>
    {
        @Override
        public List<Em> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            List<Em> list = new ArrayList<>();
            // An array gives one Em per element, in array order; any other element is read as one
            // object and wrapped in a one-element list.
            if (json instanceof JsonArray)
            {
                for (JsonElement je : (JsonArray) json)
                    list.add(context.deserialize(je, Em.class));
                return list;
            }
            list.add(context.deserialize(json, Em.class));
            return list;
        }
    }

    /**
     * Builds an Em by hand from the four named members, without using field annotations. A missing
     * member makes obj.get return null, so the getAs call throws NullPointerException instead of
     * JsonParseException.
     */
    static class MyEmDs implements JsonDeserializer<Em>
    {
        /**
         * The pattern has no time zone, so the expiry is read in the JVM default zone. This one
         * static instance is shared by every call.
         */
        private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
        @Override
        public Em deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            final JsonObject obj = json.getAsJsonObject();
            final Em em = new Em();
            em.licenseKey = obj.get("licenseKey").getAsString();
            em.moduleId = obj.get("moduleId").getAsString();
            em.usageNumber = obj.get("usageNumber").getAsShort();
            try
            {
                // substring(0, 19) keeps exactly the "yyyy-MM-ddTHH:mm:ss" prefix and drops any
                // fractional seconds or zone suffix that follow. A value shorter than 19
                // characters throws StringIndexOutOfBoundsException, which is not wrapped.
                em.expireDate = df.parse(obj.get("expireDate").getAsString().substring(0, 19));
            }
            catch (ParseException ex)
            {
                // Only the ParseException is turned into a JsonParseException; the module id is
                // added to the message so the bad entry can be found.
                throw new JsonParseException("Error parsing expire date for " + em.moduleId, ex);
            }
            return em;
        }
    }

    /**
     * Holds one row of table l: id i, client c, scope s, product p, version v and the ol flag.
     * Columns ud and xcd are not carried. lm1 also creates instances with only the id set, for
     * rows it has just inserted.
     */
    static class L 
    {
        private long id;
        private String clientId;
        private String scope;
        private String product;
        private String version;
        private String disabled;
        
        public L() 
        {
            
        }

        /**
         * Reads the columns by name, so it works with "SELECT *". The id is read with getInt and
         * widened to long.
         */
        public L(ResultSet rs) throws SQLException 
        {
            id = rs.getInt("i");
            clientId = rs.getString("c");
            scope = rs.getString("s");
            product = rs.getString("p");
            version = rs.getString("v");
            disabled = rs.getString("ol");
        }
        public long getI() 
        {
            return id;
        }
        public String getC() 
        {
            return clientId;
        }
        public String getS() 
        {
            return scope;
        }

        public String getP() 
        {
            return product;
        }

        public String getV() 
        {
            return version;
        }

        public String getOl() 
        {
            return disabled;
        }

        public void setI(long id)
        {
            this.id = id;
        }

        public void setC(String clientId) 
        {
            this.clientId = clientId;
        }

        public void setS(String scope) 
        {
            this.scope = scope;
        }

        public void setP(String product) 
        {
            this.product = product;
        }

        public void setV(String version) 
        {
            this.version = version;
        }

        public void setOl(String disabled) 
        {
            this.disabled = disabled;
        }

        /**
         * Compares all six fields, with null-aware string comparison for the five text fields.
         */
        @Override
        public boolean equals(Object o) 
        {
            if (o == this) return true;
            if (!(o instanceof L)) return false;
            final L other = (L) o;
            // The canEqual call on the other object lets a subclass refuse equality with a plain
            // L, which keeps equals symmetric.
            if (!other.canEqual(this)) return false;
            if (this.getI() != other.getI()) return false;
            final Object this$clientId = this.getC();
            final Object other$clientId = other.getC();
            if (this$clientId == null ? other$clientId != null : !this$clientId.equals(other$clientId)) return false;
            final Object this$scope = this.getS();
            final Object other$scope = other.getS();
            if (this$scope == null ? other$scope != null : !this$scope.equals(other$scope)) return false;
            final Object this$product = this.getP();
            final Object other$product = other.getP();
            if (this$product == null ? other$product != null : !this$product.equals(other$product)) return false;
            final Object this$version = this.getV();
            final Object other$version = other.getV();
            if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
            final Object this$disabled = this.getOl();
            final Object other$disabled = other.getOl();
            if (this$disabled == null ? other$disabled != null : !this$disabled.equals(other$disabled)) return false;
            return true;
        }
        protected boolean canEqual(Object other) 
        {
            return other instanceof L;
        }
        @Override
        public int hashCode() 
        {
            // Multiplier 59, with 43 for null fields. This matches equals, so equal objects give
            // equal hashes.
            final int PRIME = 59;
            int result = 1;
            final long $id = this.getI();
            // Folds the 64-bit id into an int by XORing its high and low halves; for id 5 the high
            // half is 0, so it adds 5.
            result = result * PRIME + (int) ($id >>> 32 ^ $id);
            final Object $clientId = this.getC();
            result = result * PRIME + ($clientId == null ? 43 : $clientId.hashCode());
            final Object $scope = this.getS();
            result = result * PRIME + ($scope == null ? 43 : $scope.hashCode());
            final Object $product = this.getP();
            result = result * PRIME + ($product == null ? 43 : $product.hashCode());
            final Object $version = this.getV();
            result = result * PRIME + ($version == null ? 43 : $version.hashCode());
            final Object $disabled = this.getOl();
            result = result * PRIME + ($disabled == null ? 43 : $disabled.hashCode());
            return result;
        }

        @Override
        public String toString() 
        {
            return "Lm.L(i=" + this.getI() + ", c=" + this.getC() + ", s=" + this.getS() + ", p=" + this.getP() + ", v=" + this.getV() + ", ol=" + this.getOl() + ")";
        }
    }

    public static class Le 
    {
        @SerializedName("library")
        private String library;
        @SerializedName("piva")
        private String piva;
        @SerializedName("updateDate")
        private Date updateDate;
        @SerializedName("repoEnvironmentModules")
        private List<Em> modules;
        @SerializedName("clientId")
        private String clientId;        
        
        public String getN() 
        {
            return library;
        }
        public String getP() 
        {
            return piva;
        }

        public Date getUd() 
        {
            return updateDate;
        }

        public List<Em> getEms() 
        {
            return modules;
        }

        public String getC() 
        {
            return clientId;
        }

        public void setN(String library) 
        {
            this.library = library;
        }

        public void setP(String piva) 
        {
            this.piva = piva;
        }

        public void setUd(Date updateDate) 
        {
            this.updateDate = updateDate;
        }

        public void setEms(List<Em> modules) 
        {
            this.modules = modules;
        }

        public void setC(String clientId) 
        {
            this.clientId = clientId;
        }

        /**
         * Overrides Object.equals without the annotation. The modules are compared with
         * List.equals, so two environments that list the same modules in a different order are not
         * equal.
         */
        public boolean equals(Object o) 
        {
            if (o == this) return true;
            if (!(o instanceof Le)) return false;
            final Le other = (Le) o;
            if (!other.canEqual(this)) return false;
            final Object this$library = this.getN();
            final Object other$library = other.getN();
            if (this$library == null ? other$library != null : !this$library.equals(other$library)) return false;
            final Object this$piva = this.getP();
            final Object other$piva = other.getP();
            if (this$piva == null ? other$piva != null : !this$piva.equals(other$piva)) return false;
            final Object this$updateDate = this.getUd();
            final Object other$updateDate = other.getUd();
            if (this$updateDate == null ? other$updateDate != null : !this$updateDate.equals(other$updateDate)) return false;
            final Object this$modules = this.getEms();
            final Object other$modules = other.getEms();
            if (this$modules == null ? other$modules != null : !this$modules.equals(other$modules)) return false;
            final Object this$clientId = this.getC();
            final Object other$clientId = other.getC();
            if (this$clientId == null ? other$clientId != null : !this$clientId.equals(other$clientId)) return false;
            return true;
        }
        protected boolean canEqual(Object other) 
        {
            return other instanceof Le;
        }
        /**
         * Uses the same 59 and 43 scheme as L, over the same five fields that equals uses.
         */
        public int hashCode() 
        {
            final int PRIME = 59;
            int result = 1;
            final Object $library = this.getN();
            result = result * PRIME + ($library == null ? 43 : $library.hashCode());
            final Object $piva = this.getP();
            result = result * PRIME + ($piva == null ? 43 : $piva.hashCode());
            final Object $updateDate = this.getUd();
            result = result * PRIME + ($updateDate == null ? 43 : $updateDate.hashCode());
            final Object $modules = this.getEms();
            result = result * PRIME + ($modules == null ? 43 : $modules.hashCode());
            final Object $clientId = this.getC();
            result = result * PRIME + ($clientId == null ? 43 : $clientId.hashCode());
            return result;
        }
        public String toString() 
        {
            return "Lm.Le(n=" + this.getN() + ", p=" + this.getP() + ", ud=" + this.getUd() + ", ems=" + this.getEms() + ", c=" + this.getC() + ")";
        }
    }

    /**
     * Sottostante di Le
     */
    public static class Em 
    {
        /**
         * Module identifier. In table em it is unique within one environment, because of UNIQUE(e,
         * m).
         */
        @SerializedName("moduleId")
        private String moduleId;
        /**
         * Allowed use count, kept as a short to match the SMALLINT column un; lm4 returns it
         * widened to int.
         */
        @SerializedName("usageNumber")
        private short usageNumber;
        @SerializedName("expireDate")
        private Date expireDate;
        /**
         * Expected to be the 64-character lowercase hex SHA-256 digest that matchesLicense
         * rebuilds; the comparison is exact and case-sensitive.
         */
        @SerializedName("licenseKey")
        private String licenseKey;

        public String getM() 
        {
            return moduleId;
        }
        public short getUn() 
        {
            return usageNumber;
        }
        public Date getEd() 
        {
            return expireDate;
        }

        public String getK() 
        {
            return licenseKey;
        }

        public void setM(String moduleId) 
        {
            this.moduleId = moduleId;
        }

        public void setUn(short usageNumber) 
        {
            this.usageNumber = usageNumber;
        }

        public void setEd(Date expireDate) 
        {
            this.expireDate = expireDate;
        }

        public void setK(String licenseKey) 
        {
            this.licenseKey = licenseKey;
        }

        public boolean equals(Object o) 
        {
            if (o == this) return true;
            if (!(o instanceof Em)) return false;
            final Em other = (Em) o;
            if (!other.canEqual(this)) return false;
            final Object this$moduleId = this.getM();
            final Object other$moduleId = other.getM();
            if (this$moduleId == null ? other$moduleId != null : !this$moduleId.equals(other$moduleId)) return false;
            // usageNumber is a primitive short, so it is compared with != instead of with a
            // null-aware equals.
            if (this.getUn() != other.getUn()) return false;
            final Object this$expireDate = this.getEd();
            final Object other$expireDate = other.getEd();
            if (this$expireDate == null ? other$expireDate != null : !this$expireDate.equals(other$expireDate)) return false;
            final Object this$licenseKey = this.getK();
            final Object other$licenseKey = other.getK();
            if (this$licenseKey == null ? other$licenseKey != null : !this$licenseKey.equals(other$licenseKey)) return false;
            return true;
        }
        protected boolean canEqual(Object other) 
        {
            return other instanceof Em;
        }
        public int hashCode() 
        {
            final int PRIME = 59;
            int result = 1;
            final Object $moduleId = this.getM();
            result = result * PRIME + ($moduleId == null ? 43 : $moduleId.hashCode());
            // The short value is added directly, with no null substitute, because a primitive
            // cannot be null.
            result = result * PRIME + this.getUn();
            final Object $expireDate = this.getEd();
            result = result * PRIME + ($expireDate == null ? 43 : $expireDate.hashCode());
            final Object $licenseKey = this.getK();
            result = result * PRIME + ($licenseKey == null ? 43 : $licenseKey.hashCode());
            return result;
        }
        public String toString() 
        {
            return "Lm.Em(m=" + this.getM() + ", un=" + this.getUn() + ", ed=" + this.getEd() + ", k=" + this.getK() + ")";
        }
    }

    /**
     * Root of the JSON document: an object whose "RepoEnvironment" member is an array of
     * environments. parseLe reads only its first element.
     */
    public static class LeWrapper 
    {
        @SerializedName("RepoEnvironment")
        private List<Le> repoEnvironments;
        public List<Le> getLe() 
        {
            return repoEnvironments;
        }
        public void setLe(List<Le> repoEnvironments) 
        {
            this.repoEnvironments = repoEnvironments;
        }
        @Override
        public boolean equals(Object o) 
        {
            if (o == this) return true;
            if (!(o instanceof LeWrapper)) return false;
            final LeWrapper other = (LeWrapper) o;
            if (!other.canEqual(this)) return false;
            final Object this$repoEnvironments = this.getLe();
            final Object other$repoEnvironments = other.getLe();
            if (this$repoEnvironments == null ? other$repoEnvironments != null : !this$repoEnvironments.equals(other$repoEnvironments)) return false;
            return true;
        }
        protected boolean canEqual(Object other) 
        {
            return other instanceof LeWrapper;
        }
        @Override
        public int hashCode() 
        {
            final int PRIME = 59;
            int result = 1;
            final Object $repoEnvironments = this.getLe();
            result = result * PRIME + ($repoEnvironments == null ? 43 : $repoEnvironments.hashCode());
            return result;
        }
        @Override
        public String toString() 
        {
            return "Lm.LeWrapper(le=" + this.getLe() + ")";
        }
    }

    /**
     * Opened on first use by getConnection and set back to null by close, so a call made after
     * close opens a new connection.
     */
    private Connection conn;

    /**
     * Path appended to "jdbc:sqlite:". The no-argument constructor uses DDN, which is relative to
     * the working directory.
     */
    private final String dbFile;
    
    public Lm() 
    {
        dbFile = DDN;
    }

    public Lm(String dbFile) 
    {
        this.dbFile = dbFile;
    }

    /**
     * Only concatenates strings and runs no SQL. The result is baseUrl + "/supply/" + product +
     * "/" + version + "/" + scope + "/0/clid2/" + clientId + "/" + key. Each value is appended
     * exactly as given, so it must already be valid path text.
     */
    public String lm0(String baseUrl, String product, String version,
            String scope, String clientId, String key) throws SQLException 
    {
        final StringBuilder url = new StringBuilder(baseUrl);
        url.append("/supply");
        url.append("/");
        url.append(product);
        url.append("/");
        url.append(version);
        url.append("/");
        url.append(scope);
        url.append("/");
        // new Date(0).getTime() is 0, so this segment is always the text "0".
        url.append(Long.toString(new Date(0).getTime()));
        url.append("/clid2/");
        url.append(clientId);
        url.append("/");
        url.append(key);
        return url.toString();
    }

    /**
     * Opens the connection lazily and then reuses it. The Class.forName failure is only printed,
     * and DriverManager.getConnection is still tried.
     */
    Connection getConnection() throws SQLException 
    {
        if (conn == null) 
        {
            try 
            {
                Class.forName("org.sqlite.JDBC");
            }
            catch (final ClassNotFoundException ex) 
            {
                System.err.println("Non è possibile, siamo dentro il jar del driver");
            }
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            try(Statement stmt = conn.createStatement()) 
            {
                stmt.executeUpdate("PRAGMA foreign_keys = true");
            }
        }
        return conn;
    }

    /**
     * Does nothing if table l already exists. Otherwise it creates l, le and em, and then p if
     * that is missing, all on one statement.
     */
    void createTables() throws SQLException 
    {
        try (Statement stmt = getConnection().createStatement()) 
        {
            if (hasTable(stmt)) 
            {
                return;
            }
            // In table l, ol defaults to '0', the value every read query filters on. ud receives
            // epoch milliseconds from lm1, and xcd stays null until assignCheckDates writes a
            // check date.
            stmt.executeUpdate("CREATE TABLE l ("
                    + "i INTEGER PRIMARY KEY,"
                    + "c CHAR(10) NOT NULL,"
                    + "s VARCHAR(100) NOT NULL,"
                    + "p CHAR NOT NULL,"
                    + "v NOT NULL,"
                    + "ol CHAR(1) NOT NULL DEFAULT '0',"
                    + "ud TIMESTAMP NOT NULL,"
                    + "xcd BLOB"
                    + ")");
            // le rows belong to one l row; deleting that l row removes them through the cascade.
            stmt.executeUpdate("CREATE TABLE le ("
                    + "i INTEGER PRIMARY KEY,"
                    + "l INTEGER NOT NULL,"
                    + "n VARCHAR(10) NOT NULL,"
                    + "p VARCHAR(20) NOT NULL,"
                    + "ol CHAR(1) NOT NULL DEFAULT '0',"
                    + "ud TIMESTAMP NOT NULL,"
                    + "FOREIGN KEY(l) REFERENCES l(i) ON DELETE CASCADE ON UPDATE NO ACTION"
                    + ")");
            // UNIQUE(e, m) makes a repeated module id within one environment fail its insert,
            // which makes lm1 roll back.
            stmt.executeUpdate("CREATE TABLE em (" 
                    + "i INTEGER PRIMARY KEY,"
                    + "e INTEGER NOT NULL,"
                    + "m VARCHAR(50) NOT NULL,"
                    + "un SMALLINT NOT NULL,"
                    + "d DATE NOT NULL,"
                    + "k VARCHAR(256) NOT NULL,"
                    + "FOREIGN KEY(e) REFERENCES le(i) ON DELETE CASCADE ON UPDATE NO ACTION,"
                    + "UNIQUE (e,m)"
                    + ")");
            
            // On a fresh database p is created here with the current DBV. Because of that,
            // upgradeCheckDates, which runs its migration only when p is missing, skips it.
            if (!hasTable(stmt, "p"))
                createParameterTable(stmt);
        }
    }
    
    /**
     * A key/value table seeded with the schema version, so a newly created database counts as
     * current in checkUpgrade.
     */
    void createParameterTable(Statement stmt) throws SQLException
    {
        stmt.executeUpdate("CREATE TABLE p (k VARCHAR(100) PRIMARY KEY,v VARCHAR(100) NOT NULL)");
        stmt.executeUpdate(String.format("INSERT INTO p(k, v) VALUES('%s', '%s')", P_DBV, DBV));
    }

    /**
     * The presence of table l is used as the sign that the schema exists.
     */
    boolean hasTable(Statement stmt) throws SQLException 
    {
        return hasTable(stmt, "l");
    }
    
    boolean hasTable(Statement stmt, String tableName) throws SQLException 
    {
        // Looks the name up in sqlite_master and returns true if at least one row exists.
        // tableName is placed inside quotes with String.format, so it must be a plain identifier
        // with no quote characters.
        try (final ResultSet rs = stmt.executeQuery(String.format("SELECT 1 FROM sqlite_master WHERE type='table' AND name='%s'", tableName)))
        {
            return rs.next();
        }
    }

    /**
     * Replaces the stored environments for product, scope and version with the ones in gs, in one
     * transaction. It deletes the matching environments under enabled licenses and deletes
     * disabled licenses. It then inserts license, environment and module rows, removes existing
     * licenses that are left with no environment, and assigns new check dates. Any failure rolls
     * back every step.
     */
    public void lm1(String scope, String product, String version, List<String> gs) throws SQLException 
    {
        // Migrates the schema before anything is read or written.
        checkUpgrade();
        final List<Le> les = new ArrayList<>();
        // Each JSON string yields only its first environment. A parse error throws here, before
        // auto-commit is changed, so no transaction has begun.
        for (String g : gs)
            les.add(parseLe(g));

        // The original auto-commit mode is restored in the finally block whatever the outcome.
        final boolean autoCommitWasOn = getConnection().getAutoCommit();
        try 
        {
            if (autoCommitWasOn) 
            {
                getConnection().setAutoCommit(false);
            }
            // Maps a client id to its enabled l row for this product, scope and version. Rows
            // inserted later are added too, so they can be reused and given check dates.
            final Map<String, L> byClientId = new HashMap<>();
            try 
            {
                // Rows come newest ud first. If one client id has several rows, each put
                // overwrites the last, so the map ends up with the oldest row.
                try (final PreparedStatement qStmt = getConnection()
                        .prepareStatement("SELECT * FROM l " + "WHERE l.p = ? AND l.s = ? AND l.v = ? "
                                + "ORDER BY ud DESC")) 
                {
                    qStmt.setString(1, product);
                    qStmt.setString(2, scope);
                    qStmt.setString(3, version);
                    try (final ResultSet rs = qStmt.executeQuery()) 
                    {
                        try (final PreparedStatement dLeStmt = getConnection()
                                .prepareStatement("DELETE FROM le WHERE le.l = ? AND le.n = ?") //la libreria
                                ; final PreparedStatement deleteLicenseStmt = getConnection()
                                .prepareStatement("DELETE FROM l WHERE l.i = ?")) 
                        {
                            while (rs.next()) 
                            {
                                final L l = new L(rs);
                                // The query already limits s and v to the arguments, so in
                                // practice only rows with ol "1" take this branch. Deleting them
                                // also removes their le and em rows through the cascade.
                                if (l.disabled.equals("1")
                                        || !l.scope.equals(scope) || !l.version.equals(version)) 
                                {
                                    deleteLicenseStmt.setLong(1, l.id);
                                    deleteLicenseStmt.addBatch();
                                } 
                                else 
                                {
                                    // For each incoming environment, deletes the le row with the
                                    // same library under this license; its em rows go with it
                                    // through the cascade. Environments whose library is not in
                                    // the input are kept.
                                    for (final Le le : les)
                                    {
                                        dLeStmt.setLong(1, l.id);
                                        dLeStmt.setString(2, le.library);
                                        dLeStmt.executeUpdate();
                                    }
                                    byClientId.put(l.clientId, l);
                                }
                            }
                            // The deletes for disabled licenses run once, after the result set has
                            // been fully read.
                            deleteLicenseStmt.executeBatch();
                        }
                    }
                }
            } 
            catch (final SQLiteException ex) 
            {
                // On first use the tables do not exist yet. The tables are then created and the
                // run continues with an empty byClientId, so every environment gets a new license
                // row.
                if (!ex.getMessage().contains("no such table")) 
                {
                    throw ex;
                }
                createTables();
            }

            // Starts as every existing license and loses each client id that appears in the input.
            // What is left are licenses whose remaining environments may have been emptied above.
            final Map<String, L> byClientIdCopy = new HashMap<>(byClientId);
            try (final PreparedStatement iLStmt = getConnection()
                    .prepareStatement("INSERT INTO l(c,s,p,v,ud) VALUES (?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS) 
                ; final PreparedStatement iLeStmt = getConnection()
                    .prepareStatement("INSERT INTO le(l,n,p,ud) VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS) //libreria
                ; final PreparedStatement iEmStmt = getConnection().prepareStatement("INSERT INTO em(e,m,un,d,k) VALUES (?,?,?,?,?)")) 
            {
                for (final Le le : les) 
                {
                    long li = -1;
                    // A license row already exists for this client, so its id is reused and no new
                    // l row is inserted.
                    if (byClientId.containsKey(le.clientId)) 
                    {
                        final L l = byClientId.get(le.clientId);
                        li = l.id;
                        byClientIdCopy.remove(le.clientId);
                    } 
                    else 
                    {
                        // Creates a new license row with ud set to the current time in
                        // milliseconds; ol takes its default '0' and xcd stays null.
                        iLStmt.setString(1, le.clientId);
                        iLStmt.setString(2, scope);
                        iLStmt.setString(3, product);
                        iLStmt.setString(4, version);
                        iLStmt.setLong(5, new Date().getTime());
                        iLStmt.executeUpdate();
                        try (final ResultSet rs = iLStmt.getGeneratedKeys()) 
                        {
                            if (!rs.next()) 
                            {
                                throw new RuntimeException("Non recupero la chiave della testata della licenza " +
                                        le.clientId);
                            }
                            li = rs.getLong(1);
                        }
                        // Only the id is set. That is enough for assignCheckDates and for later
                        // environments of the same client in this call.
                        final L l = new L();
                        l.id = li;
                        // Storing the new row means a second environment for the same client in
                        // this call reuses it instead of inserting another.
                        byClientId.put(le.clientId, l);
                    }
                    
                    iLeStmt.setLong(1, li);
                    iLeStmt.setString(2, le.library);
                    iLeStmt.setString(3, le.piva);
                    // updateDate must be non-null; a null here throws NullPointerException and the
                    // whole update rolls back.
                    iLeStmt.setLong(4, le.updateDate.getTime());
                    iLeStmt.executeUpdate();
                    long lei;
                    try (final ResultSet rs = iLeStmt.getGeneratedKeys()) 
                    {
                        if (!rs.next()) 
                        {
                            throw new RuntimeException(String.format("Non recupero la chiave dell'ambiente %s per la licenza %s ", le.library, le.clientId));
                        }
                        lei = rs.getLong(1);
                    }
                    
                    // modules must be non-null, and each expireDate too, or the loop throws and
                    // the transaction rolls back.
                    for (final Em em : le.modules) 
                    {
                        iEmStmt.setLong(1, lei);
                        iEmStmt.setString(2, em.moduleId);
                        iEmStmt.setShort(3, em.usageNumber);
                        iEmStmt.setLong(4, em.expireDate.getTime());
                        iEmStmt.setString(5, em.licenseKey);
                        iEmStmt.addBatch();
                    }
                    // The module inserts run as one batch per environment, after its le row
                    // exists, because they need its generated key lei.
                    iEmStmt.executeBatch();
                }
            }
            // An existing license that no input environment named is deleted only if it has no le
            // rows left. For example, if client A had only library X and X is in the input under
            // another client, A's X row was deleted above, the count is 0, and A's l row is
            // deleted too.
            if (!byClientIdCopy.isEmpty()) 
            {
                try (final PreparedStatement leCount = getConnection()
                        .prepareStatement("SELECT count(1) FROM le WHERE le.l = ?") 
                    ; final PreparedStatement deleteLicenseStmt = getConnection()
                        .prepareStatement("DELETE FROM l WHERE l.i = ?")) 
                {
                    for (final L l : byClientIdCopy.values()) 
                    {
                        leCount.setLong(1, l.id);
                        try (final ResultSet rs = leCount.executeQuery()) 
                        {
                            if (rs.next()) 
                            {
                                if (rs.getInt(1) == 0) 
                                {
                                    deleteLicenseStmt.setLong(1, l.id);
                                    deleteLicenseStmt.addBatch();
                                    // These L objects were built from result rows, so clientId is
                                    // set. Removing them keeps assignCheckDates from writing to
                                    // deleted rows.
                                    byClientId.remove(l.clientId);
                                }
                            }
                        }
                    }
                    deleteLicenseStmt.executeBatch();
                }
            }
            // Gives every license kept or inserted in this call a new check date, inside the same
            // transaction.
            assignCheckDates(byClientId.values());
            getConnection().commit();
        } 
        catch (Exception ex) 
        {
            // Catches every exception, including RuntimeException, so nothing is half applied.
            // Rethrowing ex keeps its original type.
            getConnection().rollback();
            throw ex;
        } 
        finally 
        {
            getConnection().setAutoCommit(autoCommitWasOn);
        }
    }

    /**
     * Returns the ids of the modules usable for one library under enabled licenses and
     * environments whose expiry is later than ten days ago. Only rows whose key passes
     * matchesLicense are kept. A module found under several licenses appears once per license,
     * newest license first.
     */
    public List<String> lm2(String scope, String product, String version, String library) throws SQLException 
    {
        final List<String> retList = new ArrayList<>();
        try (final PreparedStatement stmt = getConnection().prepareStatement("SELECT l.c, le.p, em.m, em.d, em.un, em.k "
                + "FROM l "
                + "JOIN le ON le.l = l.i AND le.n = ? AND le.ol = '0' "
                + "JOIN em ON em.e = le.i AND em.d > ? "
                + "WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? "
                + "ORDER BY l.ud DESC, le.ud DESC"))
        {
            // ci teniamo dieci giorni di tolleranza dopo la scadenza della licenza
            final Calendar cal = Calendar.getInstance();
            // Column d holds epoch milliseconds written by lm1, so the cutoff is bound as
            // milliseconds too.
            cal.add(Calendar.DAY_OF_MONTH, -10);
            stmt.setString(1, library);
            stmt.setLong(2, cal.getTime().getTime());
            stmt.setString(3, scope);
            stmt.setString(4, product);
            stmt.setString(5, version);
            try (final ResultSet rs = stmt.executeQuery()) 
            {
                while (rs.next()) 
                {
                    final String clientId = rs.getString(1);
                    final String piva = rs.getString(2);
                    
                    final Em em = new Em();
                    em.moduleId = rs.getString(3);
                    // The stored value is turned back into a java.util.Date, so matchesLicense
                    // formats the same day that was hashed when the key was issued.
                    em.expireDate = new Date(rs.getDate(4).getTime());
                    em.usageNumber = rs.getShort(5);
                    em.licenseKey = rs.getString(6);

                    // Rows whose key does not match the rebuilt digest are dropped without notice.
                    if (matchesLicense(scope, product, clientId, library, piva, em))
                        retList.add(em.moduleId);
                }
            }
        }
        return retList;
    }

    /**
     * Builds a map from library to module id to expiry date for enabled licenses, with no expiry
     * filter; rows that fail matchesLicense are skipped. If the tables are missing it returns an
     * empty map instead of throwing.
     */
    public Map<String, Map<String, Date>> lm3(String scope, String product, String version) throws SQLException
    {
        Map<String, Map<String, Date>> envMap = null;
        try 
        {
            try (final PreparedStatement stmt = getConnection().prepareStatement("SELECT l.c, le.n, le.p, em.m, em.d, em.un, em.k "
                    + "FROM l "
                    + "LEFT JOIN le ON le.l = l.i AND le.ol = '0' "
                    + "LEFT JOIN em ON em.e = le.i "
                    + "WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? "
                    + "ORDER BY l.ud DESC, le.ud DESC"))
            {

                stmt.setString(1, scope);
                stmt.setString(2, product);
                stmt.setString(3, version);
                envMap = new HashMap<>();
                try (final ResultSet rs = stmt.executeQuery()) 
                {
                    while (rs.next()) 
                    {
                        final String clientId = rs.getString(1);

                        final String library = rs.getString(2);
                        final String piva = rs.getString(3);
                        
                        final Em em = new Em();
                        em.moduleId = rs.getString(4);
                        em.expireDate = new Date(rs.getDate(5).getTime());
                        em.usageNumber = rs.getShort(6);
                        em.licenseKey = rs.getString(7);

                        if (!matchesLicense(scope, product, clientId, library, piva, em))
                            continue;

                        final Map<String, Date> moduleMap;
                        // Rows come newest first, so when a module appears under several licenses
                        // for one library, the value from the last, oldest, row is the one kept.
                        if (envMap.containsKey(library)) 
                        {
                            moduleMap = envMap.get(library);
                        } 
                        else 
                        {
                            moduleMap = new HashMap<>();
                            envMap.put(library, moduleMap);
                        }
                        moduleMap.put(em.moduleId, em.expireDate);
                    }
                }
            }
        }
        catch(final SQLiteException ex)
        {
            // Collections.emptyMap() cannot be modified, unlike the HashMap returned in the normal
            // case.
            if (ex.getMessage().contains("no such table"))
                return Collections.emptyMap();
            throw ex;
        }
        
        return envMap;
    }

    /**
     * Same query and filtering as lm3, but the inner map holds each module's usage number instead
     * of its expiry date.
     */
    public Map<String, Map<String, Integer>> lm4(String scope, String product, String version) throws SQLException
    {
        Map<String, Map<String, Integer>> envMap = null;
        try 
        {
            try (final PreparedStatement stmt = getConnection().prepareStatement("SELECT l.c, le.n, le.p, em.m, em.d, em.un, em.k "
                    + "FROM l "
                    + "LEFT JOIN le ON le.l = l.i AND le.ol = '0' "
                    + "LEFT JOIN em ON em.e = le.i "
                    + "WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? "
                    + "ORDER BY l.ud DESC, le.ud DESC"))
            {

                stmt.setString(1, scope);
                stmt.setString(2, product);
                stmt.setString(3, version);
                envMap = new HashMap<>();
                try (final ResultSet rs = stmt.executeQuery()) 
                {
                    while (rs.next()) 
                    {
                        final String clientId = rs.getString(1);

                        final String library = rs.getString(2);
                        final String piva = rs.getString(3);
                        
                        final Em em = new Em();
                        em.moduleId = rs.getString(4);
                        em.expireDate = new Date(rs.getDate(5).getTime());
                        em.usageNumber = rs.getShort(6);
                        em.licenseKey = rs.getString(7);

                        if (!matchesLicense(scope, product, clientId, library, piva, em))
                            continue;

                        final Map<String, Integer> moduleMap;
                        if (envMap.containsKey(library)) 
                        {
                            moduleMap = envMap.get(library);
                        } 
                        else 
                        {
                            moduleMap = new HashMap<>();
                            envMap.put(library, moduleMap);
                        }
                        // The short usage number is widened to int for the map value.
                        moduleMap.put(em.moduleId, (int)em.usageNumber);
                    }
                }
            } 
        }
        catch(SQLiteException ex)
        {
            if (ex.getMessage().contains("no such table"))
                return Collections.emptyMap();
            throw ex;
        }
        
        return envMap;
    }

    /**
     * Returns true if a stored check date for a matching enabled license and environment is
     * already past. It also returns true if column xcd does not exist yet. Values that cannot be
     * decoded are printed and skipped, and false is returned when no past date is found.
     */
    public boolean lm5(String scope, String product, String version, String library, String piva) throws SQLException {
        // DISTINCT l.i means a license with several matching le rows is checked only once. The IS
        // NOT NULL filter means licenses without a check date never make this return true.
        try (final PreparedStatement stmt = getConnection().prepareStatement("SELECT xcd "
                + "FROM ("
                    + "SELECT DISTINCT l.i, l.xcd AS xcd "
                    + "FROM l "
                    + "LEFT JOIN le ON le.l = l.i "
                    + "WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? AND l.xcd IS NOT NULL "
                        + "AND le.n = ? and le.p = ? and le.ol = '0' "
                    + "ORDER BY l.ud DESC"
                + ")"))
        {
            stmt.setString(1, scope);
            stmt.setString(2, product);
            stmt.setString(3, version);
            stmt.setString(4, library);
            stmt.setString(5, piva);
            try (final ResultSet rs = stmt.executeQuery()) 
            {
                Date today = new Date();
                while (rs.next()) 
                {
                    try 
                    {
                        final Date checkDate = new Date(decryptCd(rs.getBytes(1)));
                        if (today.after(checkDate))
                        {
                            return true;
                        }
                    }
                    catch(NumberFormatException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch(final SQLiteException ex)
        {
            // "no such column" means upgradeCheckDates has not yet added xcd, which this method
            // treats the same as a past check date.
            if (ex.getMessage().contains("no such column"))
                return true;
            throw ex;
        }

        return false;
    }

    /**
     * For each matching enabled license whose check date is past, stores a new check date of
     * tomorrow at 01 hours. Licenses with a null xcd are left alone.
     */
    public void lm6(String scope, String product, String version, String library, String piva) throws SQLException {
        // Runs first so column xcd exists before the query refers to it.
        upgradeCheckDates();
        try (final PreparedStatement stmt = getConnection().prepareStatement("SELECT l.i, l.xcd FROM l "
                + "LEFT JOIN le ON le.l = l.i "
                + "WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? AND l.xcd IS NOT NULL "
                    + "AND le.n = ? and le.p = ? and le.ol = '0' "
                + "ORDER BY l.ud DESC"); 
            final PreparedStatement uCdStmt = getConnection().prepareStatement("UPDATE l SET xcd = ? WHERE i = ?")) 
            {
            stmt.setString(1, scope);
            stmt.setString(2, product);
            stmt.setString(3, version);
            stmt.setString(4, library);
            stmt.setString(5, piva);
            try (final ResultSet rs = stmt.executeQuery()) 
            {
                final Date today = new Date();
                final Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);
                // Only the hour is set, so the minutes and seconds of the current time are kept:
                // at 15:42:10 the new date is tomorrow at 01:42:10.
                cal.set(Calendar.HOUR_OF_DAY, 1);
                final Date tomorrow = cal.getTime();
                while (rs.next()) 
                {
                    try 
                    {
                        // The row is updated only if the decoded date is already before now, so
                        // dates still in the future are left as they are.
                        final Date checkDate = new Date(decryptCd(rs.getBytes(2)));
                        if (today.after(checkDate))
                        {
                            uCdStmt.setBytes(1, encryptCd(tomorrow.getTime()));
                            uCdStmt.setLong(2, rs.getLong(1));
                            uCdStmt.executeUpdate();
                        }
                    }
                    catch(NumberFormatException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            } 
        }
    }

    /**
     * Collects matching enabled licenses whose check date is past or not set and passes them to
     * assignCheckDates. Unlike lm6, it also covers rows with a null xcd and picks a new randomized
     * date instead of tomorrow.
     */
    public void lm7(String scope, String product, String version, String library, String piva) throws SQLException {
        upgradeCheckDates();

        final Collection<L> ls = new ArrayList<>();

        try (final PreparedStatement stmt = getConnection().prepareStatement("SELECT l.i, l.xcd FROM l "
                + "LEFT JOIN le ON le.l = l.i "
                + "WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? "
                    + "AND le.n = ? and le.p = ? and le.ol = '0'");) {
            stmt.setString(1, scope);
            stmt.setString(2, product);
            stmt.setString(3, version);
            stmt.setString(4, library);
            stmt.setString(5, piva);
            try (final ResultSet rs = stmt.executeQuery()) 
            {
                final Date today = new Date();
                while (rs.next()) 
                {
                    try 
                    {
                        final byte[] bytes = rs.getBytes(2);
                        boolean add=false;
                        // A null xcd means no date has been assigned yet, so the row is always
                        // taken.
                        if (bytes != null)
                        {
                            final Date checkDate = new Date(decryptCd(bytes));
                            add = today.after(checkDate);
                        }
                        else
                        {
                            add=true;
                        }
                        
                        if (add)
                        {
                            final L l = new L();
                            l.id = rs.getLong(1);
                            ls.add(l);
                        }
                    }
                    catch(NumberFormatException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // assignCheckDates is skipped when nothing qualifies, so it does not prepare an empty
        // batch.
        if (!ls.isEmpty())
            assignCheckDates(ls);
    }

    /**
     * Rebuilds the key as a SHA-256 digest over one string and compares it with em.licenseKey. The
     * string is the expiry as yyyyMMdd, module id, usage number, library, piva, scope, product,
     * client id and MN, in that order. A null argument is appended as "null". The date is
     * formatted in the default time zone, so only the calendar day counts.
     */
    static boolean matchesLicense(String scope, String product, String clientId, String library,
            String piva, Em em) {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException ex)
        {
            // Every Java platform must support SHA-256, so this branch is not expected to run.
            throw new RuntimeException(ex);
        }
   
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        
        final StringBuilder strToCrypt = new StringBuilder();
        strToCrypt.append(sdf.format(em.expireDate));
        strToCrypt.append(em.moduleId);
        strToCrypt.append(em.usageNumber);
        strToCrypt.append(library);
        strToCrypt.append(piva);
        strToCrypt.append(scope);
        strToCrypt.append(product);
        strToCrypt.append(clientId);        
        strToCrypt.append(MN);

        md.reset();
        // getBytes() uses the platform default charset, so text with non-ASCII characters can give
        // different digests on machines with different defaults.
        md.update(strToCrypt.toString().getBytes());
        final byte[] byteData = md.digest();
        final StringBuffer sb = new StringBuffer();
        for (byte element : byteData)
        {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so leading
            // zeros stay: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then
            // "ff". The result is always 64 lowercase characters.
            sb.append(Integer.toString((element & 0xff) + 0x100, 16).substring(1));
        }
        // A null licenseKey throws NullPointerException here.
        return em.licenseKey.equals(sb.toString());
    }
    
    /**
     * Safe to call more than once; the second call finds conn null and does nothing.
     */
    @Override
    public void close() throws SQLException 
    {
        if (conn != null) 
        {
            conn.close();
            conn = null;
        }
    }

    /**
     * Registers MyDs for List<Em> and MyEmDs for Em, then reads the wrapper and returns its first
     * environment. An empty or absent "RepoEnvironment" array makes this throw.
     */
    static Le parseLe(String json) 
    {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(new TypeToken<List<Em>>() {}.getType(), new MyDs());
        gsonBuilder.registerTypeAdapter(new TypeToken<Em>() {}.getType(), new MyEmDs());
        final Gson gson = gsonBuilder.create();
        final LeWrapper wrapper = gson.fromJson(json, LeWrapper.class);
        return wrapper.getLe().get(0);
    }
    
    /**
     * A one-time migration keyed on the absence of table p. It creates p, adds column xcd, and
     * moves each non-null value of the older column cd into xcd as encryptCd bytes, setting cd to
     * null. It needs table l and its cd column to exist.
     */
    void upgradeCheckDates() throws SQLException
    {
        try (final Statement stmt = getConnection().createStatement()) 
        {
            if (!hasTable(stmt, "p"))
            {
                createParameterTable(stmt);
                
                stmt.executeUpdate("ALTER TABLE l ADD COLUMN xcd BLOB");
                try (final ResultSet rs = stmt.executeQuery("SELECT i, cd FROM l WHERE cd IS NOT NULL"))
                {
                    try (final PreparedStatement updStmt = getConnection().prepareStatement("UPDATE l set cd = NULL, xcd = ? WHERE i = ?"))
                    {
                        while (rs.next())
                        {
                            try
                            {
                                long srcLong = rs.getLong(2); 
                                // A stored 0 is written as null, so it counts as no check date.
                                byte[] bytes = srcLong == 0 ? null : encryptCd(srcLong);
                                updStmt.setBytes(1, bytes);
                                updStmt.setLong(2, rs.getLong(1));
                                updStmt.executeUpdate();
                            }
                            catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }           
        }
    }
    
    /**
     * Runs only if table l exists. When p exists it reads the stored version and always rewrites
     * it to DBV, and rebuilds em when the version is below 2002000. When p is missing it rebuilds
     * em but does not write a version row.
     */
    void checkUpgrade() throws SQLException
    {
        try (final Statement stmt = getConnection().createStatement()) 
        {
            if (hasTable(stmt))
            {
                boolean updateP = false;
                boolean enlargeMcf = false;
                if (hasTable(stmt, "p"))
                {
                    long version;
                    try (final ResultSet rs = stmt.executeQuery(String.format("SELECT v FROM p WHERE k='%s'", P_DBV)))
                    {
                        rs.next();
                        final String valStr = rs.getString(1);
                        version = toVersionNumber(valStr);
                    }
                    // For example, "2.1.5" becomes 2001005, which is below 2002000, so table em is
                    // rebuilt.
                    if (version < 2002000L) //2.2.0
                        enlargeMcf = true;
                    updateP = true;
                }
                else
                    enlargeMcf = true;
                
                if (updateP || enlargeMcf)
                {
                    final boolean autoCommitWasOn = getConnection().getAutoCommit();
                    try 
                    {
                        if (autoCommitWasOn) 
                        {
                            getConnection().setAutoCommit(false);
                        }

                        // Removes em rows whose le row is gone, then le rows whose l row is gone.
                        // This must happen first, because the copy below goes into a table with
                        // enforced foreign keys and would reject orphan rows.
                        stmt.executeUpdate("DELETE FROM em WHERE e NOT IN (SELECT le.i FROM le AS le)");
                        stmt.executeUpdate("DELETE FROM le WHERE l NOT IN (SELECT l.i FROM l AS l)");

                        if (enlargeMcf)
                        {
                            // SQLite's ALTER TABLE cannot change a column definition, so em is
                            // rebuilt with the current definition, including k as VARCHAR(256), by
                            // create, copy, drop and rename.
                            stmt.executeUpdate("CREATE TABLE new_em ("
                                    + "i INTEGER PRIMARY KEY,"
                                    + "e INTEGER NOT NULL,"
                                    + "m VARCHAR(50) NOT NULL,"
                                    + "un SMALLINT NOT NULL,"
                                    + "d DATE NOT NULL,"
                                    + "k VARCHAR(256) NOT NULL,"
                                    + "FOREIGN KEY(e) REFERENCES le(i) ON DELETE CASCADE ON UPDATE NO ACTION,"
                                    + "UNIQUE (e,m)"
                                    + ")");
                            // SELECT * copies by column position, so the old em must have the same
                            // six columns in the same order.
                            stmt.executeUpdate("INSERT INTO new_em SELECT * FROM em");
                            stmt.executeUpdate("DROP TABLE em");
                            stmt.executeUpdate("ALTER TABLE new_em RENAME TO em");
                        }
                        
                        if (updateP)
                            stmt.executeUpdate(String.format("UPDATE p SET v = '%s' WHERE k = '%s'", DBV, P_DBV));
                        getConnection().commit();
                    }
                    catch (Exception ex)
                    {
                        getConnection().rollback();
                        throw ex;
                    }
                    finally
                    {
                        getConnection().setAutoCommit(autoCommitWasOn);
                    }
                }
            }
        }
    }
    
    /**
     * Pads the version to three parts and writes each as three digits, so "2.2" becomes 2, 2, 0,
     * then "002002000", then 2002000. Parts after the third are ignored, and a part that is not a
     * number throws NumberFormatException.
     */
    static long toVersionNumber(final String versionString)
    {
        List<String> versionParts = new ArrayList<>(Arrays.asList(versionString.split("\\.")));
        while (versionParts.size() < 3)
            versionParts.add("0");
        
        return Long.valueOf(String.format("%03d%03d%03d", Integer.valueOf(versionParts.get(0)), Integer.valueOf(versionParts.get(1)), Integer.valueOf(versionParts.get(2))));
    }
    
    /**
     * Writes one check date per license. The base is July 1 of this year at the current time of
     * day or, if that has passed, January 20 of next year. Each license gets the base plus a
     * random 0 to 29 days, stored as encryptCd bytes, and all updates run as one batch.
     */
    void assignCheckDates(Collection<L> ls) throws SQLException
    {
        upgradeCheckDates();
        Date now = new Date();
        try (final PreparedStatement uCdStmt = getConnection().prepareStatement("UPDATE l SET xcd = ? WHERE i = ?"))
        {
            Calendar checkDateCalendar = Calendar.getInstance();
            checkDateCalendar.set(Calendar.MONTH, Calendar.JULY);
            checkDateCalendar.set(Calendar.DAY_OF_MONTH, 1);
            if (checkDateCalendar.getTime().before(now))
            {
                checkDateCalendar.set(Calendar.DAY_OF_MONTH, 20);
                checkDateCalendar.set(Calendar.MONTH, Calendar.JANUARY);
                checkDateCalendar.add(Calendar.YEAR, 1);
            }
            final Date baseDate = checkDateCalendar.getTime();

            for (L l : ls)
            {
                // floor(random * 30) is an integer from 0 to 29, so each license's date falls
                // within 30 days of the base.
                checkDateCalendar.add(Calendar.DAY_OF_MONTH, (int)Math.floor((Math.random() * 30.0D)));

                try
                {
                    uCdStmt.setBytes(1, encryptCd(checkDateCalendar.getTimeInMillis()));
                }
                catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
                {
                    ex.printStackTrace();
                }
                uCdStmt.setLong(2, l.id);
                uCdStmt.addBatch();

                // Resets to the base so the random offsets do not add up from one license to the
                // next.
                checkDateCalendar.setTime(baseDate);
            }
            uCdStmt.executeBatch();
        }
    }
    
    /**
     * Passes the decimal text of d, as default-charset bytes, to D.e; the returned bytes are what
     * column xcd stores.
     */
    static byte[] encryptCd(long d) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
        return D.e(Long.toString(d).getBytes());
    }
    
    static long decryptCd(byte[] bytes) throws NumberFormatException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
        // The inverse of encryptCd: the bytes from D.d are read as decimal text. Anything that is
        // not a whole number throws NumberFormatException, which every caller catches.
        return Long.parseLong(new String(D.d(bytes)));
    }
    
    /**
     * Restituisce un istante intermedio tra i due se distano più di un anno,
     * altrimenti -1.
     */
    static long getIntermediateTime(long lowerMillis, long higherMillis) 
    {
        // Example: with a gap of 2.5 years, yearNum is 2 and the result is lowerMillis plus one
        // third of the gap. yearMillis is fixed at 365 days, and a gap of exactly one year returns
        // -1 because the test is strict. The result is never beyond the midpoint.
        if (lowerMillis < 0 || higherMillis < 0) 
        {
            throw new IllegalArgumentException("Time millis must be positive");
        }
        if (lowerMillis > higherMillis) 
        {
            throw new IllegalArgumentException("First argument must be <= second argument");
        }
        final long delta = higherMillis - lowerMillis;
        final long yearMillis = 365L * 24L * 3600L * 1000L;
        if (delta > yearMillis) 
        {
            final long yearNum = delta / yearMillis;
            return lowerMillis + delta / (yearNum + 1);
        }
        return -1;
    }
}
