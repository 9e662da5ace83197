package de.mibetix.pos.reporting.bv;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import net.obj.transaction.XMLPrintWriter;
import net.obj.util.SqlUtils;

/**
 * The SQL of the business comparison reports (Betriebsvergleich) that does not go through a model.
 */
public class BetriebsvergleichSqls {

	/** The salon's invoices (alias h) in a date range: tenant, pos_cd, from and to are bound. */
	private static final String SALON_INVOICES = " h.tenant_no = ? AND h.pos_cd = ?"
			+ " AND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";

	/** The visits (invoices with a customer number) and the distinct customers of the salon's invoices. */
	private static final String VISITS = "SELECT count(h.customer_no) cnt_visits, count(DISTINCT h.customer_no) cnt_customers"
			+ " FROM sales_invs h WHERE" + SALON_INVOICES;

	/**
	 * Where an invoice h names its employees: the operating employees in the work records of its
	 * delivery, the consulting employee on its positions. Each entry: table w, join to h, employee
	 * column.
	 */
	private static final String[] OPERATING = { "sales_dln_pos_work_records w",
			"w.tenant_no = h.tenant_no AND w.pos_cd = h.pos_cd AND w.sales_dln_id = h.sales_dln_id", "w.operating_employee_no" };
	private static final String[] CONSULTING = { "sales_inv_positions w",
			"w.tenant_no = h.tenant_no AND w.pos_cd = h.pos_cd AND w.sales_inv_id = h.sales_inv_id", "w.employee_no" };

	/**
	 * The SQL here needs no variant per installation; the callers take the concatenation operator
	 * from getDBConcatenator.
	 */
	public BetriebsvergleichSqls(boolean isPlanet) {
	}

	/**
	 * The string concatenation operator of the database: the planet installation runs SQL Server
	 * (+), the others a database with the standard ||.
	 */
	public String getDBConcatenator(boolean isPlanet) {
		return isPlanet ? "+" : "||";
	}

	/**
	 * Writes an element elementName with one row: the visits (the salon's invoices in the range
	 * that carry a customer number) and the distinct customers who made them.
	 */
	public void readCustomerVisits(XMLPrintWriter writer, Connection c, String elementName, Integer tenantNo, String posCd, Date from,
			Date to, String key) throws IOException {
		writer.println("<" + elementName + ">");
		readCustomerVisitsData(writer, c, tenantNo, posCd, from, to, key);
		writer.println("</" + elementName + ">");
	}

	/**
	 * The visits row of readCustomerVisits without the element, tagged with key when it is set.
	 */
	public void readCustomerVisitsData(XMLPrintWriter writer, Connection c, Integer tenantNo, String posCd, Date from, Date to,
			String key) throws IOException {
		writeRows(writer, c, VISITS, key, tenantNo, posCd, from, to);
	}

	/**
	 * The visits row counting only the invoices with a position of employeeNo: as operating
	 * employee (work records) in modus 1, as consulting employee in modus 2.
	 */
	public void readCustomerVisitsForDataEmployee(XMLPrintWriter writer, Connection c, Integer tenantNo, String posCd, Date from,
			Date to, int modus, Integer employeeNo, String key) throws IOException {
		String[] emp = modus == 2 ? CONSULTING : OPERATING;
		writeRows(writer, c, VISITS + " AND EXISTS (SELECT 1 FROM " + emp[0] + " WHERE " + emp[1] + " AND "
				+ emp[2] + " = ?)", key, tenantNo, posCd, from, to, employeeNo);
	}

	/**
	 * The operating employees who worked at the salon in the range, with their work factor.
	 */
	public void readAMAEmployeeWorkingFactorData(XMLPrintWriter writer, Connection c, Integer tenantNo, String posCd, Date from,
			Date to, int modus, Integer employeeNo, String key) throws IOException {
		readEmployeeWorkingFactorData(writer, c, OPERATING, tenantNo, posCd, from, to, modus, employeeNo, key);
	}

	/**
	 * The consulting employees who sold at the salon in the range, with their work factor.
	 */
	public void readLMAEmployeeWorkingFactorData(XMLPrintWriter writer, Connection c, Integer tenantNo, String posCd, Date from,
			Date to, int modus, Integer employeeNo, String key) throws IOException {
		readEmployeeWorkingFactorData(writer, c, CONSULTING, tenantNo, posCd, from, to, modus, employeeNo, key);
	}

