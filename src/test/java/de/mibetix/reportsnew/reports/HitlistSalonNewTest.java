package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

/**
 * On the example data: P1 has Anna (work factor 1.0), Ben (0.5) and Cora (no contract there, so
 * 1.0), P2 Cora (1.0), P3 Dirk (0.5).
 */
class HitlistSalonNewTest {
	private static final String ALL = "@BUSINESSUNIT_FILTER=1;1;1,1;1;2,1;2;3";

	private static String run(String report, String mode, String filter) throws Exception {
		return ReportTestSupport.run(ReportTestSupport.url(),
				new String[] { report, "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31", "@EMPLOYEE_MODE=" + mode, filter });
	}

	/**
	 * pos_cd:total_per_day_per_ma of the ranked rows of one period block.
	 */
	private static List<String> ranks(String xml, String block) {
		String part = xml.substring(xml.indexOf("<" + block + ">"), xml.indexOf("</" + block + ">"));
		Matcher m = Pattern.compile("<pos_cd>(\\w+)</pos_cd>.*?<total_per_day_per_ma>([-\\d.]+)<", Pattern.DOTALL).matcher(part);
		List<String> ranks = new ArrayList<String>();
		while (m.find()) {
			ranks.add(m.group(1) + ":" + m.group(2));
		}
		return ranks;
	}

	@Test
	void ranksSalonsByTotalPerDayPerEmployeeInBothPeriods() throws Exception {
		String xml = run("HitlistSalonNew", "operatingEmployee", ALL);
		// P2: 80 less invoice 11's 5.00 discount over 2 days; P3: 25 * 0.5; P1: invoice 2's 10.00 split 3.33/3.33/3.34, Anna 43.33 / 2
		// days = 21.67, Ben 18.33 / 2 = 9.17 * 0.5 = 4.59, Cora 3.34: 29.60 / 3 = 9.87
		assertEquals(List.of("P2:37.5", "P3:12.5", "P1:9.87"), ranks(xml, "period"));
		assertEquals(List.of("P1:45.0", "P2:20.0"), ranks(xml, "compareperiod"));
		assertTrue(xml.contains("<r_total>65.0</r_total>"), xml);
		assertTrue(xml.contains("<posCd>P1</posCd><cntEmployees>3</cntEmployees><cntEmployeesWF>3</cntEmployeesWF>"), xml);
		// every business unit has a sum row, P3 without sales in 2019 too
		String compare = xml.substring(xml.indexOf("<compareperiod>"));
		assertTrue(compare.contains("<posCd>P3</posCd><cntEmployees>0</cntEmployees>"), compare);
	}

	/**
	 * The ranked rows of both periods, without the sum rows (their order is not defined).
	 */
	private static String data(String xml) {
		return xml.replaceAll("(?s)<sumdata>.*?</sumdata>", "");
	}

	@Test
	void ranksAsHitlistSalonNew2InBothEmployeeModes() throws Exception {
		assertEquals(data(run("HitlistSalonNew2", "operatingEmployee", ALL)), data(run("HitlistSalonNew", "operatingEmployee", ALL)));
		// consulting: P1 Anna 50 / 2 days = 25, Ben 15 / 2 * 0.5 = 3.75: 28.75 / 2 = 14.38; P2 filtered out
		String filter = "@BUSINESSUNIT_FILTER=1;1;1,1;2;3";
		String consulting = run("HitlistSalonNew", "consultingEmployee", filter);
		assertEquals(List.of("P1:14.38", "P3:12.5"), ranks(consulting, "period"));
		assertEquals(data(run("HitlistSalonNew2", "consultingEmployee", filter)), data(consulting));
	}

	@Test
	void withoutBusinessunitFilterGivesError14() {
		TransactException e = assertThrows(TransactException.class,
				() -> ReportTestSupport.run(ReportTestSupport.url(),
						new String[] { "HitlistSalonNew", "tenant-no=2010", "@DATE=2020-03-01", "@EMPLOYEE_MODE=operatingEmployee" }));
		assertEquals(14, e.getCode());
	}
}
