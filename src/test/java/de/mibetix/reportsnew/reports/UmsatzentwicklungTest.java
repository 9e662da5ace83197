/*
 * Runs the Umsatzentwicklung report through ReportTestSupport on the umsatzentwicklung.sql
 * database, with a fixed tenant, salon P1 and February to April 2020. It then reads rows out of
 * the returned XML with regular expressions and compares them with figures worked out by hand.
 * Each test adds its own parameters through run, and column flattens one XML section into strings
 * so that a whole table is checked in one assertEquals.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

/**
 * Salon P1, February to April 2020 (umsatzentwicklung.sql and data.sql), operating employees: Anna
 * (profession 1) and Ben (profession 2), and Cora's third of invoice 2.
 */
class UmsatzentwicklungTest {

	private static String run(String... args) throws Exception {
		List<String> all = new ArrayList<String>(List.of("Umsatzentwicklung", "tenant-no=2010", "@DATE=2020-02-01", "@TODATE=2020-04-30",
				"@POS_CD=P1"));
		all.addAll(List.of(args));
		return ReportTestSupport.run(ReportTestSupport.url("umsatzentwicklung.sql"), all.toArray(new String[0]));
	}

	/**
	 * One "label employee_no value" entry per row of the section, or null without the section.
	 */
	private static List<String> column(String xml, String section, String tag) {
		// The lazy group with DOTALL spans line breaks but stops at the first closing tag, so only
		// the first section of that name is read.
		Matcher sec = Pattern.compile("<" + section + ">(.*?)</" + section + ">", Pattern.DOTALL).matcher(xml);
		if (!sec.find()) {
			return null;
		}
		List<String> rows = new ArrayList<String>();
		Matcher row = Pattern.compile("<row>(.*?)</row>", Pattern.DOTALL).matcher(sec.group(1));
		while (row.find()) {
			List<String> values = new ArrayList<String>();
			// A tag missing from a row is skipped, so employeeList rows give "1 Anna" and
			// salon-view sumRevenue rows give only the value, e.g. "167.0".
			for (String t : new String[] { "label", "employee_no", tag }) {
				// [^<]* matches only plain text content, so an element with nested tags is not
				// matched and is left out of the entry.
				Matcher v = Pattern.compile("<" + t + ">([^<]*)</" + t + ">").matcher(row.group(1));
				if (v.find()) {
					values.add(v.group(1));
				}
			}
			rows.add(String.join(" ", values));
		}
		return rows;
	}

	@Test
	void employeeViewByQuarter() throws Exception {
		String xml = run("@EMPLOYEE_MODE=operatingEmployee", "@DATE_FREQUENCY=Quarter", "@SALON_EMPLOYEE_VIEW_MODE=employee");
		assertEquals(List.of("1 Anna", "2 Ben", "3 Cora"), column(xml, "employeeList", "employee_nm"));
		// Q1: Anna 30 + 40 + 3.33, Ben 12 + 25 + 20 + 3.33 - 5, Cora 3.34; Q2: Anna 20, Ben 15
		assertEquals(List.of("Q1/2020 1 73.33", "Q1/2020 2 55.33", "Q1/2020 3 3.34", "Q2/2020 1 20.0", "Q2/2020 2 15.0"),
				column(xml, "timeRevenue", "r_total"));
		// Invoices per employee and quarter; Cora appears only through her share of invoice 2.
		assertEquals(List.of("Q1/2020 1 3", "Q1/2020 2 5", "Q1/2020 3 1", "Q2/2020 1 1", "Q2/2020 2 1"),
				column(xml, "timeRevenue", "r_amountcustomer"));
		// Each total is the sum of that employee's quarters: Anna 73.33 + 20 = 93.33, Ben 55.33 +
		// 15 = 70.33.
		assertEquals(List.of("1 93.33", "2 70.33", "3 3.34"), column(xml, "sumRevenue", "r_total"));
	}

	@Test
	void salonViewByMonthAndWithoutFrequency() throws Exception {
		String xml = run("@EMPLOYEE_MODE=operatingEmployee", "@DATE_FREQUENCY=Month");
		// The months add up to the total: 67 + 65 + 35 = 167.
		assertEquals(List.of("02/2020 67.0", "03/2020 65.0", "04/2020 35.0"), column(xml, "timeRevenue", "r_total"));
		assertEquals(List.of("167.0"), column(xml, "sumRevenue", "r_total"));
		xml = run("@EMPLOYEE_MODE=operatingEmployee");
		// Without @DATE_FREQUENCY the timeRevenue section is absent, so column returns null.
		assertNull(column(xml, "timeRevenue", "r_total"));
		assertEquals(List.of("167.0"), column(xml, "sumRevenue", "r_total"));
	}

	@Test
	void professionAndEmployeeNarrowTheFigures() throws Exception {
		String xml = run("@EMPLOYEE_MODE=operatingEmployee", "@DATE_FREQUENCY=Month", "@PROFESSION_NO=1");
		assertEquals(List.of("1 Anna"), column(xml, "employeeList", "employee_nm"));
		// February and March together give Anna's Q1 figure: 30 + 43.33 = 73.33.
		assertEquals(List.of("02/2020 30.0", "03/2020 43.33", "04/2020 20.0"), column(xml, "timeRevenue", "r_total"));
		assertEquals(List.of("93.33"), column(xml, "sumRevenue", "r_total"));
		xml = run("@EMPLOYEE_MODE=operatingEmployee", "@DATE_FREQUENCY=Month", "@EMPLOYEE_NO=2");
		assertEquals(List.of("2 Ben"), column(xml, "employeeList", "employee_nm"));
		assertEquals(List.of("02/2020 37.0", "03/2020 18.33", "04/2020 15.0"), column(xml, "timeRevenue", "r_total"));
	}

	@Test
	void biosthetiqueCountsItemGroupsPerInvoice() throws Exception {
		// P1 is Biosthetique: six invoice/item-group pairs; unit 2 is not: the service amounts
		// 1 + 2 + 1 + 0.33 * 3 + 1 + 1
		String xml = run("@EMPLOYEE_MODE=operatingEmployee");
		assertEquals(List.of("6"), column(xml, "sumRevenue", "r_count_services"));
		xml = run("@EMPLOYEE_MODE=operatingEmployee", "@BUSINESSUNIT_NO=2");
		assertEquals(List.of("6.99"), column(xml, "sumRevenue", "r_count_services"));
	}

	@Test
	void missingEmployeeModeKey() {
		TransactException e = assertThrows(TransactException.class, () -> run("@DATE_FREQUENCY=Month"));
		// Leaving out @EMPLOYEE_MODE makes the report fail with code 14.
		assertEquals(14, e.getCode());
	}

	@Test
	void yearlyFrequencyKeepsTheYearsApart() throws Exception {
		String xml = run("@DATE=2019-03-01", "@EMPLOYEE_MODE=operatingEmployee", "@DATE_FREQUENCY=Year");
		// 2020 matches the salon total of 167.0, and the extra 2019 month gets its own row.
		assertEquals(List.of("2019 45.0", "2020 167.0"), column(xml, "timeRevenue", "r_total"));
	}
}
