/*
 * Checks FilterSqlObject against the example database. A filter string of comma-separated triples
 * of numbers gives a SQL fragment to append after a WHERE condition, plus parameters bound from a
 * given index. A null string gives null, and a malformed string throws.
 */
package de.mibetix.reportsnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import net.obj.transaction.TransactException;

public class FilterSqlObjectTest {

	@Test
	public void selectsTheInvoicesOfTheListedUnits() throws Exception {
		FilterSqlObject filter = FilterSqlObject.getFilterSql("h", "1;1;2, 1;2;3");
		try (Connection c = ReportTestSupport.connect(ReportTestSupport.url());
				PreparedStatement ps = c.prepareStatement(
						"SELECT h.pos_cd, count(*) FROM sales_invs h WHERE h.tenant_no = ? " + filter.getSql() + " GROUP BY h.pos_cd ORDER BY h.pos_cd")) {
			// The tenant takes parameter 1, so the filter binds from index 2. The returned 8 is
			// that 2 plus the six numbers of the two triples.
			ps.setInt(1, 2010);
			assertEquals(8, filter.setFilterParameter(ps, 2));
			ResultSet rs = ps.executeQuery();
			StringBuilder found = new StringBuilder();
			while (rs.next()) {
				found.append(rs.getString(1)).append("=").append(rs.getInt(2)).append(" ");
			}
			assertEquals("P2=3 P3=1 ", found.toString());
		}
	}

	@Test
	public void nullFilterGivesNullAndMalformedOneIsRejected() throws Exception {
		assertNull(FilterSqlObject.getFilterSql("h", null));
		// Each case fails with code 14: a triple with two parts, a part that is not a number, a
		// trailing comma, and no triple at all.
		for (String malformed : new String[] { "1;1", "1;x;1", "1;1;1,", "" }) {
			TransactException e = assertThrows(TransactException.class, () -> FilterSqlObject.getFilterSql("h", malformed));
			assertEquals(14, e.getCode());
		}
	}
}
