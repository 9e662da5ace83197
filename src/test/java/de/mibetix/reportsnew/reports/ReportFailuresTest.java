/*
 * Checks how reports end when the database fails. Fifteen reports are run against a database they
 * cannot use, and each must throw a TransactException with code 14 rather than return an empty
 * report. A second test breaks a query instead of the connection and expects
 * IllegalStateException.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

/**
 * A database the reports cannot use ends them with an error instead of an empty report.
 */
class ReportFailuresTest {

	@Test
	void everyReportSignalsAConnectionThatFails() {
		// Each array holds the report name and its own arguments; @DATE and tenant-no are added
		// for every report below.
		String[][] runs = {
				{ "KurzberichtMA", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlistBvSalon", "@POS_CD=P1", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlistMitarbeiter", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlistSalonNew", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlistSalonNew2", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlisteGesamtumsatzMA", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlisteVKMitarbeiter", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "PeriodenVergleichMAKompakt", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "PeriodenVergleichSalonKompakt", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "HitlistSalonGruppeBv", "@BUSINESSUNIT_FILTER=1;1;1" },
				{ "ExportStatistikZoellner", "@POS_CD=P1", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "Umsatzentwicklung", "@POS_CD=P1", "@EMPLOYEE_MODE=operatingEmployee" },
				{ "Betriebsvergleich", "@POS_CD=P1" },
				{ "BetriebsvergleichFrequenz", "@POS_CD=P1", "@DATE_FREQUENCY=Month" },
				{ "ReturningCustomerRevenue", "pos-cd=P1", "@TODATE=2020-03-31", "@DATE_COMPARE=2019-03-01", "@TODATE_COMPARE=2019-03-31",
						"@EMPLOYEE_MODE=operatingEmployee" } };
		for (String[] run : runs) {
			// Two slots more than run: one for @DATE and one for tenant-no, while the name reuses
			// run[0]. For example, a run of 2 elements gives 4 arguments.
			String[] args = new String[run.length + 2];
			args[0] = run[0];
			args[1] = "@DATE=2020-03-01";
			// The report's own arguments, run[1] onward, go in after @DATE, which leaves the last
			// slot free for tenant-no.
			System.arraycopy(run, 1, args, 2, run.length - 1);
			args[args.length - 1] = "tenant-no=2010";
			// The report name is the assertion message, so a failure names the report.
			TransactException e = assertThrows(TransactException.class, () -> ReportTestSupport.run("jdbc:none:reports", args), run[0]);
			assertEquals(14, e.getCode(), run[0]);
		}
	}

	@Test
	void aQueryThatFailsEndsTheReport() {
		// Appending a DROP TABLE of sales_inv_positions to the URL makes the report's query fail
		// while the connection itself still opens.
		String url = ReportTestSupport.url() + "\\;DROP TABLE sales_inv_positions";
		assertThrows(IllegalStateException.class, () -> ReportTestSupport.run(url, "KurzberichtMA", "tenant-no=2010", "@DATE=2020-03-01",
				"@EMPLOYEE_MODE=operatingEmployee"));
	}
}
