/*
 * Runs HitlisteVKMitarbeiter with the employee view switched off and on, and checks the order of
 * rows. It also checks that a salon without a business-unit row, P4, is still listed.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;

class HitlisteVKMitarbeiterTest {

	@Test
	void ranksByProductsPerDayOrInTheEmployeeViewByProductTotal() throws Exception {
		// Ben: products 20 - 5 + 20 + 10 over 4 days; employees without products tie at 0 and all stay.
		String url = ReportTestSupport.url("hitlists3.sql");
		String tags = "r_employee_nm|r_total_product_per_day|r_total_products";
		String[] args = { "HitlisteVKMitarbeiter", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31",
				"@EMPLOYEE_MODE=operatingEmployee", "@EMPLOYEE_VIEW=false" };
		// With the view off, rows sort by products per day. Dirk's 25.0 over one day beats Ben's
		// 45 / 4 = 11.25.
		assertEquals("Dirk 25.0 25.0 Ben 11.25 45.0 Cora 0.0 0.0 Cora 0.0 0.0 Anna 0.0 0.0 | Cora 0.0 0.0 Anna 0.0 0.0",
				ReportValues.of(ReportTestSupport.run(url, args), tags));
		// Only the view flag at index 5 changes; all other arguments stay the same.
		args[5] = "@EMPLOYEE_VIEW=true";
		// With the view on, rows sort by product total, so Ben's 45.0 comes before Dirk's 25.0.
		assertEquals("Ben 11.25 45.0 Dirk 25.0 25.0 Cora 0.0 0.0 Cora 0.0 0.0 Anna 0.0 0.0 | Cora 0.0 0.0 Anna 0.0 0.0",
				ReportValues.of(ReportTestSupport.run(url, args), tags));
	}

	@Test
	void salonWithoutBusinessUnitRowIsListed() throws Exception {
		String xml = ReportTestSupport.run(ReportTestSupport.url("unmapped.sql"), new String[] { "HitlisteVKMitarbeiter", "tenant-no=2010",
				"@DATE=2020-03-01", "@TODATE=2020-03-31", "@EMPLOYEE_MODE=operatingEmployee" });
		assertEquals("P3 P1 P4 P2 P1 P1 | P2 P1", ReportValues.of(xml, "r_pos_cd"));
		// For this report, P4's missing company number is written as the text null.
		assertTrue(xml.contains("<r_pos_cd>P4</r_pos_cd><r_company_no>null</r_company_no>"));
	}
}
