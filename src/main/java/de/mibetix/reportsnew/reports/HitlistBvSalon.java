/*
 * Builds an XML hit list of salons ranked by gross sales for a date range. Each salon's figures
 * for an optional comparison range are written alongside. printXml validates the request
 * parameters, then calls getData2 once for the main range and once for the comparison range on the
 * same connection. getData2 has MainReports3 build a report model, and createRowData merges its
 * per-employee and per-salon figures into one RowData per salon code. createResultRowsAndPrint
 * pairs each main-range row with the comparison row of the same salon code and writes them in
 * descending order of total.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.reports.MainReports3.Employee;
import de.mibetix.reportsnew.reports.MainReports3.ReportModel;
import de.mibetix.reportsnew.reports.MainReports3.Saloon;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.rl.obj.json.transaction.IResponder;
import net.spa.tools.DoubleUtils;

public class HitlistBvSalon implements IReportTransaction {

	/**
	 * One output row: a salon's main-range figures plus its comparison figures, ordered by the
	 * main-range total.
	 */
	private class ResultRowData implements Comparable<ResultRowData> {
		private Integer tenantNo;
		private Integer companyNo;
		private Integer departmentNo;
		private String posCd;
		private RowData rowData;
		/**
		 * Null when the comparison range produced no row for this salon code.
		 */
		private RowData rowDataCompare;
		double total = 0.0;

		public int compareTo(ResultRowData o) {
			if (total > o.total) {
				return 1;
			} else if (total < o.total) {
				return -1;
			} else {
				// equal totals must not collapse different salons in the TreeSet
				return posCd.compareTo(o.posCd);
			}
		}
	}

	/**
	 * Figures for one salon in one date range. createRowData fills it with addData for each
	 * employee, then setSaloonData, then createCombinedValues.
	 */
	private class RowData implements Comparable<RowData> {
		Integer companyNo;
		Integer departmentNo;
		String posCd;
		Integer cnt_days;

		public int compareTo(RowData o) {
			if (total > o.total) {
				return 1;
			} else if (total < o.total) {
				return -1;
			} else {
				return 0;
			}
		}

		double total = 0.0;
		double total_products = 0.0;
		double total_per_day = 0.0;
		double total_per_ma_per_day = 0.0;
		double total_per_customer = 0.0;
		Integer amount_customer;
		double amount_customer_per_day = 0.0;

		/**
		 * Sum of the employees' per-day gross totals (WF), accumulated by addData.
		 */
		double ma_total_per_day = 0.0;

		int cntEmployees;

		public void createCombinedValues() {

			// With no counted employees the per-employee value stays 0.0 instead of dividing by
			// zero. Example: ma_total_per_day 450.0 and cntEmployees 3 give a total_per_ma_per_day
			// of 150.0.
			if (cntEmployees > 0) {
				final double cntEmployeesAsDouble = cntEmployees;
				total_per_ma_per_day = DoubleUtils.divide(
						ma_total_per_day, cntEmployeesAsDouble, 100L);
			}
		}

		public void addData(Employee posSalesInvData) {
			this.ma_total_per_day += posSalesInvData.k
					.getTotalGrossPriceWFPerDay();
		}

		/**
		 * Copies the salon-level figures from the model, including the employee count that
		 * createCombinedValues divides by; it leaves ma_total_per_day as addData built it.
		 */
		public void setSaloonData(String posCd, Saloon saloonData) {
			this.companyNo = saloonData.companyNo;
			this.departmentNo = saloonData.departmentNo;
			this.posCd = posCd;
			this.total = saloonData.k.getTotalGrossPrice();
			this.cnt_days = saloonData.k.getCntDay();
			this.total_products = saloonData.k.getTotalProductsGrossPrice();
			this.total_per_day = saloonData.k.getTotalGrossPricePerDay();
			this.total_per_customer = saloonData.k
					.getTotalGrossPricePerCustomer();
			this.amount_customer = saloonData.k.getCntCustomer();
			this.amount_customer_per_day = saloonData.k.getCustomerPerDay();
			cntEmployees = saloonData.countEmployeesWF;
		}
	}

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

	public static final int VIEW_MODE_SALON = 1;
	public static final int VIEW_MODE_EMPLOYEE = 2;

	boolean isPlanet;
	private String employeeMode;
	private int viewMode;
	private Integer companyNo;
	private Integer departmentNo;
	private Integer businessunitNo;
	private String userLoginNm;

	@Override
	public String createXml(IResponder response, LinkedHashMap<String, Object> parameters)
			throws TransactException {
		return null;
	}

	@SuppressWarnings("resource")
	@Override
	public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter,
			LinkedHashMap<String, Object> parameters) throws TransactException, IOException {

		// Defaults to false when the responder has no such property.
		this.isPlanet = response.getProperty("is-planet", false);

		// @DATE is required and must be a Date; when @TODATE is absent it defaults to the same
		// day, giving a one-day range.
		if (parameters.get("@DATE") == null) {
			throw new TransactException(14,
					"no DATE");
		}
		if (!(parameters.get("@DATE") instanceof Date)) {
			throw new TransactException(14,
					"DATE not of Type Date");
		}

		Date fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));
		Date toDate;
		if (parameters.get("@TODATE") == null) {
			toDate = fromDate;
		} else {
			if (!(parameters.get("@TODATE") instanceof Date)) {
				throw new TransactException(14,
						"TODATE not of Type Date");
			}
			toDate = DateUtils.stripTime((Date) parameters.get("@TODATE"));
		}

		Date fromDateCompare = null;
		Date toDateCompare = null;

		// The comparison bounds are optional and read independently, so either may stay null and
		// is handed to getData2 as null.
		if (parameters.get("@DATE_COMPARE") != null) {
			fromDateCompare = DateUtils.stripTime((Date) parameters
					.get("@DATE_COMPARE"));
		}
		if (parameters.get("@TODATE_COMPARE") != null) {
			toDateCompare = DateUtils.stripTime((Date) parameters
					.get("@TODATE_COMPARE"));
		}

		String posCd = (String) parameters.get("@POS_CD");

		// A key that is present but mapped to null also ends in the "no employeeMode" error below.
		if (parameters.containsKey("@EMPLOYEE_MODE")) {
			this.employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
		} else {
			this.employeeMode = null;
		}
		if (employeeMode == null) {
			throw new TransactException(14,
					"no employeeMode");
		}

		// Defaults to "-" only when the key is absent; a key mapped to null leaves the field null.
		userLoginNm = "-";
		if (parameters.containsKey("@USER_LOGIN_NM")) {
			userLoginNm = (String) parameters.get("@USER_LOGIN_NM");
		}

		Object cdbuFilter = parameters.get("@BUSINESSUNIT_FILTER");

		// Any value other than "employee" (case-insensitive), including a missing one, keeps salon
		// view.
		viewMode = VIEW_MODE_SALON;
		if ("employee".equalsIgnoreCase((String) parameters
				.get("@SALON_EMPLOYEE_VIEW_MODE"))) {
			viewMode = VIEW_MODE_EMPLOYEE;
		}

		// SQL, naming and class-loading failures reach the caller as code 14. The connection is
		// closed in every case.
		Connection c = null;
		try {
			c = response.openConnection();
			// Tenant number comes from the responder's properties, falling back to 1.
			Integer tenantNo = response.getIntProperty("tenant-no", 1);
			TreeMap<String, RowData> resultListData = getData2(xmlPrintWriter, c,
					tenantNo, posCd, userLoginNm, this.employeeMode,
					fromDate, toDate, isPlanet, cdbuFilter);
			// Uses the same salon code and business-unit filter as the main call, so both maps are
			// keyed by salon code and can be joined by key.
			TreeMap<String, RowData> resultListDataCompare = getData2(xmlPrintWriter, c,
					tenantNo, posCd, userLoginNm, this.employeeMode,
					fromDateCompare, toDateCompare, isPlanet, cdbuFilter);

			createResultRowsAndPrint(xmlPrintWriter, tenantNo, resultListData, resultListDataCompare);
		} catch (ClassNotFoundException e) {
			throw new TransactException(14, e);
		} catch (SQLException e) {
			throw new TransactException(14, e);
		} catch (NamingException e) {
			throw new TransactException(14, e);
		} finally {
			if(c != null) {
				// A failing close is only printed, so it neither hides an exception already
				// leaving the try block nor fails a report that was already written.
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void createResultRowsAndPrint(XMLPrintWriter xmlPrintWriter, Integer tenantNo, TreeMap<String, RowData> resultListData,
			TreeMap<String, RowData> resultListDataCompare) throws IOException {

		TreeSet<ResultRowData> resultList = new TreeSet<>();
		
		// Rows come only from the main range; a salon that appears only in the comparison range is
		// not output.
		for (String posKey: resultListData.keySet()) {
			RowData rd = resultListData.get(posKey);
			ResultRowData resultRow = new ResultRowData();
			resultRow.tenantNo = tenantNo;
			resultRow.companyNo = rd.companyNo;
			resultRow.departmentNo = rd.departmentNo;
			resultRow.posCd = rd.posCd;
			resultRow.rowData = rd;
			resultRow.rowDataCompare = resultListDataCompare.get(posKey);
			resultRow.total = rd.total;
			resultList.add(resultRow);
		}
		writeResultListToOutput(xmlPrintWriter, resultList);
	}

	/**
	 * get Datas for given params
	 */
	public TreeMap<String, RowData> getData2(XMLPrintWriter xmlPrintWriter,
			Connection connection, Integer tenantNo, String posCd, String userLogin,
			String employeeMode, Date fromDt, Date toDt,
			boolean isPlanet, Object cdbuFilter) throws TransactException {
		// At least one of the salon code and the business-unit filter must be given; the first
		// getData2 call in printXml fails here before any output is written.
		if (posCd == null && cdbuFilter == null) {
			throw new TransactException(
					14,
					"Missing posCd or cdbuFilter");
		}
		// Builds the business-unit filter SQL for table alias "h"; cdbuFilter may be null here
		// when posCd is set.
		FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h",
				cdbuFilter);

		MainReports3 report = new MainReports3();
		// The login name passed on is the userLoginNm field stored by printXml, so printXml must
		// have set it first.
		ReportModel m = report.createModel(connection, posCd,
				fromDt, toDt, userLoginNm, tenantNo, null,
				employeeMode, filterSqlObject);
		TreeMap<String, RowData> resultList = null;
		// Any exception while merging the model, runtime ones included, reaches the caller as code
		// 14.
		try {
			resultList = createRowData(m.emps, m.bus);

		} catch (Exception e) {
			throw new TransactException(14, e);
		}
		return resultList;
	}

	private TreeMap<String, RowData> createRowData(TreeMap<String, TreeMap<Integer, Employee>> posEmployeeSalesInvsData,
			TreeMap<String, Saloon> posData) {
		LinkedHashMap<String, RowData> resultList = new LinkedHashMap<>();

		// First pass: one RowData per salon code that has at least one employee entry,
		// accumulating each employee's per-day total.
		for (String poskey : posEmployeeSalesInvsData.keySet()) {
			TreeMap<Integer, Employee> posSalesInvData = posEmployeeSalesInvsData.get(poskey);
			for(Integer emplKey: posSalesInvData.keySet()) {
				Employee e = posSalesInvData.get(emplKey);
				RowData rowData = resultList.get(poskey);
				if (rowData == null) {
					rowData = new RowData();
					rowData.posCd = poskey;
					resultList.put(poskey, rowData);
				}
				rowData.addData(e);
			}
		}
		
		
		// Second pass: only salons present both in the salon map and in the first pass are kept. A
		// salon with no employee entries, or with employees but no salon entry, is dropped. The
		// TreeMap orders the result by salon code.
		TreeMap<String, RowData> sortedResults = new TreeMap<>();
		for(String posKey: posData.keySet()) {
			RowData rowData = resultList.get(posKey);
			if(rowData != null) {
				final Saloon posCdData = posData.get(posKey);
				rowData.cntEmployees = posCdData.countEmployeesWF;
				rowData.setSaloonData(posKey, posCdData);
				// Must run after setSaloonData, which sets the employee count used as divisor.
				rowData.createCombinedValues();
				sortedResults.put(posKey, rowData);
			}
		}

		return sortedResults;
	}

	private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<ResultRowData> resultList)
			throws IOException {
		// Highest total first; for equal totals, salon codes come in reverse order. Example: A
		// 500, B 800, C 500 print as B, C, A.
		for (ResultRowData row : resultList.descendingSet()) {
			printDataRow(xmlPrintWriter, row);
		}
	}

	private void printDataRow(XMLPrintWriter xmlPrintWriter, ResultRowData row) throws IOException {

		// Values are concatenated as they are, so a null Integer field prints as the text null.
		xmlPrintWriter.println("<salonData>");
		xmlPrintWriter.println("<pos_cd>" + row.posCd + "</pos_cd>");
		xmlPrintWriter.println("<tenant_no>" + row.tenantNo + "</tenant_no>");
		xmlPrintWriter.println("<company_no>" + row.companyNo + "</company_no>");
		xmlPrintWriter.println("<department_no>" + row.departmentNo + "</department_no>");
		xmlPrintWriter.println("<data>");
		printDataRow(xmlPrintWriter, row.rowData);
		xmlPrintWriter.println("</data>");

		// The dataCompare element is always written, and it is left empty when the salon has no
		// comparison row.
		xmlPrintWriter.println("<dataCompare>");
		if (row.rowDataCompare != null) {
			printDataRow(xmlPrintWriter, row.rowDataCompare);
		}
		xmlPrintWriter.println("</dataCompare>");

		xmlPrintWriter.println("</salonData>");
	}

	/**
	 * Writes the figures of one RowData; used for both the main and the comparison range, so both
	 * carry the same element names.
	 */
	private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException {
		xmlPrintWriter.println("<amount_customer>" + rowData.amount_customer + "</amount_customer>");
		xmlPrintWriter.println("<total>" + rowData.total + "</total>");
		xmlPrintWriter.println("<total_products>" + rowData.total_products + "</total_products>");
		xmlPrintWriter.println("<total_per_day>" + rowData.total_per_day + "</total_per_day>");
		xmlPrintWriter.println("<amount_customer_per_day>" + rowData.amount_customer_per_day
				+ "</amount_customer_per_day>");
		xmlPrintWriter.println("<total_per_customer>" + rowData.total_per_customer + "</total_per_customer>");
		xmlPrintWriter.println("<cnt_employee>" + rowData.cntEmployees + "</cnt_employee>");
		xmlPrintWriter.println("<total_per_ma_per_day>" + rowData.total_per_ma_per_day + "</total_per_ma_per_day>");
		xmlPrintWriter.println("<cnt_days>" + rowData.cnt_days + "</cnt_days>");
	}

}
