package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;

public class KurzberichtMATest {

	private static String section(String xml, String name) {
		return xml.substring(xml.indexOf("<" + name + ">"), xml.indexOf("</" + name + ">"));
	}

	@Test
	public void employeeRowsAndPeriodSumsInBothModes() throws Exception {
		String xml = ReportTestSupport.run(ReportTestSupport.url(), "KurzberichtMA", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31", "@POS_CD=P1",
				"@EMPLOYEE_MODE=operatingEmployee");
		String employees = section(xml, "employee");
		// Anna: her cut (40.00, group 1) and a third of the shared colour (3.33, group 2), on two days
		assertTrue(employees.contains("<r_employee_nm>Anna</r_employee_nm><r_amount_customer>2</r_amount_customer>"));
		assertTrue(employees.contains("<r_total>43.33</r_total>"));
		// Ben: shampoo 20.00, the returned shampoo -5.00 and 3.33 of the colour
		assertTrue(employees.contains("<r_total>18.33</r_total><r_total_services>3.33</r_total_services><r_total_products>15.0</r_total_products>"));
		// Cora keeps the remainder of the colour
		assertTrue(employees.contains("<r_total>3.34</r_total>"));
		assertTrue(employees.indexOf("Anna") < employees.indexOf("Ben") && employees.indexOf("Ben") < employees.indexOf("Cora"));
		assertTrue(section(xml, "periodSum").contains("<r_amount_customer>3</r_amount_customer>"));
		assertTrue(section(xml, "periodSum").contains("<r_total>65.0</r_total>"));
		assertTrue(section(xml, "comparePeriodSum").contains("<r_total>45.0</r_total>"));

		xml = ReportTestSupport.run(ReportTestSupport.url(), "KurzberichtMA", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31",
				"@EMPLOYEE_MODE=consultingEmployee");
		employees = section(xml, "employee");
		// the consulting employee gets the whole position: Anna the cut and the colour
		assertTrue(employees.contains("<r_employee_nm>Anna</r_employee_nm>"));
		assertTrue(employees.contains("<r_total>50.0</r_total>"));
		assertTrue(employees.indexOf("Cora") < employees.indexOf("Anna"));
		assertTrue(section(xml, "comparePeriodSum").contains("<r_total>20.0</r_total>"));
	}

	@Test
	public void equalTotalsKeepEveryRow() throws Exception {
		// April 2020: Anna and Dirk share invoice 4's cut (20.00 each); P2 and P3 sell nothing, nor does any salon in April 2019
		String xml = ReportTestSupport.run(ReportTestSupport.url("betriebsvergleich.sql"), "KurzberichtMA", "tenant-no=2010", "@DATE=2020-04-01",
				"@TODATE=2020-04-30", "@POS_CD=P1", "@EMPLOYEE_MODE=operatingEmployee");
		assertEquals("Dirk 20.0 Anna 20.0", ReportValues.of(section(xml, "employee"), "r_employee_nm|r_total"));
		assertEquals("40.0 0.0 0.0", ReportValues.of(section(xml, "periodSum"), "r_total"));
		assertEquals("0.0 0.0 0.0", ReportValues.of(section(xml, "comparePeriodSum"), "r_total"));
	}
}
