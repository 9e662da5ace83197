package de.mibetix.reportsnew.reports;

import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.cus.SalesInvFigures;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;
import java.util.TreeMap;

/**
 * Per-employee figures of the salons, broken down by category and report group, for
 * ExportStatistikZoellner. BVReport reads and distributes the positions: its operating ("ama")
 * employees are the employees of the operatingEmployee mode, its consulting ("lma") employees those
 * of the consultingEmployee mode, the two ways MainReports3 distributes by employeeMode. Any other
 * mode books to nobody, as in MainReports3.
 */
public class ExportStatistikReport extends BVReport {

  /**
   * Takes the figures of one BVReport employee; categories are keyed by category code.
   */
  class Employee implements Serializable {
    SalesInvFigures k;
    TreeMap<String, Category> categories = new TreeMap<String, Category>();

    Employee(BVReport.Employee e) {
      this.k = e.k;
      for (String categoryCd : e.categories.keySet()) {
        this.categories.put(categoryCd, new Category(e.categories.get(categoryCd)));
      }
    }
  }

  /**
   * reportGroups stays null for a category without report groups (the products' category "-").
   */
  class Category implements Serializable {
    SalesInvFigures k;
    TreeMap<String, ReportGroup> reportGroups;

    Category(BVReport.Category c) {
      this.k = c.k;
      if (c.reportGroups != null) {
        this.reportGroups = new TreeMap<String, ReportGroup>();
        for (String reportGroupCd : c.reportGroups.keySet()) {
          this.reportGroups.put(reportGroupCd, new ReportGroup(c.reportGroups.get(reportGroupCd)));
        }
      }
    }
  }

  class ReportGroup implements Serializable {
    SalesInvFigures k;

    ReportGroup(BVReport.ReportGroup rg) {
      this.k = rg.k;
    }
  }

  /**
   * Employees keyed by posCd, then by employee number. The requested posCd always has an entry,
   * empty when nothing was booked there.
   */
  protected class ReportModel implements Serializable {
    TreeMap<String, TreeMap<Integer, Employee>> emps = new TreeMap<String, TreeMap<Integer, Employee>>();
  }

  protected ReportModel createModel(Connection connection, String posCd, Date fromDt, Date toDt, String userLoginNm, Integer tenantNo,
      Integer companyNo, String employeeMode, FilterSqlObject filterSql) {
    BVReport.ReportModel bv = createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, employeeMode, filterSql, null,
        null);
    TreeMap<String, TreeMap<Integer, BVReport.Employee>> modeEmps = null;
    if ("operatingEmployee".equals(employeeMode)) {
      modeEmps = bv.reportData.amaEmployees;
    }
    else if ("consultingEmployee".equals(employeeMode)) {
      modeEmps = bv.reportData.lmaEmployees;
    }
    ReportModel m = new ReportModel();
    m.emps.put(posCd, new TreeMap<Integer, Employee>());
    if (modeEmps != null) {
      for (String posCdKey : modeEmps.keySet()) {
        TreeMap<Integer, Employee> empList = new TreeMap<Integer, Employee>();
        m.emps.put(posCdKey, empList);
        for (Integer empKey : modeEmps.get(posCdKey).keySet()) {
          empList.put(empKey, new Employee(modeEmps.get(posCdKey).get(empKey)));
        }
      }
    }
    return m;
  }

}
