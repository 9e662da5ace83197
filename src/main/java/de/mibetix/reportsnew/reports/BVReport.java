/*
 * Builds an in-memory sales report model for one tenant and period. It runs a fixed series of SQL
 * reads and folds every invoice position into nested SalesInvFigures totals per point of sale,
 * employee, item category and report group. createModel first loads the unit and item-to-category
 * mappings, then the invoices with their discounts and operating employees, and last the
 * positions. The position query groups its rows by invoice and hands each complete invoice to
 * ReportModel.processSi. Each position's discounted gross is split evenly among its operating
 * employees, credited whole to its consulting employee and credited whole to the unit. Employee
 * contracts are read at the end because combineData needs their work factors to finalise the
 * totals of the whole period and of every time range.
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
import java.util.LinkedHashMap;
import java.util.TreeMap;

import net.obj.util.DateUtils;

/**
 * Every nested class is an inner, non-static class, so serializing any of them, as call does with
 * the model, also writes the enclosing BVReport instance. That is why the outer class implements
 * Serializable too.
 */
public class BVReport extends ReportBase implements Serializable {

  /**
   * Totals for one point of sale, keyed in BVModelData.bus by its pos code. k and categories hold
   * the unit-level view fed by rows with a null lmaOrAma. lmaFigure collects the "lma" rows, which
   * come from consulting employees, and amaFigure the "ama" rows, which come from operating
   * employees. combineData sets the four counters, and companyNo and departmentNo come from
   * addPosBuMap and select the item mapping used for category lookup.
   */
  class Saloon implements Serializable {
    String posCd;
    String buName;
    Integer companyNo;
    Integer departmentNo;
    Integer businessunitNo;
    int countAmaEmployees;
    int countAmaEmployeesWF;
    int countLmaEmployeesWF;
    int countLmaEmployees;
    SalesInvFigures lmaFigure;
    SalesInvFigures amaFigure;
    HashMap<String, Category> categories;
    SalesInvFigures k;

    Saloon() {
      this.lmaFigure = new SalesInvFigures();
      this.amaFigure = new SalesInvFigures();
      this.categories = new HashMap<String, Category>();
      this.k = new SalesInvFigures();
    }

