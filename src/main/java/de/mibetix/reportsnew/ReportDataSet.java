package de.mibetix.reportsnew;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import de.mibetix.reportsnew.cus.ReportBase;

/**
 * Reads data sets: runs each definition's SQL with its parameters and keeps all its rows.
 */
public class ReportDataSet extends ReportBase {

	/**
	 * One DataMap per definition, under the definition's name. A query that fails ends the reading
	 * as readTable does.
	 */
	public HashMap<String, DataMap> call(Connection connection, LinkedHashMap<String, ReportBase.IQuery> definitions) {
		HashMap<String, DataMap> maps = new HashMap<String, DataMap>();
		for (String name : definitions.keySet()) {
			final ReportBase.IQuery definition = definitions.get(name);
			final DataMap rows = new DataMap();
			maps.put(name, rows);
			readTable(connection, new ReportBase.IQuery() {
				public String getSql() {
					return definition.getSql();
				}

				public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
					definition.setPreparedStatementParams(ps);
				}

				public void processResult(ResultSet rs) throws SQLException {
					ResultSetMetaData meta = rs.getMetaData();
					DataMap.Row row = new DataMap.Row();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
					}
					rows.add(row);
				}

				public void process() {
				}
			});
		}
		return maps;
	}
}