	/**
	 * One row per employee of the salon's invoices in the range (in modus 1 or 2 only employeeNo),
	 * with the work factor of the contracts at that salon overlapping the range: the largest, 1.0
	 * when none, as BVReport's EmployeeQuery reads it.
	 */
	private void readEmployeeWorkingFactorData(XMLPrintWriter writer, Connection c, String[] emp, Integer tenantNo, String posCd,
			Date from, Date to, int modus, Integer employeeNo, String key) throws IOException {
		String sql = "SELECT x.employee_no, cast(max(coalesce(ec.work_factor, 1.0)) as DECIMAL(5,2)) work_factor FROM (SELECT DISTINCT h.tenant_no, h.pos_cd, "
				+ emp[2] + " employee_no FROM sales_invs h JOIN " + emp[0] + " ON " + emp[1] + " WHERE" + SALON_INVOICES + " AND " + emp[2]
				+ " IS NOT NULL" + (modus != 0 ? " AND " + emp[2] + " = ?" : "") + ") x"
				+ " LEFT JOIN businessunits b ON b.tenant_no = x.tenant_no AND b.pos_cd_hint = x.pos_cd"
				+ " LEFT JOIN employee_contracts ec ON ec.tenant_no = b.tenant_no AND ec.company_no = b.company_no"
				+ " AND ec.department_no = b.department_no AND ec.businessunit_no = b.businessunit_no AND ec.employee_no = x.employee_no"
				+ " AND cast(ec.valid_from as DATE) <= cast(? as DATE) AND cast(coalesce(ec.valid_to, CURRENT_TIMESTAMP) as DATE) >= cast(? as DATE)"
				+ " GROUP BY x.employee_no ORDER BY x.employee_no";
		if (modus != 0) {
			writeRows(writer, c, sql, key, tenantNo, posCd, from, to, employeeNo, to, from);
		} else {
			writeRows(writer, c, sql, key, tenantNo, posCd, from, to, to, from);
		}
	}

	/**
	 * Writes an element elementName with one row per period that has invoices of the salon in the
	 * range, in timeSort order. The fragments name the alias h for sales_invs: timeSelection and
	 * timeGroup select and group the period columns (year_value, month_value, ...), timeGroupAgg
	 * lists them, timeLabel and timeSort build the label and the order from them.
	 */
	public void readAvailableFrequences(XMLPrintWriter writer, Connection c, String elementName, Integer tenantNo, String posCd,
			Date from, Date to, String timeLabel, String timeSort, String timeGroup, String timeSelection, String timeGroupAgg)
			throws IOException {
		writer.println("<" + elementName + ">");
		writeRows(writer, c, "SELECT " + timeLabel + " label FROM (SELECT " + timeSelection + " FROM sales_invs h WHERE" + SALON_INVOICES
				+ " GROUP BY " + timeGroup + ") x GROUP BY " + timeGroupAgg + " ORDER BY " + timeSort, null, tenantNo, posCd, from, to);
		writer.println("</" + elementName + ">");
	}

	/**
	 * Runs sql with the values bound in order (dates as timestamps) and writes each result row as a
	 * row element, with a label element holding key when key is set and one element per column.
	 * An SQL error reaches the caller as an IOException of the writing, after the rows written so far.
	 */
	private void writeRows(XMLPrintWriter writer, Connection c, String sql, String key, Object... values) throws IOException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i] instanceof Date ? new Timestamp(((Date) values[i]).getTime()) : values[i]);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				writer.println("<row>");
				if (key != null) {
					writer.println("<label>" + XMLPrintWriter.quoteString(key) + "</label>");
				}
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String name = md.getColumnLabel(i).toLowerCase();
					writer.println("<" + name + ">" + XMLPrintWriter.quoteString(rs.getString(i)) + "</" + name + ">");
				}
				writer.println("</row>");
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			SqlUtils.close(rs);
			SqlUtils.close(ps);
		}
	}

	/**
	 * Whether the salon counts services the Biosthetique way (one service per item group and
	 * invoice), as flagged in its business-unit data. A null number does not narrow the lookup.
	 */
	public static boolean isBiosthethique(Connection c, Integer tenantNo, Integer companyNo, Integer departmentNo, Integer businessunitNo)
			throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement("SELECT count(*) FROM businessunits WHERE tenant_no = ? AND is_biosthetique = 1"
					+ " AND company_no = coalesce(?, company_no) AND department_no = coalesce(?, department_no)"
					+ " AND businessunit_no = coalesce(?, businessunit_no)");
			ps.setInt(1, tenantNo);
			ps.setObject(2, companyNo);
			ps.setObject(3, departmentNo);
			ps.setObject(4, businessunitNo);
			rs = ps.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			SqlUtils.close(rs);
			SqlUtils.close(ps);
		}
	}
}
