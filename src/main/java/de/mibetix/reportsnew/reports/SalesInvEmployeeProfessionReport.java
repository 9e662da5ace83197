package de.mibetix.reportsnew.reports;

import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.cus.ReportBase;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sales development of a salon (Umsatzentwicklung): MainReports3's queries and distribution of
 * the positions to the employees by employee mode, with the shares narrowed to one employee or to
 * the employees of one profession, and split into time ranges as BVReport splits its data. The
 * narrowing is kept in fields while createModel runs, so one instance must not serve two calls at
 * once.
 */
public class SalesInvEmployeeProfessionReport extends MainReports3 {

	/** Only this employee's shares are booked; null books every employee's. */
	private Integer selectedEmployeeNo;

	/** posCd;employeeNo of the employees of the selected profession; null books every employee's. */
	private HashSet<String> professionEmployees;

	private LinkedHashMap<String, FrequenceTimeRanges> timeRanges;

	class Saloon extends MainReports3.Saloon {
	}

	class Employee extends MainReports3.Employee {
	}

	/**
	 * The shares of one time range: data sums all of them, emps holds them by posCd and employee.
	 */
	class Frequences implements Serializable {
		FrequenceTimeRanges freqTimeRange;
		Saloon data = new Saloon();
		TreeMap<String, TreeMap<Integer, Employee>> emps = new TreeMap<String, TreeMap<Integer, Employee>>();

		Frequences(FrequenceTimeRanges freqTimeRange) {
			this.freqTimeRange = freqTimeRange;
		}
	}

	/**
	 * Books the selected shares to its own emps and bus (the inherited bus still maps each posCd to
	 * its company and department for the item groups) and to the time range of the invoice.
	 * frequenzDaten is keyed by range start and stays null without time ranges.
	 */
	protected class ReportModel extends MainReports3.ReportModel {
		TreeMap<String, TreeMap<Integer, Employee>> emps = new TreeMap<String, TreeMap<Integer, Employee>>();
		TreeMap<String, Saloon> bus = new TreeMap<String, Saloon>();
		TreeMap<Date, Frequences> frequenzDaten;

		ReportModel() {
			if (timeRanges != null) {
				this.frequenzDaten = new TreeMap<Date, Frequences>();
				for (FrequenceTimeRanges range : timeRanges.values()) {
					this.frequenzDaten.put(range.getFromDt(), new Frequences(range));
				}
			}
		}

		@Override
		void addEmpl(String posCd, Integer siNo, Date ts, Integer employeeNo, int siType, int cusgroupno, int stockable, String laBioItemCd,
				double amount, double empPart) {
			// As in MainReports3, a share without an employee is booked to nobody.
			if (employeeNo == null || (selectedEmployeeNo != null && !selectedEmployeeNo.equals(employeeNo))
					|| (professionEmployees != null && !professionEmployees.contains(posCd + ";" + employeeNo))) {
				return;
			}
			Saloon bu = this.bus.get(posCd);
			if (bu == null) {
				bu = new Saloon();
				this.bus.put(posCd, bu);
			}
			book(this.emps, bu, posCd, siNo, ts, employeeNo, siType, cusgroupno, stockable, laBioItemCd, amount, empPart);
			grossp = grossp + empPart;
			// the latest time range starting on or before ts receives the share
			Map.Entry<Date, Frequences> range = this.frequenzDaten == null ? null : this.frequenzDaten.floorEntry(ts);
			if (range != null) {
				Frequences freq = range.getValue();
				book(freq.emps, freq.data, posCd, siNo, ts, employeeNo, siType, cusgroupno, stockable, laBioItemCd, amount, empPart);
			}
		}

		private void book(TreeMap<String, TreeMap<Integer, Employee>> employees, Saloon saloon, String posCd, Integer siNo, Date ts,
				Integer employeeNo, int siType, int cusgroupno, int stockable, String laBioItemCd, double amount, double empPart) {
			employees.computeIfAbsent(posCd, p -> new TreeMap<Integer, Employee>()).computeIfAbsent(employeeNo, n -> new Employee())
					.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart);
			saloon.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart);
		}

		/**
		 * Names the booked employees; rows for anyone else are ignored.
		 */
		@Override
		public void addEmployee(String posCd, Integer employeeNo, String emplNm, double workingFactor, Double planedWorkingHours) {
			Employee emp = this.emps.containsKey(posCd) ? this.emps.get(posCd).get(employeeNo) : null;
			if (emp != null) {
				emp.name = emplNm;
				emp.workfactor = workingFactor;
			}
		}

		/**
		 * As MainReports3 does: employees with their work factor, salons with 1.0.
		 */
		private void combineFigures(TreeMap<String, TreeMap<Integer, Employee>> employees, Collection<Saloon> saloons) {
			for (String posCd : employees.keySet()) {
				for (Integer employeeNo : employees.get(posCd).keySet()) {
					employees.get(posCd).get(employeeNo).k.combineFigures(this.emps.get(posCd).get(employeeNo).workfactor);
				}
			}
			for (Saloon s : saloons) {
				s.k.combineFigures(1.0);
			}
		}
	}

	/**
	 * employeeNo narrows the shares to one employee, professionNo to the employees of that
	 * profession; null narrows nothing. timeRanges may be null.
	 */
	protected ReportModel createModel(Connection connection, String posCd, Date fromDt, Date toDt, String userLoginNm, Integer tenantNo,
			Integer companyNo, String employeeMode, FilterSqlObject filterSql, Integer employeeNo,
			LinkedHashMap<String, FrequenceTimeRanges> timeRanges, Integer professionNo) {
		this.selectedEmployeeNo = employeeNo;
		this.timeRanges = timeRanges;
		this.professionEmployees = null;
		if (professionNo != null) {
			System.err.println("ProfessionQuery");
			this.professionEmployees = new HashSet<String>();
			super.readTable(connection, new ProfessionQuery(tenantNo, professionNo));
		}
		ReportModel m = (ReportModel) super.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, employeeMode,
				filterSql);
		m.combineFigures(m.emps, m.bus.values());
		if (m.frequenzDaten != null) {
			for (Frequences freq : m.frequenzDaten.values()) {
				m.combineFigures(freq.emps, Collections.singleton(freq.data));
			}
		}
		return m;
	}

	@Override
	protected MainReports3.ReportModel newReportModel() {
		return new ReportModel();
	}

	/**
	 * The employees of one profession, for each posCd of their company.
	 */
	private class ProfessionQuery implements ReportBase.IQuery {
		private Integer tenantNo;
		private Integer professionNo;

		public ProfessionQuery(Integer tenantNo, Integer professionNo) {
			this.tenantNo = tenantNo;
			this.professionNo = professionNo;
		}

		public String getSql() {
			return "SELECT b.pos_cd_hint, e.employee_no FROM employees e JOIN businessunits b ON b.tenant_no = e.tenant_no"
					+ " AND b.company_no = e.company_no WHERE e.tenant_no = ? AND e.profession_no = ?";
		}

		public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
			ps.setInt(1, this.tenantNo);
			ps.setInt(2, this.professionNo);
		}

		public void processResult(ResultSet rs) throws SQLException {
			professionEmployees.add(rs.getString(1) + ";" + rs.getInt(2));
		}

		public void process() {
		}
	}
}
