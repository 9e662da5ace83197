/*
 * Runs HitlistSalonNew2 over three salons and checks two things: the ranking by total per day per
 * employee, and the per-salon sum rows in both periods. A second run on equaltotals.sql checks
 * that salons with equal values are both listed.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;

class HitlistSalonNew2Test {

	@Test
	void ranksSalonsByTotalPerDayPerEmployeeAndSumsEachSalon() throws Exception {
		// P2: 50 + 30 less invoice 11's 5.00 discount. P1: (21.67 Anna + 9.17 * 0.5 Ben + 3.34 Cora) / 3 = 9.87; P3: 25 * 0.5 (Dirk's work factor) / 1.
		String xml = ReportTestSupport.run(ReportTestSupport.url(), new String[] { "HitlistSalonNew2", "tenant-no=2010", "@DATE=2020-03-01",
				"@TODATE=2020-03-31", "@BUSINESSUNIT_FILTER=1;1;1,1;1;2,1;2;3", "@EMPLOYEE_MODE=operatingEmployee" });
		// Ranked rows give pos, per day per employee and employee count, followed by the sum rows.
		// For example, P1 has 65.0 over 2 days, which is 32.5. In the comparison period, P3 still
		// gets a sum row with 0 customers.
		assertEquals("P2 37.5 1 P3 12.5 1 P1 9.87 3 P1 3 65.0 32.5 P2 2 75.0 37.5 P3 1 25.0 25.0"
				+ " | P1 45.0 1 P2 20.0 1 P1 1 45.0 45.0 P2 1 20.0 20.0 P3 0 0.0 0.0",
				ReportValues.of(xml, "pos_cd|total_per_day_per_ma|cnt_employees|posCd|CntCustomer|TotalGrossPrice|TotalGrossPricePerDay"));
	}

	@Test
	void salonsWithEqualTotalPerDayPerEmployeeAreBothListed() throws Exception {
		String xml = ReportTestSupport.run(ReportTestSupport.url("equaltotals.sql"), new String[] { "HitlistSalonNew2", "tenant-no=2010",
				"@DATE=2020-03-01", "@TODATE=2020-03-31", "@BUSINESSUNIT_FILTER=1;1;1,1;1;2,1;2;3", "@EMPLOYEE_MODE=operatingEmployee" });
		// P3 and P2 tie at 37.5; both stay, with P3 listed first.
		assertEquals("P3 37.5 P2 37.5 P1 9.87 | P1 45.0 P2 20.0", ReportValues.of(xml, "pos_cd|total_per_day_per_ma"));
	}
}
