/*
 * Ranks salon and employee pairs by total for March 2020 and, after "|", for March 2019. A second
 * run on unmapped.sql checks that salon P4, which has no business-unit row, still appears in the
 * ranking with an empty company number.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;

class HitlisteGesamtumsatzMATest {

	@Test
	void ranksEmployeesByTotalInBothPeriods() throws Exception {
		String xml = ReportTestSupport.run(ReportTestSupport.url(), new String[] { "HitlisteGesamtumsatzMA", "tenant-no=2010", "@DATE=2020-03-01",
				"@TODATE=2020-03-31", "@EMPLOYEE_MODE=operatingEmployee" });
		// Rows are per salon and employee, so Cora appears once for P2 and once for P1.
		assertEquals("P2 Cora 75.0 P1 Anna 43.33 P3 Dirk 25.0 P1 Ben 18.33 P1 Cora 3.34 | P1 Anna 45.0 P2 Cora 20.0",
				ReportValues.of(xml, "r_pos_cd|r_employee_nm|r_total"));
	}

	@Test
	void salonWithoutBusinessUnitRowIsListed() throws Exception {
		String xml = ReportTestSupport.run(ReportTestSupport.url("unmapped.sql"), new String[] { "HitlisteGesamtumsatzMA", "tenant-no=2010",
				"@DATE=2020-03-01", "@TODATE=2020-03-31", "@EMPLOYEE_MODE=operatingEmployee" });
		// P4's 30.0 falls between Anna's 43.33 and Dirk's 25.0.
		assertEquals("P2 Cora 75.0 P1 Anna 43.33 P4 Anna 30.0 P3 Dirk 25.0 P1 Ben 18.33 P1 Cora 3.34 | P1 Anna 45.0 P2 Cora 20.0",
				ReportValues.of(xml, "r_pos_cd|r_employee_nm|r_total"));
		// With no business-unit row, the company element is present but empty.
		assertTrue(xml.contains("<r_pos_cd>P4</r_pos_cd><r_company_no></r_company_no>"));
	}
}
