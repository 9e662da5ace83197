/*
 * Runs the Betriebsvergleich report on betriebsvergleich.sql for P1 over MARCH, optionally against
 * the period in COMPARE, and checks the XML by substrings. The first period's figures sit under p1
 * and the compare period's under p2. Employee figures go to ama sections from operating shares and
 * to lma sections from consulting ones, and an employee mode keeps only its own kind. One test
 * builds BVReport's model directly and reads its work-factor figures.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

/**
 * P1 in March 2020 (invoices 1 to 3, customers 501, 502, 501) against March 2019 (invoice 100), on
 * betriebsvergleich.sql.
 */
public class BetriebsvergleichTest {
	static final String[] MARCH = { "Betriebsvergleich", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31", "@POS_CD=P1" };
	/**
	 * The compare period; passing both entries adds a p2 section.
	 */
	static final String[] COMPARE = { "@DATE_COMPARE=2019-03-01", "@TODATE_COMPARE=2019-03-31" };

	static String run(String[] base, String... args) throws Exception {
		String[] all = new String[base.length + args.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(args, 0, all, base.length, args.length);
		// Each call gets a new in-memory database, so tests share no data. Line breaks are removed
		// so that one expected substring can span several XML lines.
		return ReportTestSupport.run(ReportTestSupport.url("betriebsvergleich.sql"), all).replaceAll("\\R", "");
	}

	static void has(String xml, String... parts) {
		for (String part : parts) {
			// The message carries the missing part and the whole XML, to show where the output
			// differs.
			assertTrue(xml.contains(part), part + " not in " + xml);
		}
	}

	@Test
	void salonViewWithComparePeriod() throws Exception {
		String xml = run(MARCH, COMPARE);
		// Everything before <p2> is the first period; the compare checks below take the rest.
		String p1 = xml.substring(0, xml.indexOf("<p2>"));
		// invoice 2's colour (10.00) shared by three operators still counts in full for the salon
		has(p1, "<item_report_category_cd>HAIR</item_report_category_cd><amount_customer>2</amount_customer><r_total_services>50.0<",
				"<cnt_working_days>2</cnt_working_days><amount_customer>3</amount_customer>",
				"<ama-data><row><r_cnt_employee>3</r_cnt_employee><r_cnt_employee_wf>3</r_cnt_employee_wf>",
				"<lma-data><row><r_cnt_employee>2</r_cnt_employee><r_cnt_employee_wf>2</r_cnt_employee_wf>",
				"<customerVisits><row><cnt_visits>3</cnt_visits><cnt_customers>2</cnt_customers></row></customerVisits>");
		// Invoice 100 alone gives the compare period 45.0 and a single visit.
		has(xml.substring(xml.indexOf("<p2>")), "<r_total_services>45.0<",
				"<customerVisits><row><cnt_visits>1</cnt_visits><cnt_customers>1</cnt_customers></row></customerVisits></p2>");
	}

	@Test
	void employeeViewWithComparePeriod() throws Exception {
		String operating = run(MARCH, "@SALON_EMPLOYEE_VIEW_MODE=employee", "@EMPLOYEE_MODE=operatingEmployee", "@EMPLOYEE_NO=1",
				COMPARE[0], COMPARE[1]);
		// Anna: the cut of invoice 1 and a third of invoice 2's colour
		has(operating, "<r_total_services>43.33<", "<r_cnt_dl>1.33<", "<ama-data><row><r_cnt_employee>1<",
				"<customerVisits><row><cnt_visits>2</cnt_visits><cnt_customers>2</cnt_customers></row></customerVisits></p1><p2>");
		assertFalse(operating.contains("lma-data"));
		String consulting = run(MARCH, "@SALON_EMPLOYEE_VIEW_MODE=employee", "@EMPLOYEE_MODE=consultingEmployee", "@EMPLOYEE_NO=1",
				COMPARE[0], COMPARE[1]);
		// As consultant, employee 1 gets both hair positions in full (50.0), and 45.0 in the
		// compare period.
		has(consulting, "<r_total_services>50.0<", "<lma-data><row><r_cnt_employee>1<", "<r_total_services>45.0<");
		assertFalse(consulting.contains("ama-data"));
	}

	@Test
	void oneEmployeeWithoutComparePeriod() throws Exception {
		// Ben operates on invoices 1, 2 and 3 and sells on 1 and 3
		String xml = run(MARCH, "@EMPLOYEE_NO=2");
		// Invoices 1, 2 and 3 are three visits by two customers, since customer 501 comes twice.
		// Invoices 1 and 3 are both customer 501's, so the lma side has two visits by one
		// customer.
		has(xml, "<customerVisits><row><cnt_visits>3</cnt_visits><cnt_customers>2</cnt_customers></row></customerVisits></ama><lma>",
				"<customerVisits><row><cnt_visits>2</cnt_visits><cnt_customers>1</cnt_customers></row></customerVisits></lma>",
				"<r_amount_customer>3</r_amount_customer></row></ama-data>", "<r_amount_customer>2</r_amount_customer></row></lma-data>");
	}

	@Test
	void employeeWithoutFiguresOfOneKindGetsEmptySections() throws Exception {
		// What an empty section begins with: no category or service rows and zero working days.
		String empty = "<categoryData></categoryData><serviceStructure_dl></serviceStructure_dl>"
				+ "<serviceStructure_withcustomergroup_dl></serviceStructure_withcustomergroup_dl><globalData><row><cnt_working_days>0<";
		// Cora operates on invoice 2 at P1 but sells nothing there; Ben has no P1 sales in March 2019
		has(run(MARCH, "@EMPLOYEE_NO=3"), "<lma>" + empty, "<r_amount_customer>0</r_amount_customer></row></lma-data>");
		has(run(MARCH, "@SALON_EMPLOYEE_VIEW_MODE=employee", "@EMPLOYEE_MODE=consultingEmployee", "@EMPLOYEE_NO=3", COMPARE[0], COMPARE[1]),
				"<p1>" + empty, "<p2>" + empty);
		// The compare period is empty for employee 2, and the operating data of the first period
		// counts no customer.
		has(run(MARCH, "@SALON_EMPLOYEE_VIEW_MODE=employee", "@EMPLOYEE_MODE=operatingEmployee", "@EMPLOYEE_NO=2", COMPARE[0], COMPARE[1]),
				"<p2>" + empty, "<r_amount_customer>0</r_amount_customer></row></ama-data>");
	}

	@Test
	void missingPosCd() {
		TransactException e = assertThrows(TransactException.class,
				() -> run(new String[] { "Betriebsvergleich", "tenant-no=2010", "@DATE=2020-03-01" }));
		assertEquals(14, e.getCode());
	}

	@Test
	void workFactorsReachTheEmployeeFigures() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		try (Connection c = ReportTestSupport.connect(ReportTestSupport.url("betriebsvergleich.sql"))) {
			// Two months for P1. The trailing nulls leave every optional argument unset, so each
			// employee is booked.
			BVReport.ReportModel m = new BVReport().createModel(c, "P1", f.parse("2020-03-01"), f.parse("2020-04-30"), null, 2010, null,
					null, null, null, null);
			TreeMap<Integer, BVReport.Employee> ama = m.reportData.amaEmployees.get("P1");
			// Ben 0.5 (3 customers on 2 days), Cora without a P1 contract 1.0, Dirk 0.0
			assertEquals(0.75, ama.get(2).k.getCustomerWFPerDay());
			assertEquals(4.59, ama.get(2).k.getTotalGrossPriceWFPerDay());
			assertEquals(1.0, ama.get(3).k.getCustomerWFPerDay());
			assertEquals(0.0, ama.get(4).k.getCustomerWFPerDay());
			// 4 employees in all, but a weighted count of 3, with employee 4 at work factor 0.
			assertEquals(4, m.reportData.bus.get("P1").countAmaEmployees);
			assertEquals(3, m.reportData.bus.get("P1").countAmaEmployeesWF);
		}
	}

	@Test
	void discountComesOffThePositions() throws Exception {
		// P2: 50.00 and 30.00 less invoice 11's 5.00 discount
		has(run(MARCH, "@POS_CD=P2"), "<item_report_category_cd>HAIR</item_report_category_cd><amount_customer>2</amount_customer><r_total_services>75.0<");
	}

	@Test
	void salonWithoutBusinessUnitGetsEmptySections() throws Exception {
		has(run(MARCH, "@POS_CD=P9", COMPARE[0], COMPARE[1]), "<p1><categoryData></categoryData>", "<p2><categoryData></categoryData>",
				"<lma-data><row><r_cnt_employee>0</r_cnt_employee>");
	}
}