    /**
     * Adds one row to the unit total and, when the item has a mapping, to the category of that
     * mapping. The category is created on first use and passes the row on to its report group. A
     * null categoryReportGroup leaves the row only in the unit total.
     */
    public void addValues(Integer siNo, Date ts, int siType, int cusgroupno, int stockable, String laBioItemCd, double amount,
        double empPart, CategoryReportGroup categoryReportGroup) {
      this.k.addRowData(siType, stockable, cusgroupno, empPart, siNo, amount, DateUtils.stripTime(ts), 1, laBioItemCd);
      if (categoryReportGroup != null) {
        Category cat = this.categories.get(categoryReportGroup.categoryCd);
        if (cat == null) {
          cat = new Category();
          this.categories.put(categoryReportGroup.categoryCd, cat);
        }
        cat.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart, categoryReportGroup.reportGroupCd);
      }

    }

  }

  /**
   * Holds the departments of one company number; only addItemCategoryReportGroupMap fills it.
   */
  class Company implements Serializable {
    TreeMap<Integer, Department> departments;
  }

  /**
   * Maps item codes to their category and report group within this department; when an item code
   * is read twice, the last row wins.
   */
  class Department implements Serializable {
    HashMap<String, CategoryReportGroup> itemCategoryReportGroupMap;
  }

  /**
   * Serves two roles. In ReportModel.emps an entry only carries the name, work factor and planned
   * hours from EmployeeQuery. In BVModelData's employee maps an entry only accumulates figures in
   * k and categories, and its work factor stays at the default zero.
   */
  class Employee implements Serializable {
    Integer no;
    String name;
    double workfactor;
    Double planedWorkingHours;
    SalesInvFigures k;
    HashMap<String, Category> categories;

    Employee() {
      this.k = new SalesInvFigures();
      this.categories = new HashMap<String, Category>();
    }

    /**
     * Same fan-out as Saloon.addValues, but for one employee: the row goes into the employee total
     * and, when the item is mapped, into its category and report group.
     */
    public void addValues(Integer siNo, Date ts, int siType, int cusgroupno, int stockable, String laBioItemCd, double amount,
        double empPart, CategoryReportGroup categoryReportGroup) {
      this.k.addRowData(siType, stockable, cusgroupno, empPart, siNo, amount, DateUtils.stripTime(ts), 1, laBioItemCd);
      if (categoryReportGroup != null) {
        Category cat = this.categories.get(categoryReportGroup.categoryCd);
        if (cat == null) {
          cat = new Category();
          this.categories.put(categoryReportGroup.categoryCd, cat);
        }
        cat.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart, categoryReportGroup.reportGroupCd);
      }
    }

  }

  /**
   * Invoice header. siType starts at 1 and no shown code changes it; SIQuery reads the type only
   * to set the sign of the gross.
   */
  class SI implements Serializable {
    Date ts;
    double gross;
    int cusgroupno;
    /**
     * Sum of all discount payments for this invoice, added by addSIDiscount; a payment read with
     * direction 1 arrives negated.
     */
    double discount;
    int siType;

    /**
     * Holds only stub positions created by addOPE, each carrying an operating employee list, keyed
     * by position number. processSi copies those lists onto the full rows read by SIPQuery.
     */
    TreeMap<Integer, SIP> sips;

    SI() {
      this.siType = 1;
      this.sips = new TreeMap<Integer, SIP>();
    }

    /**
     * Replaces any position already stored under posNo.
     */
    public void addSIP(Integer posNo, SIP sip) {
      this.sips.put(posNo, sip);
    }
  }

  /**
   * One invoice position. gross and amount arrive negated for invoice type 2, and
   * consultingEmployeeNo stays null when the column is SQL NULL. The default 0 for stockable
   * matches the coalesce in SIPQuery.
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
   * Item mapping entry. The instances held in Department maps are shared by every position of that
   * item, so handleSip builds a fresh one for stockable positions instead of editing a shared one.
   */
  class CategoryReportGroup implements Serializable {
    String categoryCd;
    String reportGroupCd;
    String reportGroupNm;
  }

  /**
   * Totals for one category code. reportGroups is created only when the first row with a report
   * group arrives, so it stays null for categories without groups, and every reader checks it.
   */
  class Category implements Serializable {
    String categoryCd;

    HashMap<String, ReportGroup> reportGroups;
    SalesInvFigures k;

    Category() {
      this.k = new SalesInvFigures();
    }

    public void addValues(Integer siNo, Date ts, int siType, int cusgroupno, int stockable, String laBioItemCd, double amount,
        double empPart, String reportGroupCd) {
      this.k.addRowData(siType, stockable, cusgroupno, empPart, siNo, amount, DateUtils.stripTime(ts), 1, laBioItemCd);
      // A null reportGroupCd, as used for stockable positions, leaves the row only in the category
      // total.
      if (reportGroupCd != null) {
        if (this.reportGroups == null) {
          this.reportGroups = new HashMap<String, ReportGroup>();
        }
        ReportGroup rg = this.reportGroups.get(reportGroupCd);
        if (rg == null) {
          rg = new ReportGroup();
          this.reportGroups.put(reportGroupCd, rg);
        }
        rg.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart);
      }

    }
  }

  /**
   * Leaf level of the hierarchy: a figures object with no further breakdown.
   */
  class ReportGroup implements Serializable {
    String reportGroupCd;
    SalesInvFigures k;

    ReportGroup() {
      this.k = new SalesInvFigures();
    }

    public void addValues(Integer siNo, Date ts, int siType, int cusgroupno, int stockable, String laBioItemCd, double amount,
        double empPart) {
      this.k.addRowData(siType, stockable, cusgroupno, empPart, siNo, amount, DateUtils.stripTime(ts), 1, laBioItemCd);
    }

  }

  /**
   * Pairs one time range with its own BVModelData. Each range gets the same unit, employee and
   * category breakdown as the whole period, but only for the rows that ReportModel.addSipData
   * routes to it.
   */
  class Frequences implements Serializable {
    FrequenceTimeRanges freqTimeRange;
    BVModelData data;

    Frequences(FrequenceTimeRanges freqTimeRange) {
      this.freqTimeRange = freqTimeRange;
      this.data = new BVModelData();
    }
  }

  /**
   * All three maps are keyed by pos code, and the employee maps then by employee number. Rows
   * enter through addSipData, and combineData must run once after the last row to finalise every
   * figure in the tree.
   */
  class BVModelData implements Serializable {
    TreeMap<String, Saloon> bus;
    TreeMap<String, TreeMap<Integer, Employee>> amaEmployees;
    TreeMap<String, TreeMap<Integer, Employee>> lmaEmployees;

    BVModelData() {
      this.bus = new TreeMap<String, Saloon>();
      this.amaEmployees = new TreeMap<String, TreeMap<Integer, Employee>>();
      this.lmaEmployees = new TreeMap<String, TreeMap<Integer, Employee>>();
    }

    /**
     * Routes one credited row by lmaOrAma. An "lma" or "ama" row with an employee goes into that
     * employee's entry in the matching map and into the unit's lmaFigure or amaFigure. A row with
     * a null lmaOrAma goes into the unit's own total and category breakdown. The unit entry is
     * created here if absent, so pos codes without a mapped unit still collect totals. Example: a
     * position with two operating employees and one consulting employee arrives four times, twice
     * as "ama", once as "lma" and once as null.
     */
    private void addSipData(String lmaOrAma, String posCd, Integer siNo, Date ts, Integer employeeNo, int siType, int cusgroupno,
        int stockable, String laBioItemCd, double amount, double empPart, CategoryReportGroup catRepG) {
      Saloon bu = this.bus.get(posCd);
      if (bu == null) {
        bu = new Saloon();
        this.bus.put(posCd, bu);
      }
      // A non-null lmaOrAma never reaches the unit's category breakdown; employee rows are only
      // split by category inside the employee entries.
      if (lmaOrAma != null) {
        if (employeeNo != null && lmaOrAma != null) {
          TreeMap<Integer, Employee> empList;
          if ("lma".equals(lmaOrAma)) {
            empList = this.lmaEmployees.get(posCd);
            if (empList == null) {
              empList = new TreeMap<Integer, Employee>();
              this.lmaEmployees.put(posCd, empList);
            }
          }
          else {
            empList = this.amaEmployees.get(posCd);
            if (empList == null) {
              empList = new TreeMap<Integer, Employee>();
              this.amaEmployees.put(posCd, empList);
            }
          }
          Employee emp = empList.get(employeeNo);
          if (emp == null) {
            emp = new Employee();
            empList.put(employeeNo, emp);
          }
          emp.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart, catRepG);
        }
        // The unit's lma or ama figure is updated whether or not an employee entry was touched
        // above, so a row with a null employee still counts at unit level.
        if ("lma".equals(lmaOrAma)) {
          bu.lmaFigure.addRowData(siType, stockable, cusgroupno, empPart, siNo, amount, ts, 1, laBioItemCd);
        }
        else
          if ("ama".equals(lmaOrAma)) {
            bu.amaFigure.addRowData(siType, stockable, cusgroupno, empPart, siNo, amount, ts, 1, laBioItemCd);
          }
      }
      else {
        bu.addValues(siNo, ts, siType, cusgroupno, stockable, laBioItemCd, amount, empPart, catRepG);
      }
    }

    /**
     * For every unit, counts the employees in both maps and finalises all figures. Each employee
     * total is combined with that employee's work factor from m.emps under the same pos code.
     * Category, report group and unit figures always combine with 1. Example: three lma employees
     * with factors 1, 0.5 and 0 give countLmaEmployees 3 and countLmaEmployeesWF 2. Units appear
     * here only when bus holds them, which addSipData and addPosBuMap ensure.
     */
    private void combineData(ReportModel m) {
      for (String posCdKey : this.bus.keySet()) {
        Saloon s = this.bus.get(posCdKey);
        // Counters are rebuilt from scratch on every call rather than accumulated.
        s.countLmaEmployees = 0;
        s.countLmaEmployeesWF = 0;
        s.countAmaEmployees = 0;
        s.countAmaEmployeesWF = 0;
        int cntEmplWf = 0;
        if (this.lmaEmployees.get(posCdKey) != null) {
          s.countLmaEmployees = this.lmaEmployees.get(posCdKey).size();
          for (Integer empKey : this.lmaEmployees.get(posCdKey).keySet()) {
            Employee e = this.lmaEmployees.get(posCdKey).get(empKey);

            // The default of 1 applies when m.emps has no entry for this pos code and employee
            // number, for instance when no contract of that employee covered the period at this
            // unit.
            double workfactor = 1;
            if (m.emps.get(posCdKey) != null) {
              Employee emp = m.emps.get(posCdKey).get(empKey);
              if (emp != null) {
                workfactor = emp.workfactor;
              }
            }
            e.k.combineFigures(workfactor);
            // The WF count includes only employees with a workfactor above zero, while
            // countLmaEmployees counts all of them.
            if (workfactor > 0.0) {
              ++cntEmplWf;
            }
            if (e.categories != null) {
              for (String catCd : e.categories.keySet()) {
                Category cat = e.categories.get(catCd);
                // An employee's category and report-group figures are never scaled by the work
                // factor, only the employee total is.
                cat.k.combineFigures(1);
                if (cat.reportGroups != null) {
                  for (String repGroupCd : cat.reportGroups.keySet()) {
                    ReportGroup rp = cat.reportGroups.get(repGroupCd);
                    rp.k.combineFigures(1);
                  }
                }
              }

            }
          }
        }
        s.countLmaEmployeesWF = cntEmplWf;
        // The same local counter is reused for the ama pass, so it must be reset after storing the
        // lma count.
        cntEmplWf = 0;
        if (this.amaEmployees.get(posCdKey) != null) {
          s.countAmaEmployees = this.amaEmployees.get(posCdKey).size();
          for (Integer empKey : this.amaEmployees.get(posCdKey).keySet()) {
            Employee e = this.amaEmployees.get(posCdKey).get(empKey);

            // Work factors are looked up in the same way as in the lma pass, with the same default
            // of 1.
            double workfactor = 1;
            if (m.emps.get(posCdKey) != null) {
              Employee emp = m.emps.get(posCdKey).get(empKey);
              if (emp != null) {
                workfactor = emp.workfactor;
              }
            }
            e.k.combineFigures(workfactor);
            if (workfactor > 0.0) {
              ++cntEmplWf;
            }
            if (e.categories != null) {
              for (String catCd : e.categories.keySet()) {
                Category cat = e.categories.get(catCd);
                cat.k.combineFigures(1);
                if (cat.reportGroups != null) {
                  for (String repGroupCd : cat.reportGroups.keySet()) {
                    ReportGroup rp = cat.reportGroups.get(repGroupCd);
                    rp.k.combineFigures(1);
                  }
                }
              }

            }
          }
        }
        s.countAmaEmployeesWF = cntEmplWf;
        // Unit-level figures combine with factor 1 only after both employee passes have run.
        s.k.combineFigures(1);
        s.lmaFigure.combineFigures(1);
        s.amaFigure.combineFigures(1);
        // The unit's category map is created in the Saloon constructor, so it is never null here,
        // unlike the employee category maps checked above.
        for (String catCd : s.categories.keySet()) {
          Category cat = s.categories.get(catCd);
          cat.k.combineFigures(1);
          if (cat.reportGroups != null) {
            for (String repGroupCd : cat.reportGroups.keySet()) {
              ReportGroup rp = cat.reportGroups.get(repGroupCd);
              rp.k.combineFigures(1);
            }
          }
        }
      }
    }

  }

  /**
   * Shared state of one createModel run, written by every query class. sis holds invoices from
   * SIQuery until processSi consumes them, and emps holds work factors for combineData. companies
   * together with reportData.bus resolve an item's category. reportData and frequenzDaten receive
   * the credited rows.
   */
  protected class ReportModel implements Serializable {
    Date from;
    Date to;
    String employeeMode;

    protected ReportModel() {
      this.reportData = new BVModelData();
      this.frequenzDaten = new TreeMap<Date, Frequences>();
      this.companies = new TreeMap<Integer, Company>();
      this.cnt = 0;
    }

    /**
     * When set, only rows credited to exactly this employee pass addSipData. Unit-level rows carry
     * a null employee and are therefore dropped.
     */
    Integer employeeNo = null;
    LinkedHashMap<String, FrequenceTimeRanges> timeRanges;
    /**
     * Consumed invoice by invoice: processSi removes each entry once its positions are credited.
     */
    TreeMap<String, TreeMap<Integer, SI>> sis = new TreeMap<String, TreeMap<Integer, SI>>();
    TreeMap<String, TreeMap<Integer, Employee>> emps = new TreeMap<String, TreeMap<Integer, Employee>>();
    BVModelData reportData;

    /**
     * Keyed by the start date of each range, so a row's range can be found with a descending key
     * walk.
     */
    TreeMap<Date, Frequences> frequenzDaten;

    TreeMap<Integer, Company> companies;
    /**
     * Counts addOPE calls, rows with a null employee number included.
     */
    int cnt;

    /**
     * Keys each range by its start date, so two ranges with the same start leave only the one
     * iterated later. A null map leaves frequenzDaten empty, and rows then only reach reportData.
     */
    public void addAvailableFrequences(LinkedHashMap<String, FrequenceTimeRanges> timeRanges) {
      if (timeRanges != null) {
        for (String timeRangeNm : timeRanges.keySet()) {
          Frequences freq = new Frequences(timeRanges.get(timeRangeNm));
          this.frequenzDaten.put(timeRanges.get(timeRangeNm).getFromDt(), freq);
        }
      }
    }

    /**
     * A second invoice with the same pos code and number replaces the first.
     */
    public void addSI(String posCd, Integer siNo, SI si) {
      TreeMap<Integer, SI> sisal = this.sis.get(posCd);
      if (sisal == null) {
        sisal = new TreeMap<Integer, SI>();
        this.sis.put(posCd, sisal);
      }
      sisal.put(siNo, si);
    }

    /**
     * Expects the invoice to be present in sis already, which is why createModel runs SIQuery
     * before OPEQuery. The position stub is created on first use, and each row appends one
     * employee, so a position with three work records ends with a list of three. A repeated row
     * appends the same number again, and handleSip then splits off one more share.
     */
    public void addOPE(String posCd, Integer siNo, Integer posNo, Integer emplNo) {
      TreeMap<Integer, SI> sisal = this.sis.get(posCd);
      SI si = sisal.get(siNo);
      SIP sip = si.sips.get(posNo);
      if (sip == null) {
        sip = new SIP();
        si.sips.put(posNo, sip);
      }
      if (sip.operatingEmployeeNo == null) {
        sip.operatingEmployeeNo = new ArrayList<Integer>();
      }
      if (emplNo == null) {
        System.err.println("emplNo is NULL ##########################################");
      }
      // A null number is stored like any other and counts as one share in handleSip.
      sip.operatingEmployeeNo.add(emplNo);
      cnt++;
    }

    /**
     * Adds rather than replaces, so several discount payments on one invoice sum up; the invoice
     * must already be in sis.
     */
    public void addSIDiscount(String posCd, Integer siNo, double discount) {
      TreeMap<Integer, SI> sisal = this.sis.get(posCd);
      SI si = sisal.get(siNo);
      si.discount += discount;
    }

    /**
     * Called once per invoice with its complete position set, in the posCd/siNo order of SIPQuery.
     * A discount that is not negative is taken off every position in proportion to its gross.
     */
    public void processSi(String posCd, Integer siNo, TreeMap<Integer, SIP> sips) {

      TreeMap<Integer, SI> sisal = this.sis.get(posCd);
      SI si = sisal.get(siNo);
      // siGross is summed from the SIPQuery rows, not taken from the header gross read by SIQuery.
      double siGross = 0;
      for (Integer sipKey : sips.keySet()) {
        SIP sip = sips.get(sipKey);
        siGross += sip.gross;
      }
      // Example: positions of 60 and 40 with a discount of 10 give siGross 100, toDistribute 90
      // and factor 0.9, so the positions carry 54 and 36. A negative discount or a zero siGross
      // keeps factor 1.
      double toDistribute = siGross - si.discount;
      double factor = 1.0;
      if (!(si.discount < 0.0)) {
        // the positions share the invoice gross less its discount
        if (siGross != 0) {
          factor = toDistribute / siGross;
        }
      }

      for (Integer sipKey : sips.keySet()) {
        SIP sip = sips.get(sipKey);
        // The SIPQuery rows carry no employee lists. The lists collected by addOPE live on the
        // stub positions in si.sips under the same position number, and positions without work
        // records keep a null list.
        SIP sipO = si.sips.get(sipKey);
        if (sipO != null) {
          sip.operatingEmployeeNo = sipO.operatingEmployeeNo;
        }

        handleSip(posCd, siNo, si, factor, sip, this.employeeMode);
      }
      // Removing the invoice frees it once it is credited; a later call for the same pos code and
      // number would no longer find it.
      sisal.remove(siNo);
    }

    /**
     * Credits one position three ways. Each operating employee gets a share of the discounted
     * gross as "ama". The consulting employee, when present, gets the whole as "lma". The unit
     * always gets the whole with a null employee. Every call carries the same laBioItemCd key and
     * category mapping.
     */
    private void handleSip(String posCd, Integer siNo, SI si, double factor, SIP sip, String employeeMode) {
      int cntEmpl = 0;
      if (sip.operatingEmployeeNo != null) {
        cntEmpl = sip.operatingEmployeeNo.size();
      }
      // Key of the invoice number joined with the item's category and report group, or with the
      // raw item code when unmapped, e.g. "17;A;B" or "17;X1".
      String laBioItemCd = siNo + ";" + getLaBioItemGroup(posCd, sip.itemCd);
      CategoryReportGroup catRepG = getCategoryReportGroup(posCd, sip.itemCd);
      // Stockable positions are pooled under category "-" with no report group, whatever their
      // mapping; laBioItemCd above still uses the mapping.
      if (sip.stockable == 1) {
        // own instance, so the shared item mapping stays untouched
        catRepG = new CategoryReportGroup();
        catRepG.categoryCd = "-";
        catRepG.reportGroupCd = null;
      }
      // Discounted gross of the position, e.g. 100 at factor 0.9 gives 90.
      double toDistributeOpPos = sip.gross * factor;

      if (cntEmpl > 0) {
        // Each operating employee but the last gets the share rounded half-up to two decimals. The
        // last gets what remains, so the shares add up to the full value: 100 over three employees
        // gives 33.33, 33.33 and 33.34. The amount is split and rounded too but not balanced, so
        // an amount of 1 gives each of the three 0.33.
        double part = toDistributeOpPos / cntEmpl;
        BigDecimal b = new BigDecimal(part);
        b = b.setScale(2, BigDecimal.ROUND_HALF_UP);
        part = b.doubleValue();
        double amount = sip.amount / cntEmpl;
        b = new BigDecimal(amount);
        b = b.setScale(2, BigDecimal.ROUND_HALF_UP);
        amount = b.doubleValue();
        for (int i = 0; i < cntEmpl - 1; i++) {
          double empPart = part;
          addSipData("ama", posCd, siNo, si.ts, sip.operatingEmployeeNo.get(i), si.siType, si.cusgroupno, sip.stockable, laBioItemCd,
              amount, empPart, catRepG);
          toDistributeOpPos -= empPart;
        }
        // der letze bekommt den rest durch dividieren
        double empPart = toDistributeOpPos;
        addSipData("ama", posCd, siNo, si.ts, sip.operatingEmployeeNo.get(cntEmpl - 1), si.siType, si.cusgroupno, sip.stockable,
            laBioItemCd, amount, empPart, catRepG);
        // the split used up toDistributeOpPos; the consulting employee and the unit get the whole position
        toDistributeOpPos = sip.gross * factor;
      }
      // The consulting employee receives the whole position value and the whole amount, however
      // many operating employees shared it.
      if (sip.consultingEmployeeNo != null) {
        addSipData("lma", posCd, siNo, si.ts, sip.consultingEmployeeNo, si.siType, si.cusgroupno, sip.stockable, laBioItemCd,
            sip.amount, toDistributeOpPos, catRepG);
      }

      // Unit-level credit of the whole position. When there are no operating employees,
      // toDistributeOpPos was never reduced and already equals gross times factor.
      addSipData(null, posCd, siNo, si.ts, null, si.siType, si.cusgroupno, sip.stockable, laBioItemCd, sip.amount, toDistributeOpPos,
          catRepG);

    }

    /**
     * Returns "categoryCd;reportGroupCd", which reads "null" after the separator when the group is
     * null, or the raw item code when no mapping is found.
     */
    private String getLaBioItemGroup(String posCd, String itemCd) {
      CategoryReportGroup catRepG = getCategoryReportGroup(posCd, itemCd);
      if (catRepG != null) {
        return catRepG.categoryCd + ";" + catRepG.reportGroupCd;
      }
      return itemCd;
    }

    /**
     * Walks from the unit of the pos code to its company and department and then to the item code;
     * any missing link yields null. Depends on PosBuMapQuery and ItemCategoryMapQuery having run.
     * Only a missing unit or a missing bus map is reported on stderr.
     */
    private CategoryReportGroup getCategoryReportGroup(String posCd, String itemCd) {
      if (this.reportData.bus != null) {
        Saloon bu = this.reportData.bus.get(posCd);
        if (bu != null) {
          if (this.companies != null) {
            Company comp = this.companies.get(bu.companyNo);
            if (comp != null) {
              if (comp.departments != null) {
                Department dep = comp.departments.get(bu.departmentNo);
                if (dep != null) {
                  if (dep.itemCategoryReportGroupMap != null) {
                    return dep.itemCategoryReportGroupMap.get(itemCd);
                  }
                }
              }
            }
          }
        }
        else {
          System.err.println("no bu for posCd " + posCd);
        }
      }
      else {
        System.err.println("no bus data ");
      }
      return null;
    }

    private void addSipData(String lmaOrAma, String posCd, Integer siNo, Date ts, Integer employeeNo, int siType, int cusgroupno,
        int stockable, String laBioItemCd, double amount, double empPart, CategoryReportGroup catRepG) {
      // Every accepted row goes to the whole-period data and to at most one time range.
      if (this.employeeNo == null || this.employeeNo.equals(employeeNo)) {
        this.reportData.addSipData(lmaOrAma, posCd, siNo, ts, employeeNo, siType, cusgroupno, stockable, laBioItemCd, amount, empPart,
            catRepG);
        if (this.frequenzDaten != null) {
          // the latest time range starting on or before ts receives the data
          for (Date freqBeginDt : this.frequenzDaten.descendingKeySet()) {
            if (!ts.before(freqBeginDt)) {
              Frequences frequData = this.frequenzDaten.get(freqBeginDt);
              frequData.data.addSipData(lmaOrAma, posCd, siNo, ts, employeeNo, siType, cusgroupno, stockable, laBioItemCd, amount,
                  empPart, catRepG);
              break;
            }
          }
        }
      }
    }

    /**
     * Creates or updates the employee's entry in emps under that posCd.
     */
    public void addEmployee(String posCd, Integer employeeNo, String emplNm, double workingFactor, Double planedWorkingHours) {
      // An employee reported again for the same pos code, e.g. through a second name row, keeps
      // only the values of the last call.
      TreeMap<Integer, Employee> empList = this.emps.computeIfAbsent(posCd, p -> new TreeMap<Integer, Employee>());
      if (empList != null) {
        Employee emp = empList.computeIfAbsent(employeeNo, n -> new Employee());
        if (emp != null) {
          emp.name = emplNm;
          emp.workfactor = workingFactor;
          emp.planedWorkingHours = planedWorkingHours;
        }
      }
    }

    public void setEmployeeMode(String employeeMode) {
      this.employeeMode = employeeMode;
    }

    /**
     * Creates the company, the department and the item map on first use. A repeated item code in
     * one department replaces the previous entry.
     */
    public void addItemCategoryReportGroupMap(Integer compNo, Integer depNo, String catCd, String catRepCd, String itemCd) {
      Company com = this.companies.get(compNo);
      if (com == null) {
        com = new Company();
        this.companies.put(compNo, com);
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
     * Binds a pos code to its unit's company, department, number and name. A pos code listed for
     * several units keeps the last unit read, and rows without a pos code are only reported.
     */
    public void addPosBuMap(Integer compNo, Integer depNo, Integer buNo, String buNm, String buPosCd) {
      if (buPosCd != null) {
        Saloon bu = this.reportData.bus.get(buPosCd);
        if (bu == null) {
          bu = new Saloon();
          this.reportData.bus.put(buPosCd, bu);
          System.err.println("Add Bu " + buPosCd);
        }
        bu.buName = buNm;
        bu.companyNo = compNo;
        bu.departmentNo = depNo;
        bu.businessunitNo = buNo;
      }
      else {
        System.err.println("buPosCd is null");
      }
    }

  }

  /**
   * Reads invoice headers for the period into ReportModel.sis. A header must exist before any
   * DiscountQuery, OPEQuery or SIPQuery row refers to it.
   */
  private class SIQuery implements IQuery {
    private ReportModel m;
    private String sql;
    private Date fromDt;
    private Date toDt;
    private String userLoginNm;
    private String posCd;
    private Integer tenantNo;
    private Integer companyNo;
    private FilterSqlObject filterSql;

    public SIQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo,
        FilterSqlObject filterSql) {
      this.m = m;
      this.fromDt = from;
      this.toDt = to;
      this.userLoginNm = userLoginNm;
      this.posCd = posCd;
      this.tenantNo = tenantNo;
      this.filterSql = filterSql;
      this.companyNo = companyNo;

      this.sql = "\t\tSELECT  \r\n";
      this.sql += "   pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts, total_gross_price ,customer_group_no";

      // The optional buFilter join limits rows to units reachable through the login's user groups.
      // Its placeholders come first in the text, so they are bound first.
      this.sql += "\tfrom sales_invs h \r\n";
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
        this.sql += "  \t\tAND h.pos_cd = ? ";
      }
      // Only the date part of the timestamp is compared, so both ends of the period are inclusive
      // whole days.
      this.sql += " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";
      if (this.filterSql != null) {
        // The filter text follows the date condition; its parameters are bound last, starting at
        // the index returned to setPreparedStatementParams.
        this.sql += this.filterSql.getSql();
      }
    }

    public String getSql() {
      return this.sql;
    }

    public void processResult(ResultSet r) throws SQLException {
      final SI si = new SI();
      int pos = 1;
      String posCd = r.getString(pos++);
      Integer siNo = r.getInt(pos++);
      int type = r.getInt(pos++);
      // Column positions follow the SELECT list, so the list and this read order must change
      // together.
      si.ts = new Date(r.getTimestamp(pos++).getTime());
      // Type 2 invoices store a negated gross; every other type keeps the sign.
      si.gross = type == 2 ? -r.getDouble(pos++) : r.getDouble(pos++);
      si.cusgroupno = r.getInt(pos++);
      // A stored 0 and a SQL NULL, which getInt also reads as 0, both become customer group 1.
      if (si.cusgroupno == 0) {
        si.cusgroupno = 1;
      }
      this.m.addSI(posCd, siNo, si);
    }

    public void process() {

    }

    /**
     * Placeholder order follows the statement text. The four buFilter values come first when a
     * login is given, then the tenant, the optional pos code, the from and to dates, and last the
     * filter values. A null companyNo makes coalesce(?, b.company_no) compare company_no with
     * itself, which matches every company.
     */
    public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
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
   * Reads positions sorted by pos code, invoice and position. Consecutive rows of one invoice are
   * buffered in sips, and each finished invoice is passed to processSi. currentPosCd and
   * currentSiNo name the invoice being buffered.
   */
  private class SIPQuery implements IQuery {
    private ReportModel m;
    private String sql;
    private Date fromDt;
    private Date toDt;
    private String userLoginNm;
    private String posCd;
    private Integer tenantNo;
    private Integer companyNo;
    private FilterSqlObject filterSql;

    private TreeMap<Integer, SIP> sips = null;
    private Integer currentSiNo = null;
    private String currentPosCd = null;

    public SIPQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo,
        FilterSqlObject filterSql) {
      this.m = m;
      this.fromDt = from;
      this.toDt = to;
      this.userLoginNm = userLoginNm;
      this.posCd = posCd;
      this.tenantNo = tenantNo;
      this.filterSql = filterSql;
      this.companyNo = companyNo;
      this.sql = "\t\tSELECT  \r\n";
      // Column positions here drive processResult's read order; the employee column is the
      // consulting employee of the position.
      this.sql +=
          " h.pos_cd posCd, h.sales_inv_id salesInvId , coalesce(h.sales_inv_type,1) salesInvType, p.sales_inv_position_id salesInvPositionId, p.position_gross_price, coalesce(p.stockable,0) stockable, p.amount , p.employee_no EMPLOYEENO , p.item_cd itemcd ";

      this.sql += " from sales_inv_positions p\r\n";
      this.sql +=
          " join sales_invs h on h.tenant_no = p.tenant_no and h.pos_cd = p.pos_cd and h.sales_inv_id = p.sales_inv_id \r\n";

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
        this.sql += "  \t\tAND h.pos_cd = ? ";
      }
      this.sql +=
          " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast( ? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast( ? as Date) ";
      if (this.filterSql != null) {
        this.sql += this.filterSql.getSql();
      }
      // The order is required because grouping compares each row only with the previous one.
      // Unsorted rows would split an invoice into several processSi calls, and the later calls
      // would not find the invoice that the first one removed.
      this.sql += " order by h.pos_cd , h.sales_inv_id  , p.sales_inv_position_id ";

    }

    public String getSql() {
      return this.sql;
    }

    public void processResult(ResultSet r) throws SQLException {

      final SIP sip = new SIP();
      int pos = 1;
      String posCd = r.getString(pos++);
      Integer siNo = r.getInt(pos++);
      int type = r.getInt(pos++);
      Integer sipNo = r.getInt(pos++);
      // Type 2 negates gross and amount alike, so both shares and amounts of such invoices carry
      // the negative sign.
      sip.gross = type == 2 ? -r.getDouble(pos++) : r.getDouble(pos++);
      sip.stockable = r.getInt(pos++);
      sip.amount = type == 2 ? -r.getDouble(pos++) : r.getDouble(pos++);

      // Checked with getObject first, so a missing consulting employee stays null instead of
      // becoming 0.
      if (r.getObject(pos) != null) {
        sip.consultingEmployeeNo = r.getInt(pos);
      }
      pos++;
      sip.itemCd = r.getString(pos++);

      // The first row starts the buffer.
      if (this.currentPosCd == null) {
        this.sips = new TreeMap<Integer, SIP>();
      }
      // A change of pos code or invoice number flushes the buffered invoice and starts a new
      // buffer with the current row. Example: rows A/1/1, A/1/2 and A/2/1 flush invoice A/1 with
      // two positions when the third row arrives.
      if ((this.currentPosCd != null && !posCd.equals(this.currentPosCd))
          || (this.currentSiNo != null && siNo.intValue() != this.currentSiNo.intValue())) {
        this.m.processSi(this.currentPosCd, this.currentSiNo, this.sips);
        this.sips = new TreeMap<Integer, SIP>();
        this.sips.put(sipNo, sip);
      }
      else {
        this.sips.put(sipNo, sip);
      }
      this.currentPosCd = posCd;
      this.currentSiNo = siNo;
    }

    /**
     * Flushes the last buffered invoice, which no later row can trigger. An empty result leaves
     * sips null, and nothing is sent.
     */
    public void process() {
      if (this.sips != null && this.sips.size() > 0) {
        this.m.processSi(this.currentPosCd, this.currentSiNo, this.sips);
      }
    }

    public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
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
   * Reads one row per operating-employee work record of each invoiced position. The records are
   * joined through the invoice's delivery note, matching the position number with the work
   * record's delivery position number.
   */
  private class OPEQuery implements IQuery {
    private ReportModel m;
    private String sql;
    private Date fromDt;
    private Date toDt;
    private String userLoginNm;
    private String posCd;
    private Integer tenantNo;
    private Integer companyNo;
    private FilterSqlObject filterSql;
    private Integer employeeNo;

    public OPEQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo,
        FilterSqlObject filterSql, Integer employeeNo) {
      this.m = m;
      this.fromDt = from;
      this.toDt = to;
      this.userLoginNm = userLoginNm;
      this.posCd = posCd;
      this.tenantNo = tenantNo;
      this.filterSql = filterSql;
      this.companyNo = companyNo;
      this.employeeNo = employeeNo;

      this.sql = "\t\tSELECT  \r\n";

      this.sql +=
          "h.pos_cd posCd, h.sales_inv_id salesInvId , p.sales_inv_position_id salesInvPositionId, wr.operating_employee_no EMPLOYEENO ";

      this.sql += "\tfrom sales_inv_positions p\r\n";
      this.sql +=
          "\tjoin sales_invs h on h.tenant_no = p.tenant_no and h.pos_cd = p.pos_cd and h.sales_inv_id = p.sales_inv_id \r\n";
      // Positions without a work record produce no row here, so their SIP in processSi keeps a
      // null employee list and gives no "ama" credit.
      this.sql +=
          " \tjoin sales_dln_pos_work_records wr on h.tenant_no = wr.tenant_no and h.pos_cd = wr.pos_cd and h.sales_dln_id = wr.sales_dln_id and p.sales_inv_position_id = wr.sales_dln_position_id ";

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
        this.sql += "  \t\tAND h.pos_cd = ? ";
      }
      this.sql += " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";
      if (this.filterSql != null) {
        this.sql += this.filterSql.getSql();
      }

    }

    public String getSql() {
      return this.sql;
    }

    public void processResult(ResultSet r) throws SQLException {
      int pos = 1;
      String posCd = r.getString(pos++);
      Integer siNo = r.getInt(pos++);
      Integer sipNo = r.getInt(pos++);
      // A SQL NULL employee number is read as 0 by getInt.
      Integer emplNo = r.getInt(pos++);
      this.m.addOPE(posCd, siNo, sipNo, emplNo);
    }

    public void process() {

    }

    public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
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
   * Loads the whole tenant's item mapping, limited only by the optional user-group join; posCd and
   * filterSql are kept but do not enter the statement.
   */
  private class ItemCategoryMapQuery implements IQuery {
    private ReportModel m;
    private String sql;
    private String userLoginNm;

    private String posCd;
    private Integer tenantNo;
    private Integer companyNo;
    private FilterSqlObject filterSql;

    public ItemCategoryMapQuery(ReportModel m, String posCd, String userLoginNm, Integer tenantNo, Integer companyNo,
        FilterSqlObject filterSql) {
      this.m = m;

      this.userLoginNm = userLoginNm;
      this.posCd = posCd;
      this.tenantNo = tenantNo;
      this.filterSql = filterSql;
      this.companyNo = companyNo;

      this.sql =
          "\tSELECT irgm.company_no, irgm.department_no ,irgm.item_report_category_cd,irgm.item_report_group_cd,  irgm.item_cd ";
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
        // This buFilter groups by company and department only, the level at which the mapping is
        // keyed.
        this.sql +=
            "\t   on buFilter.tenant_no=irgm.tenant_no and buFilter.company_no=irgm.company_no and buFilter.department_no=irgm.department_no  \r\n";
      }
      this.sql += "\twhere ";

      this.sql += " \t\tirgm.tenant_no = ? ";
    }

    public String getSql() {
      return this.sql;
    }

    public void process() {

    }

    public void processResult(ResultSet r) throws SQLException {
      int pos = 1;
      Integer compNo = r.getInt(pos++);
      Integer depNo = r.getInt(pos++);
      String catCd = r.getString(pos++);
      String catRepCd = r.getString(pos++);
      String itemCd = r.getString(pos++);
      this.m.addItemCategoryReportGroupMap(compNo, depNo, catCd, catRepCd, itemCd);
    }

    /**
     * Binds only the four buFilter values and the tenant, since the statement has no period, pos
     * code or filter placeholders.
     */
    public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
      int qp = 1;
      if (this.userLoginNm != null) {
        ps.setInt(qp++, this.tenantNo);
        ps.setObject(qp++, this.companyNo);
        ps.setInt(qp++, this.tenantNo);

        ps.setString(qp++, this.userLoginNm);
      }
      ps.setInt(qp++, this.tenantNo);

    }

  }

  /**
   * Loads units with their pos code hints into reportData.bus. It must run before SIPQuery,
   * because category lookup starts from the units registered here.
   */
  private class PosBuMapQuery implements IQuery {
    private ReportModel m;
    private String sql;
    private String userLoginNm;

    private String posCd;
    private Integer tenantNo;
    private Integer companyNo;
    private FilterSqlObject filterSql;

    public PosBuMapQuery(ReportModel m, String posCd, String userLoginNm, Integer tenantNo, Integer companyNo,
        FilterSqlObject filterSql) {
      this.m = m;

      this.userLoginNm = userLoginNm;
      this.posCd = posCd;
      this.tenantNo = tenantNo;
      this.filterSql = filterSql;
      this.companyNo = companyNo;
      this.sql =
          "\tSELECT bu.company_no, bu.department_no , bu.businessunit_no, bu.businessunit_nm, bu.pos_cd_hint ";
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
        // Unlike the mapping query, this join matches on the full unit key, including the unit
        // number.
        this.sql +=
            "\t   on buFilter.tenant_no=bu.tenant_no and buFilter.company_no=bu.company_no and buFilter.department_no=bu.department_no and buFilter.businessunit_no=bu.businessunit_no  \r\n";
      }
      this.sql += "\twhere ";

      this.sql += " \t\tbu.tenant_no = ? ";
    }

    public String getSql() {
      return this.sql;
    }

    public void process() {

    }

    public void processResult(ResultSet r) throws SQLException {
      int pos = 1;
      Integer compNo = r.getInt(pos++);
      Integer depNo = r.getInt(pos++);
      Integer buNo = r.getInt(pos++);
      String buNm = r.getString(pos++);
      String buPosCd = r.getString(pos++);
      this.m.addPosBuMap(compNo, depNo, buNo, buNm, buPosCd);
    }

    /**
     * Same binding as ItemCategoryMapQuery: the buFilter values when a login is given, then the
     * tenant.
     */
    public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
      int qp = 1;
      if (this.userLoginNm != null) {
        ps.setInt(qp++, this.tenantNo);
        ps.setObject(qp++, this.companyNo);
        ps.setInt(qp++, this.tenantNo);

        ps.setString(qp++, this.userLoginNm);
      }
      ps.setInt(qp++, this.tenantNo);

    }

  }

  /**
   * Reads payments of payment_type 6 for invoices of the period and adds each one to its invoice's
   * discount.
   */
  private class DiscountQuery implements IQuery {
    private ReportModel m;
    private String sql;
    private Date fromDt;
    private Date toDt;
    private String userLoginNm;
    private String posCd;
    private Integer tenantNo;
    private FilterSqlObject filterSql;
    private Integer companyNo;

    public DiscountQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo,
        FilterSqlObject filterSql) {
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
      this.sql +=
          "\tjoin sales_invs h on h.tenant_no = p.tenant_no and h.pos_cd = p.pos_cd and h.sales_inv_id = p.sales_inv_id \r\n";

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
      // Both the invoice date and the payment date must fall in the period, so a payment made
      // after the period end is not counted.
      this.sql += "\t\tAND cast(p.payment_ts AS DATE) >= cast(? as Date) AND cast(p.payment_ts AS DATE) <= cast(? as Date) ";
      this.sql += " \t\tAND p.payment_type = 6 ";
      if (this.filterSql != null) {
        this.sql += this.filterSql.getSql();
      }
    }

    public String getSql() {
      return this.sql;
    }

    public void processResult(ResultSet r) throws SQLException {
      int pos = 1;
      String posCd = r.getString(pos++);

      Integer siNo = r.getInt(pos++);
      int paymentDirection = r.getInt(pos++);
      // Payments with direction 1 are negated and any other direction keeps its sign. A negative
      // total discount makes processSi skip the reduction.
      double discount = paymentDirection == 1 ? -r.getDouble(pos++) : r.getDouble(pos++);

      this.m.addSIDiscount(posCd, siNo, discount);
    }

    public void process() {

    }

    public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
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
      // The second date pair fills the payment-date placeholders.
      ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
      ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));

      if (this.filterSql != null) {
        qp = this.filterSql.setFilterParameter(ps, qp);
      }

    }

  }

  /**
   * Standalone run with connection settings taken from system properties. It builds the model and
   * serializes it into memory, printing the byte count; serialization fails if any reachable
   * object is not Serializable.
   */
  public void call() {
    String driver = System.getProperty("db.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    String url = System.getProperty("db.url", "jdbc:sqlserver://127.0.0.1;portNumber=1433;databaseName=db_pos_planet_support");
    String user = System.getProperty("db.user", "sa");
    String pwd = System.getProperty("db.password", "<db-password>");
    Connection connection = null;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    String employeeMode = "operatingEmployee";
    String userLoginNm = null;
    String posCd = null;
    Integer tenantNo = 2010;
    Date fromDt = null;
    Date toDt = null;
    try {
      // A parse failure leaves the date null.
      fromDt = sdf.parse("2015-08-01");
      toDt = sdf.parse("2020-12-31");
    }
    catch (ParseException e1) {
      e1.printStackTrace();
    }
    Integer companyNo = null;
    FilterSqlObject filterSql = null;

    try {
      connection = getConnection(driver, url, user, pwd);

      ReportModel m = createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, employeeMode, filterSql, null,
          null);

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream oout = new ObjectOutputStream(bout);
      // Writing the model also writes the enclosing BVReport, because ReportModel is an inner
      // class.
      oout.writeObject(m);
      oout.flush();
      bout.flush();
      System.err.println(bout.toByteArray().length);

    }
    catch (final Exception e) {
      e.printStackTrace();
    }
    finally {
      // Runs even after an exception, so the connection is released in every case.
      closeConnection(connection);
    }
  }

  /**
   * Runs the queries in a fixed order. Units and the item mapping are needed by category lookup,
   * and invoices by the discount, employee and position reads. Discounts and operating employees
   * must sit on each invoice before SIPQuery processes its positions, and contracts are needed
   * only by combineData. combineData then finalises the whole-period data and every time range.
   */
  protected ReportModel createModel(Connection connection, String posCd, Date fromDt, Date toDt, String userLoginNm, Integer tenantNo,
      Integer companyNo, String employeeMode, FilterSqlObject filterSql, Integer employeeNo,
      LinkedHashMap<String, FrequenceTimeRanges> timeRanges) {
    final ReportModel m = new ReportModel();

    m.setEmployeeMode(employeeMode);
    m.employeeNo = employeeNo;
    // Ranges must exist before any position is read, or rows reach only reportData.
    m.addAvailableFrequences(timeRanges);
    System.err.println("BuQuery");
    super.readTable(connection, new PosBuMapQuery(m, posCd, userLoginNm, tenantNo, companyNo, filterSql));
    System.err.println("CategoryReportGroupQuery");
    super.readTable(connection, new ItemCategoryMapQuery(m, posCd, userLoginNm, tenantNo, companyNo, filterSql));
    System.err.println("SIQuery");
    super.readTable(connection, new SIQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
    System.err.println("DiscountQuery");
    super.readTable(connection, new DiscountQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
    System.err.println("OPEQuery");
    super.readTable(connection, new OPEQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql, employeeNo));
    System.err.println("SIPQuery");
    super.readTable(connection, new SIPQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
    System.err.println("Employee");
    super.readTable(connection,
        new EmployeeQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, employeeMode, filterSql, employeeNo));
    // Runs after EmployeeQuery so that work factors are available in m.emps.
    m.reportData.combineData(m);
    if (m.frequenzDaten != null) {
      for (Date ts : m.frequenzDaten.keySet()) {
        Frequences freq = m.frequenzDaten.get(ts);
        freq.data.combineData(m);
      }
    }
    return m;

  }

  /**
   * Reads each employee with a contract valid in the period, keyed by the pos code hint of the
   * contract's unit. Several contracts collapse to the largest work factor and planned hours. The
   * statement uses only the period, the tenant and the optional employee number.
   */
  private class EmployeeQuery implements IQuery {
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
    private Integer employeeNo;

    public EmployeeQuery(ReportModel m, String posCd, Date from, Date to, String userLoginNm, Integer tenantNo, Integer companyNo,
        String employeeMode, FilterSqlObject filterSql, Integer employeeNo) {
      this.m = m;
      this.fromDt = from;
      this.toDt = to;
      this.userLoginNm = userLoginNm;
      this.posCd = posCd;
      this.tenantNo = tenantNo;
      this.filterSql = filterSql;
      this.companyNo = companyNo;

      this.employeeMode = employeeMode;
      this.employeeNo = employeeNo;
      this.sql = "";
      this.sql +=
          "\t\tSELECT\tb.pos_cd_hint as pos_cd, e.employee_no,e.employee_nm, max(coalesce(ec.work_factor,1.0)) workf, max(planed_week_working_hours) planed_week_working_hours  \r\n";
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

      // Overlap test: the contract starts on or before the period end and ends on or after the
      // period start, with an open end treated as the current date. Hence the binding order to,
      // then from.
      this.sql += "\t\tWHERE  cast(ec.valid_from as DATE ) <= cast (? as DATE) \r\n";
      this.sql += "\t\tAND   cast(coalesce(ec.valid_to,CURRENT_TIMESTAMP) as DATE ) >= cast (? as DATE) \r\n";
      this.sql += "\t\tAND   e.tenant_no=? \r\n";
      if (this.employeeNo != null) {
        this.sql += "\t\tAND   e.employee_no=? \r\n";
      }
      this.sql += "\t\tGROUP BY e.tenant_no ,b.pos_cd_hint, e.employee_no,employee_nm \r\n";

    }

    public String getSql() {
      return this.sql;
    }

    public void processResult(ResultSet r) throws SQLException {
      int pos = 1;

      String posCd = r.getString(pos++);
      Integer employeeNo = r.getInt(pos++);
      String emplNm = r.getString(pos++);
      double workingFactor = 1.0;
      Double planedWorkingHours = null;
      // A NULL work factor keeps the default 1.0, the same as the SQL coalesce; planned hours stay
      // null when absent.
      if (r.getObject(pos) != null) {
        workingFactor = r.getDouble(pos);
      }
      pos++;
      if (r.getObject(pos) != null) {
        planedWorkingHours = r.getDouble(pos);
      }
      pos++;
      this.m.addEmployee(posCd, employeeNo, emplNm, workingFactor, planedWorkingHours);

    }

    public void process() {

    }

    /**
     * Binds the period end first and the start second, as the WHERE text expects.
     */
    public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
      int qp = 1;
      ps.setTimestamp(qp++, new Timestamp(this.toDt.getTime()));
      ps.setTimestamp(qp++, new Timestamp(this.fromDt.getTime()));
      ps.setInt(qp++, this.tenantNo);
      if (this.employeeNo != null) {
        ps.setInt(qp++, this.employeeNo);
      }
    }

  }

  /**
   * Entry point for a standalone run through call.
   */
  public static void main(String[] args) {
    BVReport mr = new BVReport();
    mr.call();
  }

}
