package de.mibetix.reportsnew;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import net.obj.transaction.TransactException;

/**
 * The business-unit filter of a report: a String of company_no;department_no;businessunit_no
 * entries separated by commas, such as "1;1;1,1;1;2". It selects the invoices of those business
 * units, an invoice's pos_cd being the unit's pos_cd_hint.
 */
public class FilterSqlObject {
	private String sql;
	private ArrayList<Integer> parameters = new ArrayList<Integer>();

	/**
	 * The filter for invoices under the given alias, or null for a null filter.
	 */
	public static FilterSqlObject getFilterSql(String alias, Object filter) throws TransactException {
		if (filter == null) {
			return null;
		}
		FilterSqlObject filterSql = new FilterSqlObject();
		StringBuilder units = new StringBuilder();
		for (String entry : filter.toString().split(",", -1)) {
			String[] numbers = entry.trim().split(";");
			if (numbers.length != 3) {
				throw new TransactException(14, "malformed BUSINESSUNIT_FILTER entry: " + entry);
			}
			for (String number : numbers) {
				try {
					filterSql.parameters.add(Integer.valueOf(number.trim()));
				} catch (NumberFormatException e) {
					throw new TransactException(14, "malformed BUSINESSUNIT_FILTER entry: " + entry);
				}
			}
			units.append(units.length() == 0 ? "" : " OR ").append("(fb.company_no = ? AND fb.department_no = ? AND fb.businessunit_no = ?)");
		}
		filterSql.sql = " AND " + alias + ".pos_cd IN (SELECT fb.pos_cd_hint FROM businessunits fb WHERE fb.tenant_no = " + alias
				+ ".tenant_no AND (" + units + ")) ";
		return filterSql;
	}

	/**
	 * The condition to append to a WHERE clause on the alias.
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * Binds the filter's values from nextIndex on and returns the index after them.
	 */
	public int setFilterParameter(PreparedStatement ps, int nextIndex) throws SQLException {
		for (Integer parameter : parameters) {
			ps.setInt(nextIndex++, parameter);
		}
		return nextIndex;
	}
}
