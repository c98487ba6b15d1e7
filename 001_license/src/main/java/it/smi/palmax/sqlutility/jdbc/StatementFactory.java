package it.smi.palmax.sqlutility.jdbc;

import it.smi.palmax.sqlutility.SqlLibrary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StatementFactory {

	private StatementFactory() {
	}

	/**
	 * Statement di sola lettura sulla connessione di SqlLibrary. Chiudere lo statement non chiude la
	 * connessione.
	 */
	public static Statement newReadOnlyStatement() throws SQLException {
		return SqlLibrary.getInstance().getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}
}
