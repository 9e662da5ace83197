/*
 * Runs the export statistics report on exportstatistik.sql for one month and compares employee
 * totals, totals per item category and totals per report group. It covers operating mode,
 * consulting mode, and salons where nothing is booked. flat reduces the XML to its values so that
 * a whole result compares as one string. One test reads ExportStatistikReport's model to check
 * which employee a consulting share lands on.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

public class ExportStatistikZoellnerTest {

	private static final String DATA = "exportstatistik.sql";

	/** The row values in order, rows ended by "|". */
	private static String flat(String xml) {
		// Example: "<row><a>1</a><b>2</b></row>" becomes "1 2 |". Closing tags turn into spaces so
		// adjacent values stay apart.
		return xml.replace("</row>", "|").replaceAll("</[^>]+>", " ").replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim();
	}

	@Test
	public void operatingEmployeesPerCategoryAndReportGroup() throws Exception {
		String xml = ReportTestSupport.run(ReportTestSupport.url(DATA), "ExportStatistikZoellner", "tenant-no=2010", "@DATE=2020-04-01",
				"@TODATE=2020-04-30", "@POS_CD=P4", "@EMPLOYEE_MODE=operatingEmployee");
		// Anna: half the cut 15, colour 50, mask 10, shampoo 6 (group 3); Ben: half the cut 15, mask 20,
		// shampoo 12 of amount 2 (group 1). Products go to category "-", which has no report groups.
		assertEquals("1 75.0 6.0 1.0 0.0 0.0 6.0 1 1 1 | 2 35.0 12.0 2.0 12.0 0.0 0.0 1 1 0 |"
				+ " 1 - 0.0 6.0 1 | 1 CARE 10.0 0.0 1 | 1 HAIR 65.0 0.0 2 | 2 - 0.0 12.0 1 | 2 CARE 20.0 0.0 1 | 2 HAIR 15.0 0.0 1 |"
				+ " 1 CARE MASK 10.0 0.0 1 | 1 HAIR COLOR 50.0 0.0 1 | 1 HAIR CUTS 15.0 0.0 1 | 2 CARE MASK 20.0 0.0 1 | 2 HAIR CUTS 15.0 0.0 1 |",
				flat(xml));
	}

	@Test
	public void consultingEmployeeGetsTheWholePositionTheOperatorsSplit() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try (Connection c = ReportTestSupport.connect(ReportTestSupport.url(DATA))) {
			ExportStatistikReport.ReportModel m = new ExportStatistikReport().createModel(c, "P4", sdf.parse("2020-04-01"), sdf.parse("2020-04-30"),
					null, 2010, null, "consultingEmployee", null);
			// emps is keyed by posCd, then by employee number.
			ExportStatistikReport.Employee anna = m.emps.get("P4").get(1);
			// the cut 30 (operated by both), the masks 20 and 10
			assertEquals(60.0, anna.k.getTotalServicesGrossPrice());
			assertEquals(30.0, anna.categories.get("HAIR").reportGroups.get("CUTS").k.getTotalServicesGrossPrice());
			// Two invoices carry a mask, so two customers.
			assertEquals(2, anna.categories.get("CARE").reportGroups.get("MASK").k.getCntCustomer());
			// The product category "-" has no report-group map at all rather than an empty one.
			assertNull(anna.categories.get("-").reportGroups);
			// Employee 2 sells the colour 50 that employee 1 operates in the operating run.
			assertEquals(50.0, m.emps.get("P4").get(2).categories.get("HAIR").k.getTotalServicesGrossPrice());
		}
	}

	@Test
	public void salonWithoutBookedSharesGivesEmptySections() throws Exception {
		// All three sections are present but have no rows.
		String empty = "<employeeDlCntTotal></employeeDlCntTotal><employeeDlCntPerCategory></employeeDlCntPerCategory>"
				+ "<employeeDlCntPerReportGroup></employeeDlCntPerReportGroup>";
		// P3 has no sales in April 2020; without @EMPLOYEE_MODE nothing is booked to anybody
		assertEquals(empty, ReportTestSupport.run(ReportTestSupport.url(DATA), "ExportStatistikZoellner", "tenant-no=2010", "@DATE=2020-04-01",
				"@TODATE=2020-04-30", "@POS_CD=P3", "@EMPLOYEE_MODE=operatingEmployee").replaceAll("\\R", ""));
		assertEquals(empty, ReportTestSupport.run(ReportTestSupport.url(DATA), "ExportStatistikZoellner", "tenant-no=2010", "@DATE=2020-04-01",
				"@TODATE=2020-04-30", "@POS_CD=P4").replaceAll("\\R", ""));
	}

	@Test
	public void missingPosCdIsError14() {
		// @POS_CD is missing, so the report fails with code 14.
		TransactException e = assertThrows(TransactException.class, () -> ReportTestSupport.run(ReportTestSupport.url(DATA), "ExportStatistikZoellner",
				"tenant-no=2010", "@DATE=2020-04-01", "@EMPLOYEE_MODE=operatingEmployee"));
		assertEquals(14, e.getCode());
	}
}
