package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.ReportHost;
import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;

public class ReturningCustomerRevenueTest {

	/**
	 * The report's XML on one line: March 2020 against March 2019, unless later args set other periods.
	 */
	private static String run(String... args) throws Exception {
		List<String> all = new ArrayList<String>(List.of("ReturningCustomerRevenue", "tenant-no=2010", "@DATE=2020-03-01", "@TODATE=2020-03-31",
				"@DATE_COMPARE=2019-03-01", "@TODATE_COMPARE=2019-03-31"));
		all.addAll(List.of(args));
		return ReportTestSupport.run(ReportTestSupport.url("customerrevenue.sql"), all.toArray(new String[0])).replaceAll("\\R", "");
	}

	private static String row(Object employeeNo, int customerNo, String t1, String t2) {
		return "<row>" + (employeeNo == null ? "" : "<r_employee_no>" + employeeNo + "</r_employee_no>") + "<r_customer_no>" + customerNo
				+ "</r_customer_no><r_total_t1>" + t1 + "</r_total_t1><r_total_t2>" + t2 + "</r_total_t2></row>";
	}

	@Test
	public void salonView() throws Exception {
		// 501: 60.00 and the returned -5.00, only in 2020; 503: 25.25 on the last day, 21.00 on the first day of
		// March 2019, and not the 99.00 of June 2019 between the periods
		assertEquals(row(null, 501, "55.0", "0.0") + row(null, 502, "10.0", "45.0") + row(null, 503, "25.25", "21.0"),
				run("pos-cd=P1", "@EMPLOYEE_MODE=operatingEmployee"));
	}

	@Test
	public void employeeView() throws Exception {
		// the colour of invoice 2 split three ways (3.33, 3.33, 3.34), 25.25 less the 5.00 discount and 21.00 split
		// between Anna and Ben; the salon view keeps the invoice's total
		String xml = run("is-planet=true", "@POS_CD=P1", "@EMPLOYEE_MODE=operatingEmployee", "@SALON_EMPLOYEE_VIEW_MODE=employee");
		assertEquals("<reportData>" + row(1, 501, "40.0", "0.0") + row(1, 502, "3.33", "45.0") + row(1, 503, "10.13", "10.5")
				+ row(2, 501, "15.0", "0.0") + row(2, 502, "3.33", "0.0") + row(2, 503, "10.12", "10.5") + row(3, 502, "3.34", "0.0")
				+ "</reportData><employeeList><row><r_employee_no>1</r_employee_no><r_employee_nm>Anna</r_employee_nm></row>"
				+ "<row><r_employee_no>2</r_employee_no><r_employee_nm>Ben</r_employee_nm></row>"
				+ "<row><r_employee_no>3</r_employee_no><r_employee_nm>Cora</r_employee_nm></row></employeeList>", xml);
	}

	@Test
	public void consultingModeEmployeeNoAndOverlappingPeriods() throws Exception {
		// the consulting employee gets the whole position
		String xml = run("pos-cd=P1", "@EMPLOYEE_MODE=consultingEmployee", "@SALON_EMPLOYEE_VIEW_MODE=employee");
		assertTrue(xml.contains(row(1, 502, "10.0", "45.0") + row(1, 503, "20.25", "0.0") + row(2, 501, "15.0", "0.0") + row(2, 503, "0.0", "21.0")));
		assertFalse(xml.contains("Cora"));
		// only Ben, in the rows and in the list
		xml = run("pos-cd=P1", "@EMPLOYEE_MODE=operatingEmployee", "@SALON_EMPLOYEE_VIEW_MODE=employee", "@EMPLOYEE_NO=2");
		assertTrue(xml.startsWith("<reportData>" + row(2, 501, "15.0", "0.0")));
		assertFalse(xml.contains("<r_employee_no>1<") || xml.contains("<r_employee_no>3<"));
		// an invoice in both periods counts in both
		xml = run("pos-cd=P1", "@EMPLOYEE_MODE=operatingEmployee", "@DATE_COMPARE=2020-03-03", "@TODATE_COMPARE=2020-04-30");
		assertEquals(row(null, 501, "55.0", "-5.0") + row(null, 502, "10.0", "10.0") + row(null, 503, "25.25", "25.25"), xml);
	}

	@Test
	public void posCdAsNumberInPlanetMode() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("is-planet", "true");
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("@POS_CD", 1);
		TransactException e = assertThrows(TransactException.class, () -> new ReturningCustomerRevenue()
				.printXml(new ReportHost(ReportTestSupport.url(), properties), new XMLPrintWriter(new StringWriter()), parameters));
		assertEquals(14, e.getCode());
	}

	@Test
	public void customerGroupNarrowsBothViews() throws Exception {
		// group 1: invoices 1 (501), 100 (502), 4 and 101 (503); not 501's return in group 3 nor 502's colour in group 2
		assertEquals(row(null, 501, "60.0", "0.0") + row(null, 502, "0.0", "45.0") + row(null, 503, "25.25", "21.0"),
				run("pos-cd=P1", "@EMPLOYEE_MODE=operatingEmployee", "@CUSTOMER_GROUP_NO=1"));
		assertTrue(run("pos-cd=P1", "@EMPLOYEE_MODE=operatingEmployee", "@SALON_EMPLOYEE_VIEW_MODE=employee", "@CUSTOMER_GROUP_NO=1")
				.startsWith("<reportData>" + row(1, 501, "40.0", "0.0") + row(1, 502, "0.0", "45.0") + row(1, 503, "10.13", "10.5")
						+ row(2, 501, "20.0", "0.0") + row(2, 503, "10.12", "10.5") + "</reportData>"));
	}
}
