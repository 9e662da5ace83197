/*
 * Builds a salon hitlist report as XML. printXml checks the date range and employee mode, then
 * calls getData2 twice: once for the requested period and once for the same period twelve months
 * earlier. For each period, getData2 has MainReports3 build a model of per-employee and per-salon
 * sales. It also loads the tenant's businessunits to map POS codes to company and department
 * numbers, and createRowData2 merges both into one RowData per POS code. Rows are sorted by total
 * per day per employee and written under data, followed by each salon's summary under sumdata.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.ReportUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.obj.util.SqlUtils;
import net.rl.obj.json.transaction.IResponder;
import net.spa.tools.DoubleUtils;

public class HitlistSalonNew2 implements IReportTransaction {

	/**
	 * One hitlist row per POS code: addData sums the figures of the salon's employees, then
	 * createCombinedValues divides the per-day and per-customer sums by the salon's employee
	 * count.
	 */
	private class RowData implements Comparable<RowData> {

		Integer tenantNo;

		Integer companyNo;
		Integer departmentNo;

		String posCd;

		/**
		 * createRowData2 keeps one row per POS code, so the POS-code tie-break never makes two
		 * rows equal; rows whose employee count is 0 keep totalPerDayPerMa at 0 and sort lowest.
		 */
		@Override
		public int compareTo(RowData o) {
			// Ordered by totalPerDayPerMa; equal values are ordered by POS code so that no salon is
			// dropped from the TreeSet.
			if (totalPerDayPerMa > o.totalPerDayPerMa) {
				return 1;
			} else if (totalPerDayPerMa < o.totalPerDayPerMa) {
				return -1;
			} else {
				return posCd.compareTo(o.posCd);
			}

		}

		double total = 0;
		double totalServices = 0;
		double totalProducts = 0;
		double totalG1Services = 0;
		double totalG2Services = 0;
		double totalG3Services = 0;

		/**
		 * Not filled by addData; createRowData2 copies it from the salon's countEmployeesWF before
		 * createCombinedValues runs.
		 */
		int cntEmployees;
		double totalPerCustomer = 0;
		double cntCustomerPerDay = 0;
		double totalPerDay = 0;
		double totalServicesPerDay = 0;
		double totalProductsPerDay = 0;

		/**
		 * The per-employee values below are set only by createCombinedValues and stay 0 while
		 * cntEmployees is 0 or negative.
		 */
		double totalPerCustomerPerMa = 0;
		double cntCustomerPerDayPerMa = 0;
		double totalPerDayPerMa = 0;
		double totalServicesPerDayPerMa = 0;
		double totalProductsPerDayPerMa = 0;

		public void createCombinedValues() {
			// The guard avoids dividing by zero. Example: totalPerDay 900 with 3 employees gives
			// totalPerDayPerMa 300.
			if (cntEmployees > 0) {
				double cntEmployeesAsDouble = this.cntEmployees;
				this.cntCustomerPerDayPerMa = DoubleUtils.divide(this.cntCustomerPerDay, cntEmployeesAsDouble, 100L);
				this.totalPerCustomerPerMa = DoubleUtils.divide(this.totalPerCustomer, cntEmployeesAsDouble, 100L);
				this.totalPerDayPerMa = DoubleUtils.divide(this.totalPerDay, cntEmployeesAsDouble, 100L);
				this.totalServicesPerDayPerMa = DoubleUtils.divide(this.totalServicesPerDay, cntEmployeesAsDouble, 100L);
				this.totalProductsPerDayPerMa = DoubleUtils.divide(this.totalProductsPerDay, cntEmployeesAsDouble, 100L);
			}
		}

		/**
		 * Called once for each employee of the POS code, so every sum ends up as the salon total
		 * over its employees, read from the employee's k object.
		 */
		public void addData(MainReports3.Employee posSalesInvData) {
			total += posSalesInvData.k.getTotalGrossPrice();
			totalServices += posSalesInvData.k.getTotalServicesGrossPrice();
			totalProducts += posSalesInvData.k.getTotalProductsGrossPrice();
			totalG1Services += posSalesInvData.k.getTotalCG1ServicesGrossPrice();
			totalG2Services += posSalesInvData.k.getTotalCG2ServicesGrossPrice();
			totalG3Services += posSalesInvData.k.getTotalCG3ServicesGrossPrice();
			totalPerCustomer += posSalesInvData.k.getTotalGrossPriceWFPerCustomer();
			cntCustomerPerDay += posSalesInvData.k.getCustomerWFPerDay();
			totalPerDay += posSalesInvData.k.getTotalGrossPriceWFPerDay();
			totalServicesPerDay += posSalesInvData.k.getTotalServiceGrossPriceWFPerDay();
			totalProductsPerDay += posSalesInvData.k.getTotalProductGrossPriceWFPerDay();
		}
	}

	/**
	 * Not read by any shown method.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
	public static final int VIEW_MODE_SALON = 1;
	public static final int VIEW_MODE_EMPLOYEE = 2;
	boolean isPlanet;
	private String employeeMode;
	private Integer tenantNo;
	/**
	 * getData2 passes this field, not its userLogin argument, to createModel, so printXml sets it
	 * before either getData2 call.
	 */
	private String userLoginNm;

	/**
	 * Produces nothing; the report is written only through printXml.
	 */
	@Override
	public String createXml(final IResponder response, final LinkedHashMap<String, Object> parameters) throws TransactException {
		return null;

	}

	@Override
	public void printXml(final IResponder response, final XMLPrintWriter xmlPrintWriter, final LinkedHashMap<String, Object> parameters)
			throws TransactException, IOException {

		this.isPlanet = response.getProperty("is-planet", false);

		// @DATE is mandatory and must be a Date; every failure in this report is raised as
		// TransactException code 14.
		if (parameters.get("@DATE") == null) {
			throw new TransactException(14, "no DATE");
		} else if (!(parameters.get("@DATE") instanceof Date)) {
			throw new TransactException(14, "DATE not of Type Date");
		}

		// Stripping the time makes the period start at the beginning of the day.
		Date fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));

		// without TODATE the period is the single day of DATE
		Date toDate = fromDate;
		if (parameters.get("@TODATE") != null) {
			if (!(parameters.get("@TODATE") instanceof Date)) {
				throw new TransactException(14, "TODATE not of Type Date");
			}
			toDate = (Date) parameters.get("@TODATE");
		}
		// TODATE is stripped as well, so both ends of the period are plain days.
		toDate = DateUtils.stripTime(toDate);

		// The compare period is the same range shifted back twelve months, so a one-week period is
		// set against the same week a year earlier.
		Date fromCompareDate = DateUtils.addMonths(fromDate, -12);
		Date toCompareDate = DateUtils.addMonths(toDate, -12);

		String posCd = (String) parameters.get("@POS_CD");
		// the POS_CD parameter is ignored; the data is selected via the businessunit filter
		posCd = null;
		if (parameters.containsKey("@EMPLOYEE_MODE")) {
			this.employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
		} else {
			this.employeeMode = null;
		}
		// A key that is present but holds null fails here as well.
		if (this.employeeMode == null) {
			throw new TransactException(14, "no employeeMode");
		}
		// "-" is used when the request carries no user login.
		this.userLoginNm = "-";
		if (parameters.containsKey("@USER_LOGIN_NM")) {
			this.userLoginNm = (String) parameters.get("@USER_LOGIN_NM");
		}
		// Because posCd is forced to null, this filter must be non-null, or getData2 throws.
		Object cdbuFilter = parameters.get("@BUSINESSUNIT_FILTER");

		Connection c = null;

		try {
			c = response.openConnection();

			// The tenant defaults to 1 and restricts the businessunits query.
			this.tenantNo = response.getIntProperty("tenant-no", 1);

			// Both periods share one connection and one filter; the output always has period
			// first, then compareperiod.
			xmlPrintWriter.println("<period>");
			getData2(xmlPrintWriter, c, this.tenantNo, posCd, this.userLoginNm, this.employeeMode, fromDate, toDate, this.isPlanet, cdbuFilter);
			xmlPrintWriter.println("</period>");

			xmlPrintWriter.println("<compareperiod>");
			getData2(xmlPrintWriter, c, this.tenantNo, posCd, this.userLoginNm, this.employeeMode, fromCompareDate, toCompareDate, this.isPlanet, cdbuFilter);
			xmlPrintWriter.println("</compareperiod>");

		} catch (ClassNotFoundException e1) {
			throw new TransactException(14, e1);
		} catch (SQLException e1) {
			throw new TransactException(14, e1);
		} catch (NamingException e1) {
			throw new TransactException(14, e1);
		} finally {
			// The connection is closed whether or not the report succeeded; a failure on close is
			// only printed.
			if (c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void getData2(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd, String userLogin, String employeeMode, Date fromDt,
			Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException {

		if (posCd == null && cdbuFilter == null) {
			throw new TransactException(14, "Missing posCd or cdbuFilter");
		}

		// The alias "h" is the table prefix the filter SQL uses inside the model query.
		FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h", cdbuFilter);

		// createModels

		MainReports3 report = new MainReports3();
		// m.emps groups employee figures by POS code and employee number; m.bus holds one salon
		// summary per POS code.
		MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, filterSqlObject);

		// Businessunits holen
		PreparedStatement ps = null;
		ResultSet r = null;
		try {

			String sql = getSqlBusinessunits();

			ps = connection.prepareStatement(sql);
			setPreparedStatementParamsBusinessunits(ps, tenantNo);
			r = ps.executeQuery();
			// The query covers every businessunit of the tenant, not only the filtered salons; the
			// map serves only as a lookup for company and department numbers.
			HashMap<String, BusinessunitData> posBusinessunitData = handleResultBusinessunit(r);
			SqlUtils.close(r);
			SqlUtils.close(ps);

			TreeSet<RowData> resultList = createRowData2(m.emps, m.bus, posBusinessunitData);

			xmlPrintWriter.println("<data>");
			writeResultListToOutput(xmlPrintWriter, resultList);
			xmlPrintWriter.println("</data>");
			xmlPrintWriter.println("<sumdata>");
			writeResultListToOutput(xmlPrintWriter, m.bus);
			xmlPrintWriter.println("</sumdata>");

		} catch (Exception e) {
			throw new TransactException(14, e);

		} finally {
			SqlUtils.close(r);
			SqlUtils.close(ps);
		}

	}

	/**
	 * Works in two passes: first it sums employee figures into one row per POS code, then it adds
	 * the salon's employee count and businessunit numbers, computes the per-employee values and
	 * sorts.
	 */
	private TreeSet<RowData> createRowData2(TreeMap<String, TreeMap<Integer, MainReports3.Employee>> posEmployeeSalesInvsData,
			TreeMap<String, MainReports3.Saloon> posData, HashMap<String, BusinessunitData> posBusinessunitData) {
		LinkedHashMap<String, RowData> resultList = new LinkedHashMap<String, RowData>();
		for (String poskey : posEmployeeSalesInvsData.keySet()) {
			TreeMap<Integer, MainReports3.Employee> posSalesInvData = posEmployeeSalesInvsData.get(poskey);
			System.err.println("poskey " + poskey);
			for (Integer emplKey : posSalesInvData.keySet()) {
				System.err.println("poskey " + poskey + " emplKey " + emplKey);
				MainReports3.Employee e = posSalesInvData.get(emplKey);
				// Rows are created on first use of a POS code; the LinkedHashMap keeps the key
				// order of the TreeMap.
				RowData rowData = resultList.get(poskey);
				if (rowData == null) {
					rowData = new RowData();
					rowData.posCd = poskey;
					resultList.put(poskey, rowData);
				}
				rowData.addData(e);
			}
		}

		TreeSet<RowData> sortedResults = new TreeSet<RowData>();
		for (String key : resultList.keySet()) {
			RowData rowData = resultList.get(key);
			MainReports3.Saloon posCdData = posData.get(rowData.posCd);
			// The salon's countEmployeesWF becomes the divisor for all per-employee values.
			rowData.cntEmployees = posCdData.countEmployeesWF;
			BusinessunitData buData = posBusinessunitData.get(rowData.posCd);
			// POS codes without a businessunit row keep null company and department, which
			// printDataRow writes as the text null.
			if (buData != null) {
				rowData.companyNo = buData.companyNo;
				rowData.departmentNo = buData.departmentNo;
			}
			rowData.createCombinedValues();
			sortedResults.add(rowData);
		}
		return sortedResults;
	}

	/**
	 * Binds the tenant to the single placeholder of getSqlBusinessunits.
	 */
	private void setPreparedStatementParamsBusinessunits(final PreparedStatement ps, final Integer tenantNo) throws SQLException {
		int qp = 1;
		ps.setInt(qp++, tenantNo);

	}

	/**
	 * Overload for m.bus: it writes one summary row per salon in ascending POS-code order.
	 */
	private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeMap<String, MainReports3.Saloon> posCdData) throws IOException {
		Iterator<String> iterator = posCdData.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			MainReports3.Saloon p = posCdData.get(key);
			printSumDataRow(xmlPrintWriter, p, key);
		}
	}

	/**
	 * Values are concatenated unescaped; doubles appear in Java's default number format.
	 */
	private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException {
		xmlPrintWriter.println("<row>");
		xmlPrintWriter.println("<pos_cd>" + rowData.posCd + "</pos_cd>");
		xmlPrintWriter.println("<company_no>" + rowData.companyNo + "</company_no>");
		xmlPrintWriter.println("<department_no>" + rowData.departmentNo + "</department_no>");

		xmlPrintWriter.println("<r_total>" + rowData.total + "</r_total>");
		xmlPrintWriter.println("<total_services>" + rowData.totalServices + "</total_services>");
		xmlPrintWriter.println("<r_total_products>" + rowData.totalProducts + "</r_total_products>");
		xmlPrintWriter.println("<r_total_g1_services>" + rowData.totalG1Services + "</r_total_g1_services>");
		xmlPrintWriter.println("<r_total_g2_services>" + rowData.totalG2Services + "</r_total_g2_services>");
		xmlPrintWriter.println("<r_total_g3_services>" + rowData.totalG3Services + "</r_total_g3_services>");

		xmlPrintWriter.println("<total_per_customer_per_ma>" + rowData.totalPerCustomerPerMa + "</total_per_customer_per_ma>");
		xmlPrintWriter.println("<cnt_customer_per_day_per_ma>" + rowData.cntCustomerPerDayPerMa + "</cnt_customer_per_day_per_ma>");
		xmlPrintWriter.println("<total_per_day_per_ma>" + rowData.totalPerDayPerMa + "</total_per_day_per_ma>");
		xmlPrintWriter.println("<total_services_per_day_per_ma>" + rowData.totalServicesPerDayPerMa + "</total_services_per_day_per_ma>");
		xmlPrintWriter.println("<total_products_per_day_per_ma>" + rowData.totalProductsPerDayPerMa + "</total_products_per_day_per_ma>");

		xmlPrintWriter.println("<cnt_employees>" + rowData.cntEmployees + "</cnt_employees>");
		xmlPrintWriter.println("</row>");
	}

	/**
	 * Java picks this overload for the sorted rows and the TreeMap one for m.bus, by argument
	 * type.
	 */
	private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList) throws IOException {
		System.err.println("writeResultListToOutput resultList.size() + " + resultList.size());
		// highest total per day per employee first
		Iterator<RowData> descendingIterator = resultList.descendingIterator();
		while (descendingIterator.hasNext()) {
			RowData row = descendingIterator.next();
			printDataRow(xmlPrintWriter, row);
		}
	}

	/**
	 * The summary joins the POS code, both employee counts and the salon's k object, which
	 * supplies its own XML through toXml.
	 */
	private void printSumDataRow(XMLPrintWriter xmlPrintWriter, MainReports3.Saloon rowData, String posCd) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("<posCdSiData>");
		ReportUtils.addTag(sb, "posCd", posCd);
		ReportUtils.addTag(sb, "cntEmployees", rowData.countEmployees);
		ReportUtils.addTag(sb, "cntEmployeesWF", rowData.countEmployeesWF);
		sb.append(rowData.k.toXml());
		sb.append("</posCdSiData>");
		System.err.println(sb.toString());
		xmlPrintWriter.println(sb.toString());
	}

	/**
	 * Keys the rows by pos_cd; if two businessunits share a POS code, the later row replaces the
	 * earlier one. JDBC getInt returns 0 for SQL NULL numbers.
	 */
	private HashMap<String, BusinessunitData> handleResultBusinessunit(ResultSet r) throws SQLException {
		HashMap<String, BusinessunitData> posBusinessunitData = new HashMap<String, BusinessunitData>();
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

	private class PosEmployeeSalesInvsData {
		String key;
		Integer employeeNo;
		String posCd;
		int cntCustomer = 0;
		double total = 0;
		double totalServices = 0;
		double totalProducts = 0;
		double totalG1Services = 0;
		double totalG2Services = 0;
		double totalG3Services = 0;

		int cntDays = 0;
		double totalPerCustomer = 0;
		double cntCustomerPerDay = 0;
		double totalPerDay = 0;
		double totalServicesPerDay = 0;
		double totalProductsPerDay = 0;
	}

	/**
	 * Holds one businessunits row; only companyNo and departmentNo are copied into report rows.
	 */
	private class BusinessunitData {

		Integer companyNo;
		Integer departmentNo;
		Integer businessunitNo;
		String posCd;

	}

	/**
	 * pos_cd_hint is aliased as pos_cd because handleResultBusinessunit reads that column name.
	 */
	private String getSqlBusinessunits() {
		String sql = "		" + "SELECT  " + "\r\n";
		sql += " company_no company_no ";
		sql += " ,department_no department_no ";
		sql += " ,businessunit_no businessunit_no ";
		sql += " ,pos_cd_hint pos_cd ";

		sql += " FROM businessunits ";
		sql += " WHERE tenant_no = ? ";

		return sql;

	}
}
