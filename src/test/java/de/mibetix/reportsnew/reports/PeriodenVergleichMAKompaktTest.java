/*
 * Runs PeriodenVergleichMAKompakt for two periods and checks the employee rows and their grouping
 * into tables. A second run on betriebsvergleich.sql checks that two employees with equal totals
 * are both kept.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;

class PeriodenVergleichMAKompaktTest {

	@Test
	void comparesEmployeesInTablesOfFour() throws Exception {
		// The compare dates cover March 2019, which is the part after "|" in the expected values.
		String xml = ReportTestSupport.run(ReportTestSupport.url(), new String[] { "PeriodenVergleichMAKompakt", "tenant-no=2010", "@DATE=2020-03-01",
				"@TODATE=2020-03-31", "@DATE_COMPARE=2019-03-01", "@TODATE_COMPARE=2019-03-31", "@EMPLOYEE_MODE=operatingEmployee" });
		// name, customers, CG3 total, total, service customers, product customers
		assertEquals("Cora 2 25.0 75.0 2 0 Anna 2 0.0 43.33 2 0 Dirk 1 0.0 25.0 0 1 Ben 3 -5.0 18.33 1 2 Cora 1 0.0 3.34 1 0"
				+ " | Anna 1 0.0 45.0 1 0 Cora 1 0.0 20.0 1 0",
				ReportValues.of(xml, "r_employee_nm|r_total|r_amount_customer|r_total_g3|r_amount_customer_service|r_amount_customer_product"));
		// Tables hold up to four rows. Five employees in the period make 2 tables and two in the
		// comparison period make 1, giving 3 in all.
		assertEquals(3, xml.split("<table>").length - 1);
	}

	@Test
	void equalTotalsKeepBothEmployees() throws Exception {
		// April 2020: Anna and Dirk share invoice 4's cut (20.00 each)
		String xml = ReportTestSupport.run(ReportTestSupport.url("betriebsvergleich.sql"), new String[] { "PeriodenVergleichMAKompakt", "tenant-no=2010",
				"@DATE=2020-04-01", "@TODATE=2020-04-30", "@DATE_COMPARE=2019-04-01", "@TODATE_COMPARE=2019-04-30", "@EMPLOYEE_MODE=operatingEmployee" });
		// April 2019 has no sales, so nothing follows the "|".
		assertEquals("Dirk 20.0 Anna 20.0 |", ReportValues.of(xml, "r_employee_nm|r_total"));
	}
}
