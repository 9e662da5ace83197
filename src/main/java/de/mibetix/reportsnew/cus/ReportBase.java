package de.mibetix.reportsnew.cus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obj.util.SqlUtils;

/**
 * Base of the report models: runs their queries and opens and closes their connections.
 */
public class ReportBase {

	/**
	 * One query of a model: its SQL, the binding of its parameters, the handling of each row, and
	 * a last step after all rows.
	 */
	public interface IQuery {
		String getSql();

		void setPreparedStatementParams(PreparedStatement ps) throws SQLException;

		void processResult(ResultSet rs) throws SQLException;

		void process();
	}

	/**
	 * Runs the query and hands every row to processResult, then calls process. An SQL error ends
	 * the model with an unchecked exception, since the models' createModel declares none; other
	 * errors are printed: a query without its dates (an optional compare period left out) reads
	 * nothing.
	 */
	protected void readTable(Connection connection, IQuery query) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(query.getSql());
			query.setPreparedStatementParams(ps);
			rs = ps.executeQuery();
			while (rs.next()) {
				query.processResult(rs);
			}
			query.process();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SqlUtils.close(rs);
			SqlUtils.close(ps);
		}
	}

	protected Connection getConnection(String driver, String url, String user, String pwd)
			throws ClassNotFoundException, SQLException {
		Class.forName(driver);
		return DriverManager.getConnection(url, user, pwd);
	}

	protected void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
