/*
 * Builds an employee ranking as XML for a date range and for the same range one year earlier.
 * printXml checks the request parameters, opens one connection and calls getData2 twice, once
 * inside a period element and once inside a compareperiod element. getData2 takes per-employee
 * aggregates from a MainReports3 model and looks up company, department and businessunit numbers
 * per pos code in the businessunits table. It then writes one row per employee, highest average
 * gross per day first. Request values such as the employee mode and login name live in instance
 * fields, and getData2 reads the login from the field, so printXml has to set them before getData2
 * runs.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.FilterSqlObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.obj.util.SqlUtils;
import net.rl.obj.json.transaction.IResponder;

public class HitlistMitarbeiter implements IReportTransaction {

	
	/**
	 * One output row per pos code and employee; compareTo decides its place in the TreeSet and,
	 * since the set is printed in descending order, its rank.
	 */
	private class RowData implements Comparable<RowData>{

		Integer tenantNo;
		Integer companyNo;
		Integer departmentNo;
		Integer businessunitNo;
		Integer employeeNo;
		String employeeNm;

		Double workingHours;
		String posCd;
		
		Integer cntDay;
		@Override
		public int compareTo(RowData o) {
			if(totalPerDay > o.totalPerDay)
				return 1;
			else if(totalPerDay < o.totalPerDay)
				return -1;
			// equal totals: keep distinct employees apart in the sorted set
			int cmp = posCd.compareTo(o.posCd);
			if(cmp != 0)
				return cmp;
			return employeeNo.compareTo(o.employeeNo);
		}

		
		/**
		 * Amounts stay 0 until setData copies them from the employee's aggregate object k.
		 */
		double total = 0;
		double totalServices = 0;
		double totalProducts = 0;
		double totalPerCustomer = 0;
		double cntCustomerPerDay = 0;
		double totalPerDay = 0;
		double totalServicesPerDay = 0;
		double totalProductsPerDay = 0;
		/**
		 * Copies the name, day count, planned working hours and gross amounts from the employee
		 * and its k aggregate; pos code, employee number and businessunit numbers are set by
		 * createRowData2 instead.
		 */
		public void setData(MainReports3.Employee posSalesInvData) {
			
			employeeNm = posSalesInvData.name;
			cntDay = posSalesInvData.k.getCntDay();
			workingHours = posSalesInvData.planedWorkingHours;
			
			total = posSalesInvData.k.getTotalGrossPrice(); 
			totalServices = posSalesInvData.k.getTotalServicesGrossPrice(); 
			totalProducts = posSalesInvData.k.getTotalProductsGrossPrice(); 
			
			totalPerCustomer = posSalesInvData.k.getTotalGrossPricePerCustomer(); // avg
			cntCustomerPerDay = posSalesInvData.k.getCustomerPerDay(); // avg
			totalPerDay = posSalesInvData.k.getTotalGrossPricePerDay(); // avg
			totalServicesPerDay = posSalesInvData.k.getTotalServicesGrossPricePerDay(); // avg
			totalProductsPerDay = posSalesInvData.k.getTotalProductsGrossPricePerDay(); // avg
		}
		
	}

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
	public static final int VIEW_MODE_SALON = 1;
	public static final int VIEW_MODE_EMPLOYEE = 2;

	/**
	 * Set from the responder's is-planet property, false if absent, on each printXml call and
	 * passed on to getData2.
	 */
	boolean isPlanet;



	/**
	 * Per-request values: printXml overwrites them on every call, and getData2 reads userLoginNm
	 * from here.
	 */
	private String employeeMode;
	private Integer tenantNo;
	private String userLoginNm;

	@Override
	public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
		// Output is streamed through printXml; this variant returns null.
		return null;
	}

	@Override
	public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException {

		isPlanet = response.getProperty("is-planet", false);

		// A missing or non-Date @DATE aborts with code 14, the code used for every
		// TransactException thrown in this class.
		if (parameters.get("@DATE") == null) 
			throw new TransactException(14, "no DATE");
		if (!(parameters.get("@DATE") instanceof Date)) 
			throw new TransactException(14, "DATE not of Type Date");

		Date fromDate = DateUtils.stripTime((Date) (parameters.get("@DATE")));
		
		Date toDate;
		// Without @TODATE the report covers only the single day given by @DATE.
		if (parameters.get("@TODATE") == null) {
			toDate = fromDate;
		} else if (!(parameters.get("@TODATE") instanceof Date)) 
			throw new TransactException(14, "TODATE not of Type Date");
		else {
			toDate = DateUtils.stripTime((Date) parameters.get("@TODATE"));
		}
		
		// The comparison range is the same range moved back twelve months, read with the same
		// filter and employee mode.
		Date fromCompareDate = DateUtils.addMonths(fromDate, -12);
		Date toCompareDate = DateUtils.addMonths(toDate, -12);
		
		String posCd = (String) parameters.get("@POS_CD");
		posCd = null; // the given pos is ignored; selection goes through the businessunit filter

		if (parameters.containsKey("@EMPLOYEE_MODE")) {
			employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
		} else {
			employeeMode = null;
		}
		// @EMPLOYEE_MODE is required; it is handed unchanged to MainReports3.createModel.
		if(employeeMode == null)
			throw new TransactException(14, "no employeeMode");
		userLoginNm = "-";
		if (parameters.containsKey("@USER_LOGIN_NM")) 
			userLoginNm = (String) parameters.get("@USER_LOGIN_NM");

		// May be null here; getData2 then throws, because posCd is always null at this point.
		Object cdbuFilter = parameters.get("@BUSINESSUNIT_FILTER");

		Connection c = null;
		try {
			c = response.openConnection();

			// The tenant defaults to 1 when the responder has no tenant-no property.
			this.tenantNo = response.getIntProperty("tenant-no", 1);
	
			// Both calls share the one connection; their order fixes the XML order, current period
			// before the comparison period.
			xmlPrintWriter.println("<period>");
			this.getData2(xmlPrintWriter, c, this.tenantNo, posCd, userLoginNm, employeeMode, fromDate, toDate, this.isPlanet, cdbuFilter);
			xmlPrintWriter.println("</period>");

			xmlPrintWriter.println("<compareperiod>");
			this.getData2(xmlPrintWriter, c, this.tenantNo, posCd, userLoginNm, employeeMode, fromCompareDate, toCompareDate, this.isPlanet, cdbuFilter);
			xmlPrintWriter.println("</compareperiod>");
			
		} catch (ClassNotFoundException e) {
			throw new TransactException(14, e);
		} catch (SQLException e) {
			throw new TransactException(14, e);
		} catch (NamingException e) {
			throw new TransactException(14, e);
		} finally {
			// A failure while closing is only printed, so it does not replace an exception already
			// thrown from the try block.
			if(c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	
	
	public void getData2(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd, String userLogin, String employeeMode, Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException {
		// At least one selector is required; from printXml only cdbuFilter can satisfy this.
		if ((posCd == null) && (cdbuFilter == null)) 
			throw new TransactException(14, "Missing posCd or cdbuFilter");
		FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h", cdbuFilter);
		
		MainReports3 report = new MainReports3();
		// Only the model's emps map, keyed by pos code and then employee number, is read below.
		MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, filterSqlObject);
		
		
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			
			// Loads the businessunit numbers of all pos codes in the tenant once per call, so rows
			// can be tagged without a query per employee.
			String sql = this.getSqlBusinessunits();
	 		ps = connection.prepareStatement(sql);
	 		this.setPreparedStatementParamsBusinessunits(ps, tenantNo);
	 		r = ps.executeQuery();
	 		HashMap<String,BusinessunitData> posBusinessunitData = this.handleResultBusinessunit(r);
			SqlUtils.close(r);
			SqlUtils.close(ps);

			TreeSet<RowData> resultList = createRowData2(m.emps, posBusinessunitData);

			xmlPrintWriter.println("<data>");
			writeResultListToOutput(xmlPrintWriter, resultList);
			xmlPrintWriter.println("</data>");
			
		} catch (Exception e) {
			throw new TransactException(14, e);
		} finally {
			SqlUtils.close(r);
			SqlUtils.close(ps);
		}
	}

	private TreeSet<RowData> createRowData2(TreeMap<String, TreeMap<Integer, MainReports3.Employee>> posEmployeeSalesInvsData,
			HashMap<String, BusinessunitData> posBusinessunitData) {
		
		// The TreeSet ranks rows as they are added; no row is lost, because each pos and employee
		// pair occurs once in the nested maps and compareTo tells such pairs apart.
		TreeSet<RowData> sortedResults = new TreeSet<RowData>();
		for(String poskey : posEmployeeSalesInvsData.keySet()) {
			TreeMap<Integer, MainReports3.Employee> posSalesInvData = posEmployeeSalesInvsData.get(poskey);
			for(Integer emplKey : posSalesInvData.keySet()) {
				MainReports3.Employee e = posSalesInvData.get(emplKey);
				RowData rowData = new RowData();
				rowData.posCd = poskey;
				rowData.employeeNo = emplKey;
				rowData.setData(e);
				sortedResults.add(rowData);
				
				// Tagging after add does not disturb the set, since the businessunit numbers play
				// no part in compareTo; a pos with no businessunits row keeps them null.
				BusinessunitData buData = posBusinessunitData.get(rowData.posCd);
				if(buData != null) {
					rowData.companyNo = buData.companyNo;
					rowData.departmentNo = buData.departmentNo;
					rowData.businessunitNo = buData.businessunitNo;
				}
				
			}
		}
		return sortedResults;
	}


	private void setPreparedStatementParamsBusinessunits(PreparedStatement ps,
			Integer tenantNo) throws SQLException {
		int qp = 1;
		// Binds the tenant to the single placeholder in the getSqlBusinessunits query.
		ps.setInt(qp++, tenantNo);
	}


	/**
	 * Writes one row element. Null Integer fields print as the text null, the name goes through
	 * quoteString, and the planned hours element is left out entirely when the value is null.
	 */
	private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException {
		
		xmlPrintWriter.println("<row>");
		xmlPrintWriter
				.println("<r_pos_cd>" + rowData.posCd + "</r_pos_cd>");

		xmlPrintWriter.println(
				"<r_company_no>" + rowData.companyNo + "</r_company_no>");
		xmlPrintWriter.println("<r_department_no>" + rowData.departmentNo + "</r_department_no>");
		xmlPrintWriter.println("<r_businessunit_no>" + rowData.businessunitNo + "</r_businessunit_no>");
		xmlPrintWriter.println(
				"<r_employee_no>" + rowData.employeeNo + "</r_employee_no>");
		xmlPrintWriter.println(
				"<r_employee_nm>" + XMLPrintWriter.quoteString(String.valueOf(rowData.employeeNm)) + "</r_employee_nm>");
		
		
		
		xmlPrintWriter.println(
				"<r_cnt_dt>" + rowData.cntDay + "</r_cnt_dt>");
		xmlPrintWriter.println(
				"<r_total_per_day>" + rowData.totalPerDay + "</r_total_per_day>");
		xmlPrintWriter.println(
				"<r_total_product_per_day>" + rowData.totalProductsPerDay + "</r_total_product_per_day>");
		xmlPrintWriter.println(
				"<r_amount_customer_per_day>" + rowData.cntCustomerPerDay + "</r_amount_customer_per_day>");
		
		xmlPrintWriter.println(
				"<r_total_per_customer>" + rowData.totalPerCustomer + "</r_total_per_customer>");
		if(rowData.workingHours != null)
			xmlPrintWriter.println(
					"<r_planed_week_working_hours>" + rowData.workingHours + "</r_planed_week_working_hours>");
		xmlPrintWriter.println("</row>");
	}
	
	private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList)
			throws IOException {
		// Logs the row count to standard error on each call.
		System.err.println("writeResultListToOutput resultList.size() + " + resultList.size());
		// descendingSet turns the ascending compareTo order into highest average gross per day
		// first.
		for (RowData row : resultList.descendingSet())
			printDataRow(xmlPrintWriter, row);
	}
	
	/**
	 * Maps pos code to its businessunit numbers; if two rows share a pos code the later one
	 * replaces the earlier, and SQL NULL numbers arrive as 0 through getInt.
	 */
	private HashMap<String,BusinessunitData> handleResultBusinessunit(ResultSet r) throws SQLException {
		HashMap<String,BusinessunitData> posBusinessunitData = new HashMap<String,BusinessunitData>();
		while (r.next()) {
			String posCd = r.getString("pos_cd");
			BusinessunitData resultRowData = new BusinessunitData();
			posBusinessunitData.put(posCd, resultRowData);
			
			resultRowData.posCd = posCd;
			resultRowData.companyNo = r.getInt("company_no");
			resultRowData.departmentNo = r.getInt("department_no");
			resultRowData.businessunitNo = r.getInt("businessunit_no");
		}

		return posBusinessunitData;
	}


	private class BusinessunitData {
		Integer companyNo;
		Integer departmentNo;
		Integer businessunitNo;
		String posCd;

	}

	private String getSqlBusinessunits() {
		String sql = 
		"\t\tSELECT  \r\n";
		sql += " company_no company_no ";
		sql += " ,department_no department_no ";
		sql += " ,businessunit_no businessunit_no ";
		// pos_cd_hint is renamed pos_cd because handleResultBusinessunit reads the column by that
		// label.
		sql += " ,pos_cd_hint pos_cd ";
		sql += " FROM businessunits ";
		sql += " WHERE tenant_no = ? ";
		return sql;
	}


	
	
}
