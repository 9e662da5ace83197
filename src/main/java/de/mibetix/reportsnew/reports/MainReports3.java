/*
 * Builds an in-memory sales report model for one tenant and date range by running a fixed sequence
 * of SQL queries and booking each invoice position's gross share onto employees and point-of-sale
 * business units. createModel first loads the point-of-sale to business unit mapping and the item
 * to category and report group mapping. It then loads invoices, their discount payments,
 * operating-employee work records (only in operatingEmployee mode) and finally the positions,
 * which SIPQuery streams per invoice into ReportModel.processSi. processSi scales positions by the
 * invoice discount, and handleSip splits each share among employees according to the employee
 * mode, feeding SalesInvFigures in Employee and Saloon. Running totals for a diagnostic line live
 * in fields of the enclosing report instance and are shared by every model it builds.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.cus.ReportBase;
import de.mibetix.reportsnew.cus.SalesInvFigures;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import net.obj.util.DateUtils;

/**
 * Report whose nested query classes all write into one ReportModel; main and call build such a
 * model against a database chosen by system properties and print its serialized size.
 */
public class MainReports3 extends ReportBase
  implements Serializable {
	/**
	 * Sum of invoice gross values added by ReportModel.addSI; together with gdiscount and grossp
	 * it forms the totals printed by createModel, and nothing resets it between models.
	 */
	double gross = 0.0;

	/**
	 * Sum of position shares distributed by handleSip, both those booked through addEmpl and those
	 * that found no employee.
	 */
	double grossp = 0.0;

	/**
	 * Sum of raw position gross values seen by processSi before any discount scaling.
	 */
	double sipGross = 0.0;
	
	/**
	 * Sum of all discounts passed to addSIDiscount, signed as DiscountQuery delivers them.
	 */
	double gdiscount = 0.0;

	/**
	 * Per point-of-sale aggregate: business unit identity from addPosBuMap plus figures
	 * accumulated from every share booked to an employee at that point of sale.
	 */
	class Saloon implements Serializable {
		String posCd;
		String buName;
		Integer companyNo;
		Integer departmentNo;
		Integer businessunitNo;
		
		/**
		 * Both counts are set in createModel only after all shares are booked: all employees
		 * booked here, and the subset with a work factor above zero.
		 */
		int countEmployees;
		int countEmployeesWF; // with employee work factor

		SalesInvFigures k = new SalesInvFigures();
		/**
		 * Passes one booked share on with the invoice timestamp stripped to its day and a fixed
		 * factor of 1.0; Employee.addValues does the same, so a share booked to both leaves
		 * employee and business unit figures in step.
		 */
		public void addValues(Integer siNo, Date ts, int siType, int cusgroupno, int stockable, String laBioItemCd,
				double amount, double empPart) {
			k.addRowData(siType, stockable, cusgroupno,empPart, siNo, amount, DateUtils.stripTime(ts), 1.0, laBioItemCd);
		}
	}

	/**
	 * Departments keyed by department number, created on first use by
	 * addItemCategoryReportGroupMap.
	 */
	class Company implements Serializable {
		TreeMap<Integer, Department> departments;
	}

	/**
	 * Maps an item code to its category and report group within this department; read by
	 * getLaBioItemGroup.
	 */
	class Department implements Serializable {
		HashMap<String, CategoryReportGroup> itemCategoryReportGroupMap;
	}

	/**
	 * One employee at one point of sale, created on the first share booked in addEmpl; name, work
	 * factor and planned hours arrive later from EmployeeQuery through addEmployee.
	 */
	class Employee implements Serializable {
		Integer no;
		String name;
		double workfactor;
		Double planedWorkingHours;
		SalesInvFigures k = new SalesInvFigures();

		public void addValues(Integer siNo, Date ts, int siType, int cusgroupno, int stockable, String laBioItemCd,
				double amount, double empPart) {
			k.addRowData(siType, stockable, cusgroupno, empPart, siNo, amount, DateUtils.stripTime(ts), 1.0, laBioItemCd);
		}

	}

	/**
	 * An invoice as loaded by SIQuery; discount is accumulated by addSIDiscount, and sips holds
	 * only the placeholder positions addOPE creates to carry operating employees, not the
	 * positions SIPQuery reads.
	 */
	class SI implements Serializable {
		Date ts;
		double gross;
		int cusgroupno;
		double discount;
		/**
		 * SIQuery uses the row's type only to choose the sign of gross and leaves this at 1, so
		 * handleSip passes 1 on for every share.
		 */
		int siType = 1;

		TreeMap<Integer, SIP> sips = new TreeMap<Integer, SIP>();

		public void addSIP(Integer posNo, SIP sip) {
			this.sips.put(posNo, sip);
		}
	}

	/**
	 * One invoice position; gross and amount arrive sign-corrected from SIPQuery,
	 * consultingEmployeeNo comes from the position row and operatingEmployeeNo from work records
	 * via addOPE.
	 */
	class SIP implements Serializable {
		double gross;
		Integer consultingEmployeeNo;
		int stockable = 0;
		String itemCd;
		double amount;
		ArrayList<Integer> operatingEmployeeNo;
	}

	/**
	 * Category and report group codes that getLaBioItemGroup joins with ';' into the item group
	 * key.
	 */
	class CategoryReportGroup implements Serializable {
		String categoryCd;
		String reportGroupCd;
	}

	/**
	 * Holds every map the queries fill and performs the share distribution; invoices, employees
	 * and business units are keyed by point-of-sale code first, so different points of sale never
	 * mix.
	 */
	protected class ReportModel
	  implements Serializable {
		Date from;
		Date to;
		String employeeMode;
		/**
		 * Invoices per point of sale by invoice number; processSi removes each invoice once its
		 * positions are booked, so this map shrinks while SIPQuery runs.
		 */
		TreeMap<String, TreeMap<Integer, SI>> sis;
		/**
		 * Employees per point of sale by employee number, filled only by addEmpl.
		 */
		TreeMap<String, TreeMap<Integer, Employee>> emps;
		/**
		 * Business units keyed by point-of-sale code; filled by addPosBuMap and, for a point of
		 * sale without a mapping, by addEmpl with an otherwise empty Saloon.
		 */
		TreeMap<String, Saloon> bus;
		/**
		 * Company to department to item mapping from ItemCategoryMapQuery, read by
		 * getLaBioItemGroup.
		 */
		TreeMap<Integer, Company> companies;

		public ReportModel() {
			sis = new TreeMap<String, TreeMap<Integer, SI>>();
			emps = new TreeMap<String, TreeMap<Integer, Employee>>();
			bus = new TreeMap<String, Saloon>();
			companies = new TreeMap<Integer, Company>();
		}

		/**
		 * Creates the per-point-of-sale map on first use; must run before addSIDiscount, addOPE
		 * and processSi, which look the invoice up without a null check and throw
		 * NullPointerException for an invoice not added here.
		 */
		public void addSI(String posCd, Integer siNo, SI si) {
			TreeMap<Integer, SI> sisal = sis.get(posCd);
			if (sisal == null) {
				sisal = new TreeMap<Integer, SI>();
				sis.put(posCd, sisal);
			}
			sisal.put(siNo, si);
			gross = gross + si.gross;
		}

		/**
		 * Counts work-record rows attached by addOPE.
		 */
		int cnt = 0;
		/**
		 * Attaches one operating employee to a position: the placeholder position and its employee
		 * list are created on first use, and each further work-record row for the same position
		 * appends another number, so a position worked by two employees ends with a list of two.
		 */
		public void addOPE(String posCd, Integer siNo, Integer posNo, Integer emplNo) {
			TreeMap<Integer, SI> sisal = sis.get(posCd);
			SI si = sisal.get(siNo);
			SIP sip = si.sips.get(posNo);
			if (sip == null) {
				sip = new SIP();
				si.sips.put(posNo, sip);
			}
			if (sip.operatingEmployeeNo == null) {
				sip.operatingEmployeeNo = new ArrayList<Integer>();
			}
			// A null number is still stored; addEmpl later books nothing for it.
			if (emplNo==null){
				System.err.println("emplNo is NULL ##########################################");
			}
			sip.operatingEmployeeNo.add(emplNo);
			cnt++;
		}

		/**
		 * Adds to the invoice's discount, so several discount payments on one invoice sum up;
		 * example: payments of 5 and 3 give a discount of 8.
		 */
		public void addSIDiscount(String posCd, Integer siNo, double discount) {
			TreeMap<Integer, SI> sisal = sis.get(posCd);
			SI si = sisal.get(siNo);
			si.discount += discount;
			gdiscount = gdiscount + discount;
		}
		
		/**
		 * Sums the positions' gross, derives a scaling factor from the invoice discount, restores
		 * operating employees from addOPE's placeholders, hands each position to handleSip and
		 * then drops the invoice from sis. SIPQuery calls it once per invoice group; a second call
		 * for the same invoice would not find it.
		 */
		public void processSi(String posCd, Integer siNo, TreeMap<Integer, SIP> sips) {
			// posisal
			TreeMap<Integer, SI> sisal = sis.get(posCd);
			// si
			SI si = sisal.get(siNo);
			
			// sumiere positionen
			double siGross = 0;
			Integer sipKey;
			
			for (Iterator<Integer> it = sips.keySet().iterator(); it.hasNext();) {
				sipKey = it.next();
				SIP sip = sips.get(sipKey);
				siGross += sip.gross;
				// check sip gross - si gross
				sipGross += sip.gross;
			}
			
			// Example: positions of 60 and 40 give siGross 100; a discount of 10 leaves 90 and
			// factor 0.9, so the positions are booked as 54 and 36.
			double toDistribute = siGross - si.discount;
			double factor = 1.0;
			// A negative discount keeps factor 1.0, so the positions are booked at full gross; a
			// zero gross sum also keeps 1.0 and so avoids dividing by zero.
			if (si.discount <0){
				// wenn discount minus ist dan normal
			} else{
				// the positions share the invoice gross less its discount
				if (siGross != 0) {
					factor = toDistribute / siGross;
				}
			}

			// Positions come in ascending position number because sips is a TreeMap, which fixes
			// the order in which shares are booked.
			for (Iterator<Integer> it = sips.keySet().iterator(); it.hasNext();) {
				sipKey = it.next();
				SIP sip = sips.get(sipKey);
				// Positions from SIPQuery carry no operating employees; the placeholder addOPE
				// created under the same position number supplies them.
				SIP sipO = si.sips.get(sipKey);
				if (sipO != null) {
					sip.operatingEmployeeNo = sipO.operatingEmployeeNo;
				}

				this.handleSip(posCd, siNo, si, factor, sip, this.employeeMode);
			}
			//TODO: check sip gross diff vs si gross diff
			sisal.remove(siNo);
		}

		/**
		 * In operatingEmployee mode the scaled share is split evenly over the listed employees, in
		 * consultingEmployee mode the whole share goes to the position's consulting employee, and
		 * otherwise it is only added to grossp. In operatingEmployee mode a position without work
		 * records has zero employees and is booked nowhere, not even in grossp.
		 */
		private void handleSip(String posCd, Integer siNo, SI si, double factor, SIP sip, String employeeMode) {
			int cntEmpl = 1;
			if ("operatingEmployee".equals(employeeMode)) {
				cntEmpl = 0;
				if (sip.operatingEmployeeNo != null) {
					cntEmpl = sip.operatingEmployeeNo.size();
				}
			}

			// item group
			// je Kategorie
			// je Nummerkreis
			String laBioItemCd = siNo+";"+this.getLaBioItemGroup (posCd, sip.itemCd);

			// Example: gross 50 with factor 0.9 gives 45 to distribute. The key passed on is the
			// invoice number, ';', then either category and report group or the bare item code.
			double toDistributeOpPos = sip.gross * factor;
			if ("operatingEmployee".equals(employeeMode)) {
				if (cntEmpl > 0) {
					// Every employee but the last gets the share rounded half-up to cents, and the
					// last gets the remainder so the shares add up to the position; example: 10.00
					// over three employees gives 3.33, 3.33 and 3.34, up to double rounding.
					double part = toDistributeOpPos / cntEmpl;
					//Rounding
					BigDecimal b = new BigDecimal(part);				    
					b = b.setScale(2, BigDecimal.ROUND_HALF_UP);
					part = b.doubleValue();
					
					// The amount is divided and rounded as well, but every employee, the last
					// included, gets the same rounded value; example: amount 1 over three
					// employees gives 0.33 each.
					double amount = sip.amount / cntEmpl;
					
					//Rounding
					b = new BigDecimal(amount);				    
					b = b.setScale(2, BigDecimal.ROUND_HALF_UP);
					amount = b.doubleValue();
					

					// erhöhe jeden den betrag um den anteil für die anzahl der mitarbeiter
					double empPart;
					for (int i = 0; i < cntEmpl - 1; i++) {
						empPart = part;
						addEmpl(posCd, siNo, si.ts, sip.operatingEmployeeNo.get(i), si.siType, si.cusgroupno, sip.stockable, laBioItemCd, amount, empPart);
						toDistributeOpPos -= empPart;
					}
					
					// der letzte bekommt den rest
					empPart = toDistributeOpPos;
					// Index cntEmpl - 1 is the last list entry because cntEmpl was set to the list
					// size above.
					addEmpl(posCd, siNo, si.ts, sip.operatingEmployeeNo.get(cntEmpl - 1), si.siType, si.cusgroupno, sip.stockable, laBioItemCd, amount, empPart);
				}
			} else if ("consultingEmployee".equals(employeeMode) && sip.consultingEmployeeNo != null) {

				// jeder mitarbeiter bekommt seinen eigenen anteil und diese werden je BU
				// addiert, d.h. die summe der betrage pro angestellten
				// entspricht dem bu wert als auch der summe der einzelbeträge!
				addEmpl(posCd, siNo, si.ts, sip.consultingEmployeeNo, si.siType, si.cusgroupno, sip.stockable, laBioItemCd, sip.amount, toDistributeOpPos);
			} else {
				// Reached for any other mode and for consultingEmployee positions without an
				// employee; the share is counted in grossp only and appears in no Employee or
				// Saloon figures.
				grossp += toDistributeOpPos;
			}

		}

		/**
		 * Resolves the item through the point of sale's business unit, its company and its
		 * department; any missing link falls back to the bare item code. Example: category C with
		 * report group G gives C;G, while an item absent from the department map returns its own
		 * code.
		 */
		private String getLaBioItemGroup(String posCd, String itemCd) {
			if (bus != null) {
				Saloon bu = bus.get(posCd);
				if (bu != null) {
					if (companies != null) {
						Company comp = companies.get(bu.companyNo);
						if (comp != null && comp.departments != null) {
							Department dep = comp.departments.get(bu.departmentNo);
							if (dep != null && dep.itemCategoryReportGroupMap != null) {
								CategoryReportGroup catRepG = dep.itemCategoryReportGroupMap.get(itemCd);
								if (catRepG != null) {
									return catRepG.categoryCd + ";" + catRepG.reportGroupCd;
								}
							}
						}
					}
				} else {
					System.err.println("no bu for posCd " + posCd);
				}
			} else {
				System.err.println("no bus data ");
			}
			return itemCd;

		}

		/**
		 * Books one share onto the employee and onto the point of sale's Saloon, creating either
		 * on first use, and adds it to grossp; a null employee number books nothing anywhere. The
		 * Saloon thus receives every share its employees receive.
		 */
		void addEmpl(String posCd, Integer siNo, Date ts, Integer employeeNo, int siType, int cusgroupno, int stockable, String laBioItemCd, double amount, double empPart) {

			if (employeeNo != null) {
				// mitarbeiter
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
				emp.addValues(siNo, ts, siType, cusgroupno,stockable, laBioItemCd, amount, empPart);

				Saloon bu = bus.get(posCd);

				// A point of sale missing from the business unit mapping still gets a Saloon here,
				// but without name, company or department, so getLaBioItemGroup falls back to item
				// codes for it.
				if (bu == null) {
					bu = new Saloon();
					bus.put(posCd, bu);
				}

				bu.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart);
				grossp = grossp + empPart;
			}

		}

		/**
		 * Only fills in employees already created by addEmpl, so it must run after SIPQuery; rows
		 * for employees who booked no share, or for a point of sale without employees, are
		 * ignored.
		 */
		public void addEmployee(String posCd, Integer employeeNo, String emplNm, double workingFactor,
				Double planedWorkingHours) {
			TreeMap<Integer, Employee> empList = emps.get(posCd);
			if (empList != null) {
				Employee emp = empList.get(employeeNo);
				if (emp != null) {
					emp.name = emplNm;
					emp.workfactor = workingFactor;
					emp.planedWorkingHours = planedWorkingHours;
				}
			}
		}

		/**
		 * Must be set before processSi runs, because handleSip reads it for every position.
		 */
		public void setEmployeeMode(String employeeMode) {
			this.employeeMode = employeeMode;
		}

		/**
		 * Builds company and department entries on first use; a repeated item code within one
		 * department replaces the earlier category and group.
		 */
		public void addItemCategoryReportGroupMap(Integer compNo, Integer depNo, String catCd, String catRepCd,
				String itemCd) {
			Company com = companies.get(compNo);
			if (com == null) {
				com = new Company();
				companies.put(compNo, com);
			}
			if (com.departments == null) {
				com.departments = new TreeMap<Integer, Department>();
			}
			Department dep = com.departments.get(depNo);
			if (dep == null) {
				dep = new Department();
				com.departments.put(depNo, dep);
			}

			CategoryReportGroup catRepGroup = new CategoryReportGroup();
			catRepGroup.categoryCd = catCd;
			catRepGroup.reportGroupCd = catRepCd;

			if (dep.itemCategoryReportGroupMap == null) {
				dep.itemCategoryReportGroupMap = new HashMap<String, CategoryReportGroup>();
			}

			dep.itemCategoryReportGroupMap.put(itemCd, catRepGroup);

		}

		/**
		 * Keyed by the business unit's point-of-sale code; if several business units share a code,
		 * the last row's name and numbers win on the same Saloon.
		 */
		public void addPosBuMap(Integer compNo, Integer depNo, Integer buNo, String buNm, String buPosCd) {
			Saloon bu = bus.get(buPosCd);
			if (bu == null) {
				bu = new Saloon();
				bus.put(buPosCd, bu);
				System.err.println("Add Bu "+buPosCd);
			}
			bu.buName = buNm;
			
			//companyNo
			bu.companyNo = compNo;
			
			//departmenNo
			bu.departmentNo = depNo;
			
			//businessunitNo
			bu.businessunitNo = buNo;
			
		}

	}

	/**
	 * Loads invoice headers for the tenant and date range into the model via addSI; it must run
	 * before the discount, work-record and position queries, which look these invoices up.
	 */
	public class SIQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;
		private Date fromDt;
		private Date toDt;
		private String userLoginNm;
		private String posCd;
		private Integer tenantNo;
		private Integer companyNo;
		private FilterSqlObject filterSql;

		public SIQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
			this.m = m;
			this.fromDt = from;
			this.toDt = to;
			this.userLoginNm = userLoginNm;
			this.posCd = posCd;
			this.tenantNo = tenantNo;
			this.filterSql = filterSql;
			this.companyNo = companyNo;

			// Column order must match the reads in processResult: point of sale, invoice id, type,
			// timestamp, gross, customer group.
			this.sql = "\t\tSELECT  \r\n";
			this.sql += "   pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts, total_gross_price ,customer_group_no";
			this.sql += "\tfrom sales_invs h \r\n";
			// With a login name, the join limits invoices to business units reached through the
			// user's groups; its four placeholders come first when binding.
			if (userLoginNm != null) {
				this.sql += "\tjoin (SELECT b.tenant_no \r\n";
				this.sql += "\t        ,b.company_no \r\n";
				this.sql += "\t        ,b.department_no \r\n";
				this.sql += "\t        ,b.businessunit_no  \r\n";
				this.sql += "\t       ,b.pos_cd_hint  \r\n";
				this.sql += "\t        FROM user_group_businessunit ugb  \r\n";
				this.sql += "\t        join businessunits b  \r\n";
				this.sql += "\t          on ugb.tenant_no = b.tenant_no  \r\n";
				this.sql += "\t         AND ugb.company_no = b.company_no \r\n";
				this.sql += "\t         AND ugb.department_no = b.department_no \r\n";
				this.sql += "\t         AND ugb.businessunit_no = b.businessunit_no \r\n";
				// coalesce(?, b.company_no) makes a null company number match every company.
				this.sql += "\t        WHERE b.tenant_no=? and b.company_no=coalesce(? ,b.company_no)  \r\n";
				this.sql += "\t             AND ugb.user_group_cd IN ( SELECT user_group_cd  \r\n";
				this.sql += "\t                                         FROM user_group_members \r\n";
				this.sql += "\t                                          WHERE tenant_no =? \r\n";
				this.sql += "\t                                          AND login_nm = ? ) \r\n";
				this.sql += "\t       \tGROUP BY b.tenant_no \r\n";
				this.sql += "\t    \t\t    ,b.company_no \r\n";
				this.sql += "\t    \t\t\t,b.department_no \r\n";
				this.sql += "\t       \t\t\t,b.businessunit_no \r\n";
				this.sql += "\t       \t\t,b.pos_cd_hint     \r\n";
				this.sql += "\t   ) buFilter   \r\n";
				this.sql += "\t   on buFilter.tenant_no=h.tenant_no and buFilter.company_no=h.company_no and buFilter.department_no=h.department_no and buFilter.pos_cd_hint=h.pos_cd \r\n";
			}
			this.sql += "\twhere ";
			this.sql += " \t\th.tenant_no = ? ";
			if (posCd != null) {
				this.sql += "  \t\tAND h.pos_cd = ? ";
			}
			// Both bounds compare calendar days, so the whole of the end date's day is included
			// whatever the time parts of the bounds.
			this.sql += " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";
			if (this.filterSql != null) {
				// The filter fragment is appended last, so its parameters are bound after the
				// dates.
				this.sql += this.filterSql.getSql();
			}
		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {
			SI si = new SI();
			int pos = 1;
			String posCd = rs.getString(pos++);
			Integer siNo = rs.getInt(pos++);
			int type = rs.getInt(pos++);
			si.ts = new Date(rs.getTimestamp(pos++).getTime());
			// Type 2 invoices are stored with negated gross, so they reduce the summed totals.
			si.gross = (type == 2 ? -rs.getDouble(pos++) : rs.getDouble(pos++));
			si.cusgroupno = rs.getInt(pos++);
			// rs.getInt returns 0 for SQL NULL, so a missing customer group and group 0 both
			// become group 1.
			if (si.cusgroupno == 0) {
				si.cusgroupno = 1;
			}

			m.addSI(posCd, siNo, si);
		}

		/**
		 * Binds in the order the placeholders appear: user filter (tenant, company, tenant,
		 * login), tenant, optional point of sale, both dates, then the filter's parameters from
		 * the next index on.
		 */
		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			if (this.userLoginNm != null) {
				ps.setInt(qp++, this.tenantNo);
				// setObject allows companyNo to be bound as null.
				ps.setObject(qp++, this.companyNo);

				ps.setInt(qp++, this.tenantNo);
				ps.setString(qp++, this.userLoginNm);
			}
			ps.setInt(qp++, this.tenantNo);

			if (this.posCd != null) {
				ps.setString(qp++, this.posCd);
			}
			ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));

			if (this.filterSql != null) {
				qp = this.filterSql.setFilterParameter(ps, qp);
			}

		}

		/**
		 * Nothing to finish: each row is fully handled in processResult.
		 */
		public void process() {
		}
	}

	/**
	 * Streams positions sorted by point of sale, invoice and position, collects them per invoice
	 * and hands each complete group to processSi when the invoice changes; the final group is
	 * handed over only in process, so process must be called after the last row.
	 */
	public class SIPQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;
		private Date fromDt;
		private Date toDt;
		private String userLoginNm;
		private String posCd;
		private Integer tenantNo;
		private Integer companyNo;
		private FilterSqlObject filterSql;

		/**
		 * Positions of the invoice being collected; currentPosCd and currentSiNo identify it and
		 * are null until the first row.
		 */
		private TreeMap<Integer, SIP> sips = null;
		private Integer currentSiNo = null;
		private String currentPosCd = null;

		public SIPQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
			this.m = m;
			this.fromDt = from;
			this.toDt = to;
			this.userLoginNm = userLoginNm;
			this.posCd = posCd;
			this.tenantNo = tenantNo;
			this.filterSql = filterSql;
			this.companyNo = companyNo;

			this.sql = "\t\tSELECT  \r\n";
			// coalesce turns a null type into 1 and a null stockable into 0; the column order must
			// match processResult's reads.
			this.sql += " h.pos_cd posCd, h.sales_inv_id salesInvId , coalesce(h.sales_inv_type,1) salesInvType, p.sales_inv_position_id salesInvPositionId, p.position_gross_price, coalesce(p.stockable,0) stockable, p.amount , p.employee_no EMPLOYEENO , p.item_cd itemcd ";
			this.sql += " from sales_inv_positions p\r\n";
			this.sql += " join sales_invs h on h.tenant_no = p.tenant_no and h.pos_cd = p.pos_cd and h.sales_inv_id = p.sales_inv_id \r\n";
			if (userLoginNm != null) {
				this.sql += "\tjoin (SELECT b.tenant_no \r\n";
				this.sql += "\t        ,b.company_no \r\n";
				this.sql += "\t        ,b.department_no \r\n";
				this.sql += "\t        ,b.businessunit_no  \r\n";
				this.sql += "\t       ,b.pos_cd_hint  \r\n";
				this.sql += "\t        FROM user_group_businessunit ugb  \r\n";
				this.sql += "\t        join businessunits b  \r\n";
				this.sql += "\t          on ugb.tenant_no = b.tenant_no  \r\n";
				this.sql += "\t         AND ugb.company_no = b.company_no \r\n";
				this.sql += "\t         AND ugb.department_no = b.department_no \r\n";
				this.sql += "\t         AND ugb.businessunit_no = b.businessunit_no \r\n";
				this.sql += "\t        WHERE b.tenant_no=? and b.company_no=coalesce(? ,b.company_no)  \r\n";
				this.sql += "\t             AND ugb.user_group_cd IN ( SELECT user_group_cd  \r\n";
				this.sql += "\t                                         FROM user_group_members \r\n";
				this.sql += "\t                                          WHERE tenant_no =? \r\n";
				this.sql += "\t                                          AND login_nm = ? ) \r\n";
				this.sql += "\t       \tGROUP BY b.tenant_no \r\n";
				this.sql += "\t    \t\t    ,b.company_no \r\n";
				this.sql += "\t    \t\t\t,b.department_no \r\n";
				this.sql += "\t       \t\t\t,b.businessunit_no \r\n";
				this.sql += "\t       \t\t,b.pos_cd_hint     \r\n";
				this.sql += "\t   ) buFilter   \r\n";
				this.sql += "\t   on buFilter.tenant_no=h.tenant_no and buFilter.company_no=h.company_no and buFilter.department_no=h.department_no and buFilter.pos_cd_hint=h.pos_cd \r\n";
			}
			this.sql += "\twhere ";
			this.sql += " \t\th.tenant_no = ? ";
			if (posCd != null) {
				this.sql += "  \t\tAND h.pos_cd = ? ";
			}
			this.sql += " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast( ? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast( ? as Date) ";

			if (this.filterSql != null) {
				this.sql += this.filterSql.getSql();
			}

			// Grouping in processResult only notices an invoice change between consecutive rows,
			// so without this ordering one invoice could split into several groups, and processSi
			// would not find it a second time.
			this.sql += " order by h.pos_cd , h.sales_inv_id  , p.sales_inv_position_id ";
		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {
			SIP sip = new SIP();
			int pos = 1;
			String posCd = rs.getString(pos++);
			Integer siNo = rs.getInt(pos++);
			int type = rs.getInt(pos++);
			Integer sipNo = rs.getInt(pos++);
			// Type 2 negates both gross and amount, matching the sign SIQuery gives the invoice.
			sip.gross = type == 2 ? -rs.getDouble(pos++) : rs.getDouble(pos++);
			sip.stockable = rs.getInt(pos++);
			sip.amount = type == 2 ? -rs.getDouble(pos++) : rs.getDouble(pos++);
			// Checked with getObject because getInt would turn a missing employee into 0; a null
			// consultingEmployeeNo later sends the share to grossp only.
			if (rs.getObject(pos) != null) {
				sip.consultingEmployeeNo = rs.getInt(pos);
			}
			pos++;

			sip.itemCd = rs.getString(pos++);

			// check container
			if (this.currentPosCd == null) {
				sips = new TreeMap<Integer, SIP>();
			}

			// Example: rows for invoice 7 positions 1 and 2, then invoice 8 position 1; the third
			// row triggers processSi for invoice 7 with both positions and starts a new group
			// holding invoice 8's first position. A change of point of sale with the same invoice
			// number is detected too.
			if ((this.currentPosCd != null && !posCd.equals(this.currentPosCd)) || (this.currentSiNo != null && siNo.intValue() != this.currentSiNo.intValue())) {
				// process collected SI - positions
				m.processSi(this.currentPosCd, this.currentSiNo, sips);
				
				// new container
				sips = new TreeMap<Integer, SIP>();
				sips.put(sipNo, sip);
			} else {
				// same container
				sips.put(sipNo, sip);
			}

			// last container will be evaluated at process
			this.currentPosCd = posCd;
			this.currentSiNo = siNo;

		}

		/**
		 * Books the last collected invoice, which no later row triggers; with no rows sips stays
		 * null and nothing happens.
		 */
		public void process() {
			//at the end, call final process
			if (sips != null && sips.size() > 0) {
				m.processSi(this.currentPosCd, this.currentSiNo, sips);
			}
		}

		
		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			if (this.userLoginNm != null) {
				ps.setInt(qp++, this.tenantNo);
				ps.setObject(qp++, this.companyNo);

				ps.setInt(qp++, this.tenantNo);
				ps.setString(qp++, this.userLoginNm);
			}
			ps.setInt(qp++, this.tenantNo);

			if (this.posCd != null) {
				ps.setString(qp++, this.posCd);
			}
			ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));

			if (this.filterSql != null) {
				qp = this.filterSql.setFilterParameter(ps, qp);
			}

		}

	}

	/**
	 * Reads the operating employees recorded per invoice position and attaches them via addOPE; it
	 * runs only in operatingEmployee mode and must precede SIPQuery, whose processSi copies them
	 * onto the positions.
	 */
	public class OPEQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;
		private Date fromDt;
		private Date toDt;
		private String userLoginNm;
		private String posCd;
		private Integer tenantNo;
		private Integer companyNo;
		private FilterSqlObject filterSql;

		public OPEQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
			this.m = m;
			this.fromDt = from;
			this.toDt = to;
			this.userLoginNm = userLoginNm;
			this.posCd = posCd;
			this.tenantNo = tenantNo;
			this.filterSql = filterSql;
			this.companyNo = companyNo;

			this.sql = "\t\tSELECT  \r\n";
			this.sql += "h.pos_cd posCd, h.sales_inv_id salesInvId , p.sales_inv_position_id salesInvPositionId, wr.operating_employee_no EMPLOYEENO ";
			this.sql += "\tfrom sales_inv_positions p\r\n";
			this.sql += "\tjoin sales_invs h on h.tenant_no = p.tenant_no and h.pos_cd = p.pos_cd and h.sales_inv_id = p.sales_inv_id \r\n";
			// A position links to its work records through the invoice's delivery id and the
			// delivery position id; a position with several work records yields several rows.
			this.sql += " \tjoin sales_dln_pos_work_records wr on h.tenant_no = wr.tenant_no and h.pos_cd = wr.pos_cd and h.sales_dln_id = wr.sales_dln_id and p.sales_inv_position_id = wr.sales_dln_position_id ";
			if (userLoginNm != null) {
				this.sql += "\tjoin (SELECT b.tenant_no \r\n";
				this.sql += "\t        ,b.company_no \r\n";
				this.sql += "\t        ,b.department_no \r\n";
				this.sql += "\t        ,b.businessunit_no  \r\n";
				this.sql += "\t       ,b.pos_cd_hint  \r\n";
				this.sql += "\t        FROM user_group_businessunit ugb  \r\n";
				this.sql += "\t        join businessunits b  \r\n";
				this.sql += "\t          on ugb.tenant_no = b.tenant_no  \r\n";
				this.sql += "\t         AND ugb.company_no = b.company_no \r\n";
				this.sql += "\t         AND ugb.department_no = b.department_no \r\n";
				this.sql += "\t         AND ugb.businessunit_no = b.businessunit_no \r\n";
				this.sql += "\t        WHERE b.tenant_no=? and b.company_no=coalesce(? ,b.company_no)  \r\n";
				this.sql += "\t             AND ugb.user_group_cd IN ( SELECT user_group_cd  \r\n";
				this.sql += "\t                                         FROM user_group_members \r\n";
				this.sql += "\t                                          WHERE tenant_no =? \r\n";
				this.sql += "\t                                          AND login_nm = ? ) \r\n";
				this.sql += "\t       \tGROUP BY b.tenant_no \r\n";
				this.sql += "\t    \t\t    ,b.company_no \r\n";
				this.sql += "\t    \t\t\t,b.department_no \r\n";
				this.sql += "\t       \t\t\t,b.businessunit_no \r\n";
				this.sql += "\t       \t\t,b.pos_cd_hint     \r\n";
				this.sql += "\t   ) buFilter   \r\n";
				this.sql += "\t   on buFilter.tenant_no=h.tenant_no and buFilter.company_no=h.company_no and buFilter.department_no=h.department_no and buFilter.pos_cd_hint=h.pos_cd \r\n";
			}
			this.sql += "\twhere ";
			this.sql += " \t\th.tenant_no = ? ";
			if (posCd != null) {
				this.sql += "  \t\tAND h.pos_cd = ? ";
			}
			this.sql += " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";
			if (this.filterSql != null) {
				this.sql += this.filterSql.getSql();
			}
		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {

			int pos = 1;
			String posCd = rs.getString(pos++);
			Integer siNo = rs.getInt(pos++);
			Integer sipNo = rs.getInt(pos++);
			// getInt gives 0 for a NULL employee number, so such a row attaches employee 0.
			Integer emplNo = rs.getInt(pos++);
			m.addOPE(posCd, siNo, sipNo, emplNo);
		}

		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			if (this.userLoginNm != null) {
				ps.setInt(qp++, this.tenantNo);
				ps.setObject(qp++, this.companyNo);

				ps.setInt(qp++, this.tenantNo);
				ps.setString(qp++, this.userLoginNm);
			}
			ps.setInt(qp++, this.tenantNo);

			if (this.posCd != null) {
				ps.setString(qp++, this.posCd);
			}
			ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));

			if (this.filterSql != null) {
				qp = this.filterSql.setFilterParameter(ps, qp);
			}

		}

		public void process() {
		}

	}

	/**
	 * Loads the item to category and report group mapping for the tenant, optionally limited to
	 * departments the user's groups reach; there is no date or point-of-sale condition and the
	 * filter fragment is not appended, so only the user filter and tenant are bound.
	 */
	public class ItemCategoryMapQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;

		private String userLoginNm;
		private String posCd;
		private Integer tenantNo;
		private Integer companyNo;
		private FilterSqlObject filterSql;

		public ItemCategoryMapQuery(ReportModel m, String posCd, String userLoginNm, Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
			this.m = m;
			this.userLoginNm = userLoginNm;
			this.posCd = posCd;
			this.tenantNo = tenantNo;
			this.filterSql = filterSql;
			this.companyNo = companyNo;

			this.sql = "\tSELECT irgm.company_no, irgm.department_no ,irgm.item_report_category_cd,irgm.item_report_group_cd,  irgm.item_cd ";
			this.sql += "\tFROM item_report_group_members\tirgm\t";
			if (userLoginNm != null) {
				this.sql += "\tjoin (SELECT b.tenant_no \r\n";
				this.sql += "\t        ,b.company_no \r\n";
				this.sql += "\t        ,b.department_no \r\n";
				this.sql += "\t        FROM user_group_businessunit ugb  \r\n";
				this.sql += "\t        join businessunits b  \r\n";
				this.sql += "\t          on ugb.tenant_no = b.tenant_no  \r\n";
				this.sql += "\t         AND ugb.company_no = b.company_no \r\n";
				this.sql += "\t         AND ugb.department_no = b.department_no \r\n";
				this.sql += "\t         AND ugb.businessunit_no = b.businessunit_no \r\n";
				this.sql += "\t        WHERE b.tenant_no=? and b.company_no=coalesce(? ,b.company_no)  \r\n";
				this.sql += "\t             AND ugb.user_group_cd IN ( SELECT user_group_cd  \r\n";
				this.sql += "\t                                         FROM user_group_members \r\n";
				this.sql += "\t                                          WHERE tenant_no =? \r\n";
				this.sql += "\t                                          AND login_nm = ? ) \r\n";
				this.sql += "\t       \tGROUP BY b.tenant_no \r\n";
				this.sql += "\t    \t\t    ,b.company_no \r\n";
				this.sql += "\t    \t\t\t,b.department_no \r\n";
				this.sql += "\t   ) buFilter   \r\n";
				// This user filter works at department level, without business unit or
				// point-of-sale columns, matching the granularity of the mapping.
				this.sql += "\t   on buFilter.tenant_no=irgm.tenant_no and buFilter.company_no=irgm.company_no and buFilter.department_no=irgm.department_no  \r\n";
			}
			this.sql += "\twhere ";
			this.sql += " \t\tirgm.tenant_no = ? ";

		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {

			int pos = 1;

			Integer compNo = rs.getInt(pos++);
			Integer depNo = rs.getInt(pos++);

			String catCd = rs.getString(pos++);
			String catRepCd = rs.getString(pos++);

			String itemCd = rs.getString(pos++);

			m.addItemCategoryReportGroupMap(compNo, depNo, catCd, catRepCd, itemCd);

		}

		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			if (this.userLoginNm != null) {
				ps.setInt(qp++, this.tenantNo);
				ps.setObject(qp++, this.companyNo);

				ps.setInt(qp++, this.tenantNo);
				ps.setString(qp++, this.userLoginNm);
			}
			ps.setInt(qp++, this.tenantNo);

		}

		public void process() {
		}

	}

	/**
	 * Loads the tenant's business units, or those the user's groups grant, with their
	 * point-of-sale codes and registers them through addPosBuMap; it runs first so that later
	 * shares can find their company and department.
	 */
	public class PosBuMapQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;

		private String userLoginNm;
		private String posCd;
		private Integer tenantNo;
		private Integer companyNo;
		private FilterSqlObject filterSql;

		public PosBuMapQuery(ReportModel m, String posCd, String userLoginNm, Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
			this.m = m;
			this.userLoginNm = userLoginNm;
			this.posCd = posCd;
			this.tenantNo = tenantNo;
			this.filterSql = filterSql;
			this.companyNo = companyNo;

			this.sql = "\tSELECT bu.company_no, bu.department_no , bu.businessunit_no, bu.businessunit_nm, bu.pos_cd_hint ";
			this.sql += "\tFROM businessunits\tbu\t";
			if (userLoginNm != null) {
				this.sql += "\tjoin (SELECT b.tenant_no \r\n";
				this.sql += "\t        ,b.company_no \r\n";
				this.sql += "\t        ,b.department_no \r\n";
				this.sql += "\t        ,b.businessunit_no \r\n";
				this.sql += "\t        FROM user_group_businessunit ugb  \r\n";
				this.sql += "\t        join businessunits b  \r\n";
				this.sql += "\t          on ugb.tenant_no = b.tenant_no  \r\n";
				this.sql += "\t         AND ugb.company_no = b.company_no \r\n";
				this.sql += "\t         AND ugb.department_no = b.department_no \r\n";
				this.sql += "\t         AND ugb.businessunit_no = b.businessunit_no \r\n";
				this.sql += "\t        WHERE b.tenant_no=? and b.company_no=coalesce(? ,b.company_no)  \r\n";
				this.sql += "\t             AND ugb.user_group_cd IN ( SELECT user_group_cd  \r\n";
				this.sql += "\t                                         FROM user_group_members \r\n";
				this.sql += "\t                                          WHERE tenant_no =? \r\n";
				this.sql += "\t                                          AND login_nm = ? ) \r\n";
				this.sql += "\t       \tGROUP BY b.tenant_no \r\n";
				this.sql += "\t    \t\t    ,b.company_no \r\n";
				this.sql += "\t    \t\t\t,b.department_no \r\n";
				this.sql += "\t    \t\t\t,b.businessunit_no \r\n";
				this.sql += "\t   ) buFilter   \r\n";
				this.sql += "\t   on buFilter.tenant_no=bu.tenant_no and buFilter.company_no=bu.company_no and buFilter.department_no=bu.department_no and buFilter.businessunit_no=bu.businessunit_no  \r\n";
			}
			this.sql += "\twhere ";
			this.sql += " \t\tbu.tenant_no = ? ";

		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {

			int pos = 1;

			Integer compNo = rs.getInt(pos++);
			Integer depNo = rs.getInt(pos++);
			Integer buNo = rs.getInt(pos++);

			String buNm = rs.getString(pos++);
			String buPosCd = rs.getString(pos++);

			m.addPosBuMap(compNo, depNo,buNo, buNm, buPosCd);

		}

		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			if (this.userLoginNm != null) {
				ps.setInt(qp++, this.tenantNo);
				ps.setObject(qp++, this.companyNo);

				ps.setInt(qp++, this.tenantNo);
				ps.setString(qp++, this.userLoginNm);
			}
			ps.setInt(qp++, this.tenantNo);

		}

		public void process() {
		}

	}

	/**
	 * Reads discount payments for invoices in range and adds them via addSIDiscount; it must run
	 * after SIQuery, because the invoice must exist, and before SIPQuery, which consumes the
	 * discount and removes the invoice.
	 */
	public class DiscountQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;
		private Date fromDt;
		private Date toDt;
		private String userLoginNm;
		private String posCd;
		private Integer tenantNo;
		private FilterSqlObject filterSql;
		private Integer companyNo;

		public DiscountQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
			this.m = m;
			this.fromDt = from;
			this.toDt = to;
			this.userLoginNm = userLoginNm;
			this.posCd = posCd;
			this.tenantNo = tenantNo;
			this.filterSql = filterSql;
			this.companyNo = companyNo;

			this.sql = "\t\tSELECT  \r\n";
			this.sql += "p.pos_cd posCd, p.sales_inv_id salesInvId ,p.payment_direction , p.payment  ";
			this.sql += "\tfrom pos_payments p\r\n";
			this.sql += "\tjoin sales_invs h on h.tenant_no = p.tenant_no and h.pos_cd = p.pos_cd and h.sales_inv_id = p.sales_inv_id \r\n";
			if (userLoginNm != null) {
				this.sql += "\tjoin (SELECT b.tenant_no \r\n";
				this.sql += "\t        ,b.company_no \r\n";
				this.sql += "\t        ,b.department_no \r\n";
				this.sql += "\t        ,b.businessunit_no  \r\n";
				this.sql += "\t       ,b.pos_cd_hint  \r\n";
				this.sql += "\t        FROM user_group_businessunit ugb  \r\n";
				this.sql += "\t        join businessunits b  \r\n";
				this.sql += "\t          on ugb.tenant_no = b.tenant_no  \r\n";
				this.sql += "\t         AND ugb.company_no = b.company_no \r\n";
				this.sql += "\t         AND ugb.department_no = b.department_no \r\n";
				this.sql += "\t         AND ugb.businessunit_no = b.businessunit_no \r\n";
				this.sql += "\t        WHERE b.tenant_no=? and b.company_no=coalesce(? ,b.company_no)  \r\n";
				this.sql += "\t             AND ugb.user_group_cd IN ( SELECT user_group_cd  \r\n";
				this.sql += "\t                                         FROM user_group_members \r\n";
				this.sql += "\t                                          WHERE tenant_no =? \r\n";
				this.sql += "\t                                          AND login_nm = ? ) \r\n";
				this.sql += "\t       \tGROUP BY b.tenant_no \r\n";
				this.sql += "\t    \t\t    ,b.company_no \r\n";
				this.sql += "\t    \t\t\t,b.department_no \r\n";
				this.sql += "\t       \t\t\t,b.businessunit_no \r\n";
				this.sql += "\t       \t\t,b.pos_cd_hint     \r\n";
				this.sql += "\t   ) buFilter   \r\n";
				this.sql += "\t   on buFilter.tenant_no=h.tenant_no and buFilter.company_no=h.company_no and buFilter.department_no=h.department_no and buFilter.pos_cd_hint=h.pos_cd \r\n";
			}
			this.sql += "\twhere ";
			this.sql += " \t\th.tenant_no = ? ";
			if (this.posCd != null) {
				this.sql += "\t\tAND h.pos_cd = ? ";
			}
			this.sql += "\t\tAND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";
			// The payment's own day must also fall in the range, so a discount paid outside the
			// range is not applied even when its invoice is inside.
			this.sql += "\t\tAND cast(p.payment_ts AS DATE) >= cast(? as Date) AND cast(p.payment_ts AS DATE) <= cast(? as Date) ";
			this.sql += " \t\tAND p.payment_type = 6 ";
			if (this.filterSql != null) {
				this.sql += this.filterSql.getSql();
			}
		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {
			int pos = 1;
			String posCd = rs.getString(pos++);
			Integer siNo = rs.getInt(pos++);
			int paymentDirection = rs.getInt(pos++);
			// Payments with direction 1 become negative discounts; in processSi a negative
			// discount leaves the positions unscaled.
			double discount = paymentDirection == 1 ? -rs.getDouble(pos++) : rs.getDouble(pos++);

			m.addSIDiscount(posCd, siNo, discount);
		}

		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			if (this.userLoginNm != null) {
				ps.setInt(qp++, this.tenantNo);
				ps.setObject(qp++, this.companyNo);

				ps.setInt(qp++, this.tenantNo);
				ps.setString(qp++, this.userLoginNm);
			}
			ps.setInt(qp++, this.tenantNo);

			if (this.posCd != null) {
				ps.setString(qp++, this.posCd);
			}
			// The dates are bound twice, first for the invoice range and then for the payment
			// range, matching the order of the two conditions in the SQL.
			ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));
			if (this.filterSql != null) {
				qp = this.filterSql.setFilterParameter(ps, qp);
			}

		}

		public void process() {
		}
	}

	/**
	 * Builds one model from fixed parameters and prints the byte length of its Java serialization;
	 * connection settings come from system properties with built-in defaults.
	 */
	public void call() {
		String driver = System.getProperty("db.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		String url = System.getProperty("db.url", "jdbc:sqlserver://127.0.0.1;portNumber=1433;databaseName=db_pos_planet_support");
		String user = System.getProperty("db.user", "sa");
		String pwd = System.getProperty("db.password", "<password>");

		Connection connection = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		String employeeMode = "operatingEmployee";
		String userLoginNm = null;
		String posCd = null;
		Integer tenantNo = 2010;
		Date fromDt = null;
		Date toDt = null;

		// If parsing fails the error is printed and the dates stay null.
		try {
			fromDt = sdf.parse("2015-08-01");
			toDt = sdf.parse("2020-12-31");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		Integer companyNo = null;

		FilterSqlObject filterSql = null;
		
		try {
			connection = getConnection(driver, url, user, pwd);

			ReportModel m = createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, employeeMode, filterSql);
			
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			// Writing the model also writes the enclosing MainReports3, because every nested class
			// here is an inner class holding a reference to it.
			oout.writeObject(m);
			oout.flush();
			bout.flush();
			System.err.println(bout.toByteArray().length);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success and after a caught exception alike, so the connection is released
			// either way.
			closeConnection(connection);
		}

	}

	/**
	 * Runs the queries in an order the model depends on: mappings first so shares resolve item
	 * groups, invoices before their discounts and work records, positions after all of these
	 * because processSi consumes each invoice, and employee details last because addEmployee only
	 * updates employees created while booking. It then counts employees and combines figures for
	 * each point of sale.
	 */
	protected ReportModel createModel(Connection connection, String posCd, Date fromDt, Date toDt, String userLoginNm,
			Integer tenantNo, Integer companyNo, String employeeMode, FilterSqlObject filterSql) {
		ReportModel m = newReportModel();

		m.setEmployeeMode(employeeMode);
		
		// ##bu - mapping
		System.err.println("BuQuery");
		super.readTable(connection, new PosBuMapQuery(m, posCd, userLoginNm, tenantNo, companyNo, filterSql));
	
		
		// ##artikel - gruppen mapping
		System.err.println("CategoryReportGroupQuery");
		super.readTable(connection, new ItemCategoryMapQuery(m, posCd, userLoginNm, tenantNo, companyNo, filterSql));
		
		// ## abfrage alle bons für kassa und zeitraum
		System.err.println("SIQuery");
		super.readTable(connection, new SIQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));

		System.err.println("DiscountQuery");
		super.readTable(connection, new DiscountQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));

		// ## mitarbeiter
		if ("operatingEmployee".equals(employeeMode)) {
			System.err.println("OPEQuery");
			super.readTable(connection, new OPEQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
		}

		// ## bons und positionen 
		System.err.println("SIPQuery");
		super.readTable(connection, new SIPQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
		
		
		

		// Employee details are read only when a mode is set.
		if (employeeMode != null) {
			System.err.println("Employee");
			super.readTable(connection, new EmployeeQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, employeeMode, filterSql));
		}

		// Prints invoice gross, total discount, their difference and the distributed position
		// gross; these fields live on the report instance, so repeated calls keep accumulating.
		System.err.println(
				" " + gross + " " + gdiscount + " " + (gross - gdiscount) + " " + grossp);

        // employee workfactor
		int cntEmplWf;
		
		// Every Saloon, including those created only by addEmpl, has its counts reset and
		// recomputed here.
		for (String posCdKey : m.bus.keySet()) {
			Saloon s = m.bus.get(posCdKey);
			s.countEmployees = 0;
			cntEmplWf = 0;
			if (m.emps.get(posCdKey) != null) {
				s.countEmployees = m.emps.get(posCdKey).size();
				
				for (Integer empKey : m.emps.get(posCdKey).keySet()) {
					Employee e = m.emps.get(posCdKey).get(empKey);

					// Each employee's figures are combined with that employee's work factor, while
					// the Saloon's figures below are combined with 1.0.
					e.k.combineFigures(e.workfactor);
					//count employees mit work factor > 0
					if (e.workfactor > 0.0d){
						cntEmplWf++;
					}
									
				}
			}
			// set employee - pos
			s.countEmployeesWF = cntEmplWf;
			// set values
			s.k.combineFigures(1.0);

		}

		return m;

	}
	/**
	 * The model createModel fills; a subclass hands in its own to book the shares its way.
	 */
	protected ReportModel newReportModel() {
		return new ReportModel();
	}

	/**
	 * Reads one row per point of sale and employee appearing on positions in range, with the name,
	 * highest work factor and planned weekly hours from contracts valid in the range, and passes
	 * them to addEmployee. The employee column comes from work records in operatingEmployee mode
	 * and from the position otherwise.
	 */
	public class EmployeeQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;
		private Date fromDt;
		private Date toDt;
		private String userLoginNm;
		private String posCd;
		private Integer tenantNo;
		private FilterSqlObject filterSql;
		private Integer companyNo;
		private String employeeMode;

		public EmployeeQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo, String employeeMode,
				FilterSqlObject filterSql) {
			this.m = m;
			this.fromDt = from;
			this.toDt = to;
			this.userLoginNm = userLoginNm;
			this.posCd = posCd;
			this.tenantNo = tenantNo;
			this.filterSql = filterSql;
			this.companyNo = companyNo;
			this.employeeMode = employeeMode;

			this.sql = "";
			this.sql += "SELECT \r\n";

			this.sql += " p.pos_cd poscd \r\n";
			if (employeeMode != null && employeeMode.equals("operatingEmployee")) {
				this.sql += ",sd.operating_employee_no employeeno \r\n";
			} else {
				this.sql += ", p.employee_no employeeno \r\n";
			}
			this.sql += "\t,e.employee_nm employeenm ";
			// An employee without a matching contract gets work factor 1.0 through the coalesce.
			this.sql += ",max(coalesce(avl_employees_wf.workf,1.0)) workfactor \r\n";
			this.sql += ",max(avl_employees_wf.planed_week_working_hours) planed_week_working_hours \r\n";
			this.sql += "from sales_inv_positions p  \r\n";
			this.sql += "join sales_invs h on h.tenant_no = p.tenant_no and h.pos_cd = p.pos_cd and h.sales_inv_id = p.sales_inv_id \r\n";

			if (employeeMode != null && employeeMode.equals("operatingEmployee")) {
				this.sql += "join sales_dln_pos_work_records sd on h.tenant_no = sd.tenant_no and h.pos_cd = sd.pos_cd and h.sales_dln_id = sd.sales_dln_id and p.sales_inv_position_id = sd.sales_dln_position_id \r\n";
			}
			// mitarbeiter die im zeitraum gültig sind
			this.sql += " LEFT JOIN \r\n";
			this.sql += "( \r\n";
			this.sql += "\t\tSELECT\te.tenant_no , b.pos_cd_hint as pos_cd, e.employee_no, max(coalesce(ec.work_factor,1.0)) workf, max(planed_week_working_hours) planed_week_working_hours  \r\n";
			this.sql += "\t\tFROM  \r\n";
			this.sql += "\t\t\t\temployees e \r\n";
			this.sql += "\t\tJOIN\temployee_contracts ec \r\n";
			this.sql += "\t\t\ton\te.tenant_no  = ec.tenant_no \r\n";
			this.sql += "\t\t\tAND e.company_no = ec.company_no \r\n";
			this.sql += "\t\t\tAND e.employee_no = ec.employee_no \r\n";
			this.sql += "\t\tJOIN\tbusinessunits b \r\n";
			this.sql += "\t\ton\t\tb.tenant_no = ec.tenant_no \r\n";
			this.sql += "\t\t\tAND b.company_no = ec.company_no \r\n";
			this.sql += "\t\t\tAND b.department_no = ec.department_no \r\n";
			this.sql += "\t\t\tAND b.businessunit_no = ec.businessunit_no \r\n";

			// A contract counts if it starts on or before the range end and ends on or after the
			// range start; an open end is treated as the current date.
			this.sql += "\t\tWHERE  cast(ec.valid_from as DATE ) <= cast (? as DATE) \r\n";
			this.sql += "\t\tAND   cast(coalesce(ec.valid_to,CURRENT_TIMESTAMP) as DATE ) >= cast (? as DATE) \r\n";
			this.sql += "\t\tAND   e.tenant_no=? \r\n";
			this.sql += "\t\tGROUP BY e.tenant_no ,b.pos_cd_hint, e.employee_no \r\n";
			this.sql += ") avl_employees_wf \r\n";

			if (employeeMode != null && employeeMode.equals("operatingEmployee")) {
				this.sql += "on\tsd.tenant_no = avl_employees_wf.tenant_no \r\n";
				this.sql += "AND sd.pos_cd = avl_employees_wf.pos_cd \r\n";
				this.sql += "AND sd.operating_employee_no = avl_employees_wf.employee_no \r\n";

			} else if (employeeMode.equals("consultingEmployee")) {
				this.sql += "on\tp.tenant_no = avl_employees_wf.tenant_no \r\n";
				this.sql += "AND p.pos_cd = avl_employees_wf.pos_cd \r\n";
				this.sql += "AND p.employee_no = avl_employees_wf.employee_no \r\n";
			}

			if (employeeMode != null && employeeMode.equals("operatingEmployee")) {
				this.sql += " left join employees e on e.tenant_no = h.tenant_no and h.company_no = e.company_no and sd.operating_employee_no= e.employee_no ";
			} else {
				this.sql += " left join employees e on e.tenant_no = h.tenant_no and h.company_no = e.company_no and p.employee_no= e.employee_no ";
			}

			this.sql += "where h.tenant_no=? and cast (h.sales_inv_ts as DATE) >= cast (? as DATE) AND  cast (h.sales_inv_ts as DATE) <= cast (? as DATE) \r\n";
			// consultingEmployee - es werden nur positionen mit mitarbeiter präsent
			if (employeeMode.equals("consultingEmployee")) {
				// In consultingEmployee mode positions without an employee are excluded.
				this.sql += "\t\tAND p.employee_no is NOT NULL \r\n";
			}
			if (this.filterSql != null) {
				this.sql += this.filterSql.getSql();
			}
			// The employee name is part of the grouping, so the query returns one row per employee
			// and point of sale.
			this.sql += "GROUP BY\tp.tenant_no  \r\n";
			this.sql += "\t\t\t,p.pos_cd \r\n";
			if (employeeMode != null && employeeMode.equals("operatingEmployee")) {
				this.sql += "\t\t\t,sd.operating_employee_no  \r\n";
			} else if (employeeMode.equals("consultingEmployee")) {
				this.sql += "\t\t\t,p.employee_no  \r\n";
			}
			this.sql += "\t\t\t\t,e.employee_nm ";

		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {

			int pos = 1;
			String posCd = rs.getString(pos++);
			// getInt maps a NULL employee number to 0.
			Integer employeeNo = rs.getInt(pos++);
			String emplNm = rs.getString(pos++);
			double workingFactor = 1.0;
			Double planedWorkingHours = null;
			// A NULL work factor keeps 1.0, and NULL planned hours stay null.
			if (rs.getObject(pos) != null) {
				workingFactor = rs.getDouble(pos);
			}
			pos++;
			if (rs.getObject(pos) != null) {
				planedWorkingHours = rs.getDouble(pos);
			}
			pos++;
			m.addEmployee(posCd, employeeNo, emplNm, workingFactor, planedWorkingHours);

		}

		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			// Unlike the other queries, the contract subquery's placeholders come first: range
			// end, range start, tenant; then the main condition takes tenant, start and end.
			int qp = 1;
			
			// valid employees subquery: contract period and tenant
			ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
			ps.setInt(qp++, this.tenantNo);
			// join - where tenant
			ps.setInt(qp++, this.tenantNo);
			ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));

			if (this.filterSql != null) {
				qp = this.filterSql.setFilterParameter(ps, qp);
			}

		}

		public void process() {
		}

	}
	/**
	 * Builds one model with the parameters fixed in call and prints its serialized size.
	 */
	public static void main(String[] args) {
		MainReports3 mr = new MainReports3();
		mr.call();
	}
	
}
