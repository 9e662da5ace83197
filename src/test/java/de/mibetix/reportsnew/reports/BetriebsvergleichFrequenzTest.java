/*
 * Runs the BetriebsvergleichFrequenz report on the betriebsvergleich.sql data and checks its XML
 * by substrings. It covers visits and customers per time range for each date frequency, work
 * factors per employee and range, and the employee views in operating and consulting mode. It also
 * covers a database without SQL Server mode and a salon without a business unit. visits and factor
 * build the opening of a row, so one assertion can match a label together with its first values.
 */
package de.mibetix.reportsnew.reports;

import static de.mibetix.reportsnew.reports.BetriebsvergleichTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

/**
 * P1 from March to July 2020: invoices in March (1 to 3), April (4), May (5) and July (6, no
 * customer), on betriebsvergleich.sql.
 */
public class BetriebsvergleichFrequenzTest {
	/**
	 * Report name and base arguments. BetriebsvergleichTest.run appends each test's further @
	 * arguments and runs them on a fresh database.
	 */
	static final String[] RANGE = { "BetriebsvergleichFrequenz", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-07-31",
			"@POS_CD=P1" };

	static String visits(String label, int visits, int customers) {
		return "<row><label>" + label + "</label><cnt_visits>" + visits + "</cnt_visits><cnt_customers>" + customers + "</cnt_customers>";
	}

	/**
	 * workFactor is compared as the text the XML shows, with two decimals.
	 */
	static String factor(String label, int employeeNo, String workFactor) {
		return "<row><label>" + label + "</label><employee_no>" + employeeNo + "</employee_no><work_factor>" + workFactor + "</work_factor>";
	}

	@Test
	void salonViewByEachFrequency() throws Exception {
		// Visit rows cover every month of the range, June with none. The frequences list holds
		// only the months with invoices, so July, whose invoice has no customer, is listed and
		// June is not.
		String month = BetriebsvergleichTest.run(RANGE, "@DATE_FREQUENCY=Month");
		// April: Anna and Dirk (work factor 0) share invoice 4
		has(month, "<label>04/2020</label><r_cnt_employee>2</r_cnt_employee><r_cnt_employee_wf>1</r_cnt_employee_wf>",
				visits("03/2020", 3, 2), visits("06/2020", 0, 0), visits("07/2020", 0, 0), factor("03/2020", 3, "1.00"),
				factor("04/2020", 4, "0.00"), factor("05/2020", 2, "0.80"), "<employeeWorkFactorLMA>" + factor("03/2020", 1, "1.00"),
				"<frequences><row><label>03/2020</label></row><row><label>04/2020</label></row><row><label>05/2020</label></row>"
						+ "<row><label>07/2020</label></row></frequences>");
		// The second quarter counts invoices 4 and 5 as two visits by two customers. The third
		// quarter appears in the list through invoice 6 alone.
		has(BetriebsvergleichTest.run(RANGE, "@DATE_FREQUENCY=Quarter"), visits("Q1/2020", 3, 2), visits("Q2/2020", 2, 2),
				"<frequences><row><label>Q1/2020</label></row><row><label>Q2/2020</label></row><row><label>Q3/2020</label></row></frequences>");
		// The second half-year has no visit, yet invoice 6 still gives it one working day.
		has(BetriebsvergleichTest.run(RANGE, "@DATE_FREQUENCY=HalfYear"), visits("H1/2020", 5, 2), visits("H2/2020", 0, 0),
				"<label>H2/2020</label><cnt_working_days>1</cnt_working_days>", "<frequences><row><label>H1/2020</label></row><row><label>H2/2020</label></row></frequences>");
		// The first tertial spans invoices 1 to 4: 4 visits on 3 working days. The second tertial
		// has invoice 5's visit, and invoice 6 adds no customer.
		has(BetriebsvergleichTest.run(RANGE, "@DATE_FREQUENCY=Tertial"), visits("T1/2020", 4, 2), visits("T2/2020", 1, 1),
				"<label>T1/2020</label><cnt_working_days>3</cnt_working_days><amount_customer>4</amount_customer>",
				"<frequences><row><label>T1/2020</label></row><row><label>T2/2020</label></row></frequences>");
	}

