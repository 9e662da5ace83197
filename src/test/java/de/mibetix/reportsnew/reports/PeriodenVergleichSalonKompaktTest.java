/*
 * Checks that PeriodenVergleichSalonKompakt with no @TODATE reports only the day of @DATE. Every
 * salon is listed, including those with zero sales, and a salon without a business-unit row still
 * appears.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;

class PeriodenVergleichSalonKompaktTest {

	@Test
	void withoutToDateThePeriodIsTheDayOfDate() throws Exception {
		// 2020-03-02: invoice 1 (40 + 20) at P1 and invoice 10 (50) at P2; P3 sold nothing.
		String xml = ReportTestSupport.run(ReportTestSupport.url(), new String[] { "PeriodenVergleichSalonKompakt", "tenant-no=2010", "@DATE=2020-03-02",
				"@DATE_COMPARE=2019-03-01", "@TODATE_COMPARE=2019-03-31", "@EMPLOYEE_MODE=operatingEmployee" });
		// Each salon gives total, product total, r_cnt_dt and pos. P3 appears with zeros in both
		// periods.
		assertEquals("60.0 20.0 1 P1 50.0 0.0 1 P2 0.0 0.0 0 P3 | 45.0 0.0 1 P1 20.0 0.0 1 P2 0.0 0.0 0 P3",
				ReportValues.of(xml, "r_total|r_total_products|r_cnt_dt|r_pos_cd"));
	}

	@Test
	void salonWithoutBusinessUnitRowIsListed() throws Exception {
		// Only @DATE=2020-03-10 is given, so just that day is counted.
		String xml = ReportTestSupport.run(ReportTestSupport.url("unmapped.sql"), new String[] { "PeriodenVergleichSalonKompakt", "tenant-no=2010",
				"@DATE=2020-03-10", "@DATE_COMPARE=2019-03-01", "@TODATE_COMPARE=2019-03-31", "@EMPLOYEE_MODE=operatingEmployee" });
		// On that day only P4 sold anything (30.0), so it ranks above the three salons at 0.0.
		assertEquals("30.0 P4 0.0 P1 0.0 P2 0.0 P3 | 45.0 P1 20.0 P2 0.0 P3", ReportValues.of(xml, "r_total|r_pos_cd"));
		// P4 has no business-unit row, so its company number is empty.
		assertTrue(xml.contains("<r_company_no></r_company_no>"));
	}
}
