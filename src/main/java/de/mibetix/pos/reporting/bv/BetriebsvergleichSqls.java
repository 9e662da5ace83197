package de.mibetix.pos.reporting.bv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obj.util.SqlUtils;

/**
 * The SQL of the business comparison reports (Betriebsvergleich) that does not go through a model.
 */
public class BetriebsvergleichSqls {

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
