/*
 * Runs the HitlistBvSalon report on the test database through ReportTestSupport and checks the
 * returned XML as plain text. The first test finds the salon ranking from where each pos_cd tag
 * sits in the output. It then reads P1's figures and the compare-period blocks, and reruns the
 * report for a single salon in consulting mode. The second test expects a TransactException with
 * code 14 when the employee mode or the salon selection is missing.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

public class HitlistBvSalonTest {

	@Test
	public void salonsRankedByTotalWithComparePeriod() throws Exception {
		String xml = ReportTestSupport.run(ReportTestSupport.url(), "HitlistBvSalon", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31",
				"@DATE_COMPARE=2019-03-01", "@TODATE_COMPARE=2019-03-31", "@BUSINESSUNIT_FILTER=1;1;1,1;1;2,1;2;3",
				"@EMPLOYEE_MODE=operatingEmployee");
		// indexOf gives -1 for an absent tag, so the positions are checked together on the next
		// line.
		int p2 = xml.indexOf("<pos_cd>P2</pos_cd>");
		int p1 = xml.indexOf("<pos_cd>P1</pos_cd>");
		int p3 = xml.indexOf("<pos_cd>P3</pos_cd>");
		// Requiring p2 >= 0 and then p2 < p1 < p3 proves that all three salons are present and in
		// the order P2, P1, P3.
		assertTrue(p2 >= 0 && p2 < p1 && p1 < p3);
		// P1's block runs from its pos_cd to P3's, because P3 is the next salon in the ranking;
		// the checks below therefore cannot match P2's or P3's values.
		String salonP1 = xml.substring(p1, p3);
		// Line breaks are swapped for System.lineSeparator() so the expected text matches the
		// output on any platform; P1's data block starts with 3 customers and a total of 65.0.
		assertTrue(salonP1.contains("<data>\n<amount_customer>3</amount_customer>\n<total>65.0</total>".replace("\n", System.lineSeparator())));
		// per employee per day: (21.67 * 1.0 + 9.17 * 0.5 + 3.34 * 1.0) / 3
		assertTrue(salonP1.contains("<total_per_ma_per_day>9.87</total_per_ma_per_day>"));
		assertTrue(salonP1.contains("<tenant_no>2010</tenant_no>"));
		// In the compare period (March 2019), P1's block holds one customer.
		assertTrue(salonP1.contains("<dataCompare>" + System.lineSeparator() + "<amount_customer>1</amount_customer>"));
		// P3 has no compare-period sales, so its dataCompare element is empty.
		assertTrue(xml.substring(p3).contains("<dataCompare>" + System.lineSeparator() + "</dataCompare>"));

		// This run selects the salon with @POS_CD instead of a business-unit filter and passes no
		// compare dates.
		xml = ReportTestSupport.run(ReportTestSupport.url(), "HitlistBvSalon", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31", "@POS_CD=P1",
				"@EMPLOYEE_MODE=consultingEmployee");
		// Splitting on the tag yields one more piece than there are tags, so the count minus one
		// must be exactly one salon.
		assertEquals(1, xml.split("<salonData>").length - 1);
		assertFalse(xml.contains("<pos_cd>P2</pos_cd>"));
	}

	@Test
	public void missingEmployeeModeOrSalonSelectionIsRejected() {
		// The first run leaves out @EMPLOYEE_MODE; the second leaves out both @POS_CD and
		// @BUSINESSUNIT_FILTER.
		TransactException e = assertThrows(TransactException.class, () -> ReportTestSupport.run(ReportTestSupport.url(), "HitlistBvSalon", "tenant-no=2010",
				"@DATE=2020-03-01", "@POS_CD=P1"));
		assertEquals(14, e.getCode());
		e = assertThrows(TransactException.class, () -> ReportTestSupport.run(ReportTestSupport.url(), "HitlistBvSalon", "tenant-no=2010", "@DATE=2020-03-01",
				"@EMPLOYEE_MODE=operatingEmployee"));
		assertEquals(14, e.getCode());
	}
}
