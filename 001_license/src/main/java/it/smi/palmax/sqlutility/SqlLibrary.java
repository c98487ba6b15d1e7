package it.smi.palmax.sqlutility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * L'unica connessione JDBC al database degli ambienti (DB2 for i: le librerie sono schemi e i nomi
 * senza virgolette sono maiuscoli). URL, utente e password dalle proprietà di sistema
 * sqlutility.jdbc.url, sqlutility.jdbc.user e sqlutility.jdbc.password.
 */
public class SqlLibrary {

	private static final SqlLibrary INSTANCE = new SqlLibrary();

	private Connection connection;

	private SqlLibrary() {
	}

	public static SqlLibrary getInstance() {
		return INSTANCE;
	}

	public synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(System.getProperty("sqlutility.jdbc.url"),
					System.getProperty("sqlutility.jdbc.user"), System.getProperty("sqlutility.jdbc.password"));
		}
		return connection;
	}

	public boolean existsTable(String library, String table) throws SQLException {
		try (ResultSet rs = getConnection().getMetaData().getTables(null, library.toUpperCase(),
				table.toUpperCase(), new String[] { "TABLE" })) {
			return rs.next();
		}
	}
}
