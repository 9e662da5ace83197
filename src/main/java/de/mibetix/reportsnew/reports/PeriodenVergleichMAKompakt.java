/*
 * Builds an XML report that compares sales figures per employee across two date ranges. printXml
 * checks the request parameters, opens one connection and calls getData twice, first for the main
 * range inside a period element and then for the comparison range inside a comparePeriod element.
 * getData gets per-employee figures from MainReports3 and turns each employee of each POS code
 * into a RowData. It sorts these in a TreeSet and writes them from the highest total down, in
 * tables of up to four rows. getData reads the userLoginNm field rather than its userLogin
 * parameter, so printXml must set that field before getData runs.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.FilterSqlObject;

import java.io.IOException;
import java.lang.reflect.Field;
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

public class PeriodenVergleichMAKompakt implements IReportTransaction {

	/**
	 * One output row per employee and POS code, filled from the figures MainReports3 computed for
	 * that employee.
	 */
	private class RowData implements Comparable<RowData>{
		Integer r_employee_no;
		String r_employee_nm;
		Integer r_amount_customer;
		Integer r_amount_group1;
		Integer r_amount_group2;
		Integer r_amount_group3;		
		Double r_total_g1_services;
		Double r_total_g2_services;
		Double r_total_g3_services;		
		Double r_total_g1_products;
		Double r_total_g2_products;
		Double r_total_g3_products;				
		Double r_total_g1;
		Double r_total_g2;
		Double r_total_g3;
		Double r_total;		
		Double r_total_services;
		Double r_total_products;
		Double r_total_per_day;
		Double r_total_services_per_day;
		Double r_total_product_per_day;
		Double r_amount_customer_per_day;
		Double r_total_per_customer;
		Double r_total_services_per_customer;
		Double r_total_product_per_customer;
		Integer r_cnt_dt;
		Double r_planed_week_working_hours;

		Integer r_amount_customer_service;
		Integer r_amount_customer_product;
		// orders rows of equal totals; not written to the XML
		String posCd;

		public RowData(Integer r_employee_no, String r_employee_nm,
				Integer r_amount_customer, Integer r_amount_group1,
				Integer r_amount_group2, Integer r_amount_group3,
				Double r_total_g1_services, Double r_total_g2_services,
				Double r_total_g3_services, Double r_total_g1_products,
				Double r_total_g2_products, Double r_total_g3_products,
				Double r_total_g1, Double r_total_g2, Double r_total_g3,
				Double r_total, Double r_total_services, Double r_total_products,
				Double r_total_per_day, 
				Double r_total_services_per_day, Double r_total_product_per_day,
				Double r_amount_customer_per_day, Double r_total_per_customer,
				Double r_total_services_per_customer,
				Double r_total_product_per_customer, Integer r_cnt_dt,
				Double r_planed_week_working_hours,
				int cntProductCustomer,
				int cntServiceCustomer, String posCd) {
			super();
			this.r_employee_no = r_employee_no;
			this.r_employee_nm = r_employee_nm;
			this.r_amount_customer = r_amount_customer;
			this.r_amount_group1 = r_amount_group1;
			this.r_amount_group2 = r_amount_group2;
			this.r_amount_group3 = r_amount_group3;
			this.r_total_g1_services = r_total_g1_services;
			this.r_total_g2_services = r_total_g2_services;
			this.r_total_g3_services = r_total_g3_services;
			this.r_total_g1_products = r_total_g1_products;
			this.r_total_g2_products = r_total_g2_products;
			this.r_total_g3_products = r_total_g3_products;
			this.r_total_g1 = r_total_g1;
			this.r_total_g2 = r_total_g2;
			this.r_total_g3 = r_total_g3;
			this.r_total = r_total;
			this.r_total_services = r_total_services;
			this.r_total_products = r_total_products;
			this.r_total_per_day = r_total_per_day;
			this.r_total_services_per_day = r_total_services_per_day;
			this.r_total_product_per_day = r_total_product_per_day;
			this.r_amount_customer_per_day = r_amount_customer_per_day;
			this.r_total_per_customer = r_total_per_customer;
			this.r_total_services_per_customer = r_total_services_per_customer;
			this.r_total_product_per_customer = r_total_product_per_customer;
			this.r_cnt_dt = r_cnt_dt;
			this.r_planed_week_working_hours = r_planed_week_working_hours;

			// The constructor takes the product count before the service count, and createRowData2
			// passes getCntCustomerProducts then getCntCustomerServices in that order, so any
			// change must keep both orders in step.
			this.r_amount_customer_service = cntServiceCustomer;
			this.r_amount_customer_product = cntProductCustomer;
			this.posCd = posCd;
		}

		@Override
		public int compareTo(RowData o) {
			// Ascending by r_total, equal totals by POS code and employee number so that no row is
			// dropped. Callers walk descendingSet(), so output runs from the highest total to the
			// lowest.
			double valueBase = r_total;
			double valueCompare = o.r_total;
			if (valueCompare > valueBase) {
				return -1;
			} else if (valueCompare < valueBase) {
				return 1;
			} else if (!posCd.equals(o.posCd)) {
				return posCd.compareTo(o.posCd);
			} else {
				return r_employee_no.compareTo(o.r_employee_no);
			}	
		}
		
	    /**
	     * Emits one element per declared field, named after the field. Renaming a field renames
	     * its XML tag. A null field gives an empty element; values are escaped for XML.
	     */
	    public String toXml() {
	        StringBuilder result = new StringBuilder();
	        // Tags come out in the order getDeclaredFields returns, and the platform does not
	        // promise any particular order for that array.
	        for (Field field : this.getClass().getDeclaredFields()) {
	            // skip the synthetic reference to the outer instance and the ordering key
	            if (field.getName().equals("this$0") || field.getName().equals("posCd")) {
	                continue;
	            }
	            try {
	                result.append("<" + field.getName() + ">");
	                // The field is read once for the null check and again for the value;
	                // String.valueOf gives the number's plain Java text, such as 12.5 for a
	                // Double.
	                if (field.get(this) != null) {
	                    result.append(XMLPrintWriter.quoteString(String.valueOf(field.get(this))));
	                }
	                result.append("</" + field.getName() + ">");
	            } catch (IllegalAccessException e) {
	                e.printStackTrace();
	            }
	        }
	        return result.toString();
	    }		
	}
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

	public static final int VIEW_MODE_SALON = 1;
	public static final int VIEW_MODE_EMPLOYEE = 2;

	/**
	 * Set from the is-planet response property on each printXml call and passed on to getData.
	 */
	boolean isPlanet;

	/**
	 * Required request parameter, handed to MainReports3.createModel to choose how employees are
	 * gathered.
	 */
	private String employeeMode;

	private Integer tenantNo;

	private String userLoginNm;

	private boolean employeeView;

	@Override
	public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
		return null;
	}

	@Override
	public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters)
			throws TransactException, IOException {

		Date fromDate = null;
		Date toDate = null;
		Date fromDateCompare = null;
		Date toDateCompare = null;
		String posCd = (String) parameters.get("@POS_CD");

		Object cdbuFilter = null;

		// Defaults to false when the response has no is-planet property.
		isPlanet = response.getProperty("is-planet", false);
		userLoginNm = (String) parameters.get("@USER_LOGIN_NM");

		// Defaults to tenant 1 when no tenant-no property is set.
		tenantNo = response.getIntProperty("tenant-no", 1);

		employeeView = false;
		// Only @DATE is required; @TODATE may be absent, but if it is present it must also be a
		// Date.
		if (parameters.get("@DATE") == null) {
			throw new TransactException(14, "no DATE");
		} else if (!(parameters.get("@DATE") instanceof Date)) {
			throw new TransactException(14, "DATE not of Type Date");
		}
		if (parameters.get("@TODATE") == null) {
			toDate = fromDate;
		} else if (!(parameters.get("@TODATE") instanceof Date)) {
			throw new TransactException(14, "TODATE not of Type Date");
		}

		fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));
		// without an end date the period ends on the start date
		toDate = parameters.get("@TODATE") == null ? fromDate : DateUtils.stripTime((Date) parameters.get("@TODATE"));
		// The comparison dates are not checked here, and a value of another type fails the cast
		// with ClassCastException.
		fromDateCompare = DateUtils.stripTime((Date) parameters.get("@DATE_COMPARE"));
		toDateCompare = DateUtils.stripTime((Date) parameters.get("@TODATE_COMPARE"));

		// The check only tests that the key is present, so a key mapped to null passes and
		// employeeMode becomes null.
		if (!parameters.containsKey("@EMPLOYEE_MODE")) {
			throw new TransactException(14, "no employeeMode");
		}

		employeeMode = (String) parameters.get("@EMPLOYEE_MODE");

		// One connection serves both getData calls and is closed in finally, even if either call
		// fails.
		Connection c = null;
		try {
			c = response.openConnection();

			xmlPrintWriter.println("<period>");
			// cdbuFilter is always null on this path, so FilterSqlObject.getFilterSql receives
			// null.
			getData(xmlPrintWriter, c, tenantNo, posCd, userLoginNm, employeeMode, fromDate, toDate, isPlanet, cdbuFilter);
			xmlPrintWriter.println("</period>");
			xmlPrintWriter.println("<comparePeriod>");
			getData(xmlPrintWriter, c, tenantNo, posCd, userLoginNm, employeeMode, fromDateCompare, toDateCompare, isPlanet, cdbuFilter);
			xmlPrintWriter.println("</comparePeriod>");

		} catch (ClassNotFoundException e) {
			throw new TransactException(14, e);
		} catch (SQLException e) {
			throw new TransactException(14, e);
		} catch (NamingException e) {
			throw new TransactException(14, e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		}
	}


	/**
	 * Binds the tenant number to the single placeholder of getSqlBusinessunits; a null tenantNo
	 * fails when unboxed.
	 */
	private void setPreparedStatementParamsBusinessunits(PreparedStatement ps, Integer tenantNo) throws SQLException {
		int qp = 1;
		ps.setInt(qp++, tenantNo);
	}
	
	public void getData(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd, String userLogin, String employeeMode,
			Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException {

		FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h" , cdbuFilter);
		MainReports3 report = new MainReports3();
		// The model holds figures for fromDt to toDt; m.emps maps POS code to a map of employee
		// number to Employee.
		MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, filterSqlObject);
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			String sql = getSqlBusinessunits();
			ps = connection.prepareStatement(sql);
			this.setPreparedStatementParamsBusinessunits(ps, tenantNo);
			r = ps.executeQuery();
			// Maps each POS code to its company, department and business unit numbers.
			HashMap<String, BusinessunitData> posBusinessunitData = handleResultBusinessunit(r);
			// The set and statement are closed once they have been read; the finally block handles
			// the case where an exception stops the code before this point.
			SqlUtils.close(r);
			SqlUtils.close(ps);
			
			TreeSet<RowData> resultList = createRowData2(m.emps, posBusinessunitData);	
			xmlPrintWriter.println("<data>");

			// rows are grouped into tables of four
			int cnt = 0;
			// cnt counts rows within the current table and sizecnt counts all rows written. With 6
			// rows, the first table closes at row 4 when cnt is 4, and the second closes at row 6
			// when sizecnt equals the size. An empty set writes a data element with no tables.
			int sizecnt = 0;
			for (RowData row : resultList.descendingSet()) {
				cnt ++;
				sizecnt ++;
				if(cnt == 1) {
					xmlPrintWriter.println("<table>");
				}
				printDataRow(xmlPrintWriter, row);
				if(cnt == 4 || sizecnt == resultList.size()) {
					xmlPrintWriter.println("</table>");
					cnt = 0;
				}
			}
			xmlPrintWriter.println("</data>");
		} catch (Exception e) {
			throw new TransactException(14, e);
		} finally {
			SqlUtils.close(r);
			SqlUtils.close(ps);
		}
	}

	private TreeSet<RowData> createRowData2(TreeMap<String, TreeMap<Integer, MainReports3.Employee>> employeeData, 
				HashMap<String, BusinessunitData> posBusinessunitData
		) {
		
		// Ordered by RowData.compareTo, so the order in which POS codes and employees are visited
		// does not matter.
		TreeSet<RowData> sortedResults = new TreeSet<RowData>();
	
		for(String poskey : employeeData.keySet()){
			TreeMap<Integer, MainReports3.Employee> posSalesInvData = employeeData.get(poskey);
			for (Integer emplKey : posSalesInvData.keySet()) {
				MainReports3.Employee employee = posSalesInvData.get(emplKey);
				// The employee number comes from the map key and the POS code from the outer key,
				// and this pair makes each row distinct in the set.
				sortedResults.add(new RowData(emplKey, 
						employee.name, 
						employee.k.getCntCustomer(), 
						employee.k.getCntCG1(), 
						employee.k.getCntCG2(), 
						employee.k.getCntCG3(), 

						employee.k.getTotalCG1ServicesGrossPrice(), 
						employee.k.getTotalCG2ServicesGrossPrice(), 
						employee.k.getTotalCG3ServicesGrossPrice(),
						
						employee.k.getTotalCG1ProductsGrossPrice(), 
						employee.k.getTotalCG2ProductsGrossPrice(), 
						employee.k.getTotalCG3ProductsGrossPrice(),
						
						
						employee.k.getTotalCG1GrossPrice(), 
						employee.k.getTotalCG2GrossPrice(), 
						employee.k.getTotalCG3GrossPrice(), 				
						employee.k.getTotalGrossPrice(),
						
						employee.k.getTotalServicesGrossPrice(), 
						employee.k.getTotalProductsGrossPrice(), 
						employee.k.getTotalGrossPricePerDay(),
						employee.k.getTotalServicesGrossPricePerDay(), 
						employee.k.getTotalProductsGrossPricePerDay(), 
						employee.k.getCustomerPerDay(),
						
						employee.k.getTotalGrossPricePerCustomer(),
						employee.k.getServicePerCustomer(), 
						employee.k.getTotalProductsGrossPricePerCustomer(), 
						employee.k.getCntDay(), 
						employee.planedWorkingHours,
						employee.k.getCntCustomerProducts(),
						employee.k.getCntCustomerServices(),
						poskey
						));
			}
		}
		
		return sortedResults;
	}

	
	/**
	 * Company, department and business unit numbers for one POS code, read from the businessunits
	 * table.
	 */
	private class BusinessunitData {
		Integer companyNo;
		Integer departmentNo;
		Integer businessunitNo;
		String posCd;
	}

	private HashMap<String, BusinessunitData> handleResultBusinessunit(ResultSet r) throws SQLException {
		HashMap<String, BusinessunitData> posBusinessunitData = new HashMap<String, BusinessunitData>();
		while (r.next()) {
			String posCd = r.getString("pos_cd");
			
			BusinessunitData resultRowData = new BusinessunitData();
			// The object goes into the map before it is filled, which works because the map holds
			// the reference. If a POS code appears twice, the later row replaces the earlier one.
			posBusinessunitData.put(posCd, resultRowData);
			resultRowData.posCd = posCd;
			// getInt returns 0 for SQL NULL, so a missing number shows up as 0 rather than null.
			resultRowData.companyNo = r.getInt("company_no");
			resultRowData.departmentNo = r.getInt("department_no");
			resultRowData.businessunitNo = r.getInt("businessunit_no");			
		}
		return posBusinessunitData;
	}
	
	private String getSqlBusinessunits() {
		String sql = 
					"		SELECT  \r\n";
		sql += " company_no company_no ";
		sql += " ,department_no department_no ";
		sql += " ,businessunit_no businessunit_no ";
		// The pos_cd_hint column is aliased to pos_cd because handleResultBusinessunit reads that
		// label.
		sql += " ,pos_cd_hint pos_cd ";
		sql += " FROM businessunits ";
		sql += " WHERE tenant_no = ? ";
		return sql;
	}

	/**
	 * Wraps one row's field elements in a row element.
	 */
	private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException {
		xmlPrintWriter.println("<row>");
		xmlPrintWriter.println(rowData.toXml());
		xmlPrintWriter.println("</row>");
	}
	
	/**
	 * Writes all rows from the highest total down without grouping them into tables, unlike
	 * getData.
	 */
	private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList) throws IOException {
		for (RowData row : resultList.descendingSet()) {
			printDataRow(xmlPrintWriter, row);
		}
	}
}