	@Test
	void employeeViews() throws Exception {
		// Operating view of employee 2 by quarter. The work factor changes from 0.50 to 0.80
		// between the two quarters.
		String operating = BetriebsvergleichTest.run(RANGE, "@DATE_FREQUENCY=Quarter", "@SALON_EMPLOYEE_VIEW_MODE=employee",
				"@EMPLOYEE_MODE=operatingEmployee", "@EMPLOYEE_NO=2");
		has(operating, visits("Q1/2020", 3, 2), visits("Q2/2020", 1, 1),
				"<employeeWorkFactorAMA>" + factor("Q1/2020", 2, "0.50") + "</row>" + factor("Q2/2020", 2, "0.80") + "</row></employeeWorkFactorAMA>",
				"<label>Q2/2020</label><item_report_category_cd>HAIR</item_report_category_cd><amount_customer>1</amount_customer><r_total_services>30.0<");
		assertFalse(operating.contains("employeeWorkFactorLMA"));
		// Without @DATE_FREQUENCY the labels come out monthly here.
		String consulting = BetriebsvergleichTest.run(RANGE, "@SALON_EMPLOYEE_VIEW_MODE=employee", "@EMPLOYEE_MODE=consultingEmployee",
				"@EMPLOYEE_NO=2");
		// Ben sells the cut of invoice 4 that Anna and Dirk share: all 40.00 are his
		has(consulting, visits("03/2020", 2, 1), visits("04/2020", 1, 1), factor("07/2020", 2, "0.80"),
				"<label>04/2020</label><item_report_category_cd>HAIR</item_report_category_cd><amount_customer>1</amount_customer><r_total_services>40.0<");
		// Each mode fills only its own section: ama with operating shares, lma with consulting
		// ones.
		assertFalse(consulting.contains("employeeWorkFactorAMA"));
	}

	@Test
	void employeeWithoutFiguresInTheModeGetsEmptySections() throws Exception {
		// Cora operates on invoice 2 at P1 but never sells there
		has(BetriebsvergleichTest.run(RANGE, "@DATE_FREQUENCY=Month", "@SALON_EMPLOYEE_VIEW_MODE=employee", "@EMPLOYEE_MODE=consultingEmployee",
				"@EMPLOYEE_NO=3"), "<p1><categoryData></categoryData>", "<r_amount_customer>0</r_amount_customer></row></lma-data>",
				"</p1><freqData>");
	}

	@Test
	void concatenatorOnAStandardDatabase() throws Exception {
		// H2 without SQL Server mode takes only ||: the labels come for the other installations,
		// while the planet's + fails and ends the report
		String url = ReportTestSupport.url("betriebsvergleich.sql").replace(";MODE=MSSQLServer", "");
		has(ReportTestSupport.run(url, RANGE).replaceAll("\\R", ""), "<frequences><row><label>03/2020</label></row>");
		// Same run with is-planet=true placed right after the report name.
		String[] planet = { RANGE[0], "is-planet=true", RANGE[1], RANGE[2], RANGE[3], RANGE[4] };
		assertEquals(14, assertThrows(TransactException.class, () -> ReportTestSupport.run(url, planet)).getCode());
	}

	@Test
	void salonWithoutBusinessUnitGetsEmptySections() throws Exception {
		// P9 has no business unit: its sections stay empty, and no employee is counted.
		has(BetriebsvergleichTest.run(RANGE, "@DATE_FREQUENCY=Month", "@POS_CD=P9"), "<p1><categoryData></categoryData>",
				"<lma-data><row><r_cnt_employee>0</r_cnt_employee>", "</p1><freqData>");
	}
}
