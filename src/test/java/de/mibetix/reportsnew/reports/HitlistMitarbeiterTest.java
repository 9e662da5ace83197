/*
 * Checks the HitlistMitarbeiter ranking and two behaviours shared by several reports. The ranking
 * test reads four values per row through ReportValues, with "|" marking where the comparison
 * period starts. The second test feeds six reports broken argument lists and expects error code 14
 * from each. The third runs five reports on ampersand.sql data and checks that special characters
 * in an employee name are XML-escaped.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

class HitlistMitarbeiterTest {

	@Test
	void ranksEmployeesOfTheFilteredUnitsByTotalPerDay() throws Exception {
		// @POS_CD=P3 is dropped; the filter selects P1 and P2. Anna: 40 + 3.33 over 2 days and 2
		// customers; Ben: 20 + 3.33 - 5 over 2 days and 3 customers; Cora: 50 + 30 less invoice 11's 5.00
		// discount over 2 days.
		String xml = ReportTestSupport.run(ReportTestSupport.url(), new String[] { "HitlistMitarbeiter", "tenant-no=2010", "@DATE=2020-03-01",
				"@TODATE=2020-03-31", "@POS_CD=P3", "@BUSINESSUNIT_FILTER=1;1;1,1;1;2", "@EMPLOYEE_MODE=operatingEmployee" });
		// Per-day figures divide by 2 days and per-customer figures divide by customers. For
		// example, Ben has 20 + 3.33 - 5 = 18.33, which gives 18.33 / 2 = 9.17 per day and 18.33 /
		// 3 = 6.11 per customer. Cora appears once for each salon she sold in.
		assertEquals("P2 Cora 37.5 37.5 P1 Anna 21.67 21.67 P1 Ben 9.17 6.11 P1 Cora 3.34 3.34 | P1 Anna 45.0 45.0 P2 Cora 20.0 20.0",
				ReportValues.of(xml, "r_pos_cd|r_employee_nm|r_total_per_day|r_total_per_customer"));
	}

	@Test
	void theMainReports3ReportsRejectTheMistakesTheyCheck() {
		// Each array holds a report name and then its arguments. None of them passes tenant-no,
		// and some use dates such as "yesterday" or "end" instead of the yyyy-MM-dd form used
		// elsewhere.
		String[][] runs = {
				{ "HitlistMitarbeiter", "@DATE=2020-03-01", "@POS_CD=P1", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlistSalonNew2", "@DATE=yesterday", "@BUSINESSUNIT_FILTER=1;1;1", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlisteGesamtumsatzMA", "@DATE=2020-03-01" },
				{ "HitlisteVKMitarbeiter", "@DATE=2020-03-01", "@TODATE=end", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "PeriodenVergleichMAKompakt", "@TODATE=2020-03-31", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "PeriodenVergleichSalonKompakt", "@DATE=yesterday", "@EMPLOYEE_MODE=operatingEmployee" } };
		for (String[] run : runs) {
			// The report name is the assertion message, so a failure names the report. The lambda
			// can capture run because the loop variable is effectively final.
			TransactException e = assertThrows(TransactException.class, () -> ReportTestSupport.run(ReportTestSupport.url(), run), run[0]);
			assertEquals(14, e.getCode(), run[0]);
		}
	}

	@Test
	void theMainReports3ReportsEscapeNames() throws Exception {
		String[] reports = { "KurzberichtMA", "HitlistMitarbeiter", "HitlisteGesamtumsatzMA", "HitlisteVKMitarbeiter", "PeriodenVergleichMAKompakt" };
		for (String report : reports) {
			// Every report gets the same arguments; only the report name changes.
			String xml = ReportTestSupport.run(ReportTestSupport.url("ampersand.sql"), report, "tenant-no=2010", "@DATE=2020-03-01",
					"@TODATE=2020-03-31", "@BUSINESSUNIT_FILTER=1;1;1", "@EMPLOYEE_MODE=operatingEmployee");
			// The name must come out with &, < and > replaced by entities inside r_employee_nm.
			assertTrue(xml.contains(">Anna &amp; &lt;Co&gt;</r_employee_nm>"), report);
		}
	}
}
