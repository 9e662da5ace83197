package de.mibetix.reportsnew.reports;

import de.mibetix.reportsnew.FilterSqlObject;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;
import java.util.TreeMap;

/**
 * Revenue per employee and customer of a salon in a period (t1) and a comparison period (t2). An
 * employee's revenue is the share MainReports3's model distributes to him for the employeeMode,
 * booked by the invoice's day and customer as CustomerRevenueReport books whole invoices.
 */
public class CustomerEmployeeRevenueReport extends CustomerRevenueReport {

	class Employee implements Serializable {
		String name;
		TreeMap<Integer, CustomerData> customerData = new TreeMap<Integer, CustomerData>();
	}

	protected class ReportModel extends CustomerRevenueReport.ReportModel {
		/**
		 * The employees per posCd with their customers. It hides MainReports3's emps, which this
		 * model leaves empty, since addEmpl books the shares here instead.
		 */
		TreeMap<String, TreeMap<Integer, Employee>> emps = new TreeMap<String, TreeMap<Integer, Employee>>();

		/**
		 * When set, only this employee's shares are booked.
		 */
		Integer employeeNo;

		public ReportModel(Date t1FromDt, Date t1ToDt, Date t2FromDt, Date t2ToDt, Integer employeeNo) {
			super(t1FromDt, t1ToDt, t2FromDt, t2ToDt);
			this.employeeNo = employeeNo;
		}

		@Override
		void addEmpl(String posCd, Integer siNo, Date ts, Integer employeeNo, int siType, int cusgroupno,
				int stockable, String laBioItemCd, double amount, double empPart) {
			Integer customerNo = customerNo(posCd, siNo, ts, cusgroupno);
			if (employeeNo == null || customerNo == null || (this.employeeNo != null && !this.employeeNo.equals(employeeNo))) {
				return;
			}
			TreeMap<Integer, Employee> empList = emps.get(posCd);
			if (empList == null) {
				empList = new TreeMap<Integer, Employee>();
				emps.put(posCd, empList);
			}
			Employee emp = empList.get(employeeNo);
			if (emp == null) {
				emp = new Employee();
				empList.put(employeeNo, emp);
			}
			book(emp.customerData, customerNo, ts, empPart);
		}

		/**
		 * Names the employees addEmpl has booked.
		 */
		@Override
		public void addEmployee(String posCd, Integer employeeNo, String emplNm, double workingFactor,
				Double planedWorkingHours) {
			TreeMap<Integer, Employee> empList = emps.get(posCd);
			if (empList != null && empList.get(employeeNo) != null) {
				empList.get(employeeNo).name = emplNm;
			}
		}
	}

	/**
	 * fromDt..toDt is the range covering both periods. The queries run in MainReports3's order:
	 * the business units for the item groups, the invoices and their discounts, in operating mode
	 * the operators, then the positions, which processSi distributes, and last the employees' names.
	 * A null customerGroupNo takes every group.
	 */
	public ReportModel createModel(Connection c, String posCd, Date fromDt, Date toDt, Date t1FromDt, Date t1ToDt,
			Date t2FromDt, Date t2ToDt, String userLoginNm, Integer tenantNo, Integer companyNo, String employeeMode,
			FilterSqlObject filterSql, Integer employeeNo, String reportView, Integer customerGroupNo) {
		ReportModel m = new ReportModel(t1FromDt, t1ToDt, t2FromDt, t2ToDt, employeeNo);
		m.setEmployeeMode(employeeMode);
		m.customerGroupNo = customerGroupNo;

		super.readTable(c, new PosBuMapQuery(m, posCd, userLoginNm, tenantNo, companyNo, filterSql));
		readInvoices(c, m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql);
		super.readTable(c, new DiscountQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
		if ("operatingEmployee".equals(employeeMode)) {
			System.err.println("OPEQuery");
			super.readTable(c, new OPEQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
		}
		System.err.println("SIPQuery");
		super.readTable(c, new SIPQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
		System.err.println("Employee");
		super.readTable(c, new EmployeeQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, employeeMode, filterSql));
		return m;
	}
}
