/*
 * Builds an XML ranking of employees' sales per POS for a date range, and again for the same range
 * one year earlier. printXml checks the parameters, opens one connection and calls getData twice,
 * wrapping the results in period and comparePeriod elements. getData gets employee figures from a
 * MainReports3 model and loads the tenant's business-unit rows keyed by POS code. It merges both
 * into RowData objects sorted in a TreeSet and prints them highest value first. printXml sets the
 * employeeView field, which RowData.compareTo reads to pick its sort key, so it must be set before
 * getData runs.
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
import java.time.LocalDateTime;
import java.time.ZoneId;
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

public class HitlisteVKMitarbeiter implements IReportTransaction {

  
  /**
   * One output row per employee and POS. It is a non-static inner class so that compareTo can read
   * the enclosing report's employeeView flag.
   */
  private class RowData implements Comparable<RowData> {
    String r_pos_cd;
    Integer r_company_no;
    Integer r_department_no;
    Integer r_businessunit_no;
    Integer r_employee_no;
    String r_employee_nm;
    Integer r_cnt_dt;
    Double  r_total_per_day;
    Double  r_total_product_per_day;
    Double  r_amount_customer_per_day;
    Double  r_total_per_customer;
    Double  r_planed_week_working_hours;
    Double  r_total_products;

    public RowData(
        String r_pos_cd, 
        Integer r_company_no,
        Integer r_department_no,
        Integer r_businessunit_no,
        Integer r_employee_no, 
        String r_employee_nm, 
        Integer r_cnt_dt, 
        Double r_total_per_day, 
        Double r_total_product_per_day, 
        Double r_amount_customer_per_day,
        Double r_total_per_customer,
        Double r_planed_week_working_hours,
        Double r_total_products
        ) {
      this.r_pos_cd = r_pos_cd;
      this.r_company_no = r_company_no;
      this.r_department_no = r_department_no;
      this.r_businessunit_no = r_businessunit_no;
      this.r_employee_no = r_employee_no;
      this.r_employee_nm = r_employee_nm;
      this.r_cnt_dt = r_cnt_dt;
      this.r_total_per_day = r_total_per_day;
      this.r_total_product_per_day = r_total_product_per_day;
      this.r_amount_customer_per_day = r_amount_customer_per_day;
      this.r_total_per_customer = r_total_per_customer;
      this.r_planed_week_working_hours = r_planed_week_working_hours;
      this.r_total_products = r_total_products;
    }

    @Override
    public int compareTo(RowData o) {
      double valueBase;
      double valueCompare;
      
      // With employeeView the rank uses total product revenue; otherwise it uses product revenue
      // per day.
      if(employeeView) {
        valueBase = r_total_products;
        valueCompare = o.r_total_products;
      } else {
        valueBase = r_total_product_per_day;
        valueCompare = o.r_total_product_per_day;
      }

      // This sorts ascending: for this=50 and o=80, valueCompare>valueBase returns -1, so 50 comes
      // before 80. writeResultListToOutput then walks the set in reverse, so 80 prints first.
      if(valueCompare>valueBase) {
        return -1;
      }else if (valueCompare<valueBase) {
        return 1;
      }else if (!r_pos_cd.equals(o.r_pos_cd)) {
        // equal values must not collapse distinct employees in the TreeSet
        return r_pos_cd.compareTo(o.r_pos_cd);
      }else{
        // Ties on value and POS code fall back to employee number, so two employees are only
        // treated as equal if they are the same employee at the same POS.
        return r_employee_no.compareTo(o.r_employee_no);
      }
      
      
    }
    
    public String toXml() {
      StringBuilder result = new StringBuilder();
      // Elements follow getDeclaredFields order, and null values print as the text "null". Values
      // are escaped for XML.
      Field[] fields = this.getClass().getDeclaredFields();
      for(Field field:fields) {
        // Skips the compiler-generated reference to the enclosing report instance, which every
        // inner-class object carries, so it does not become an XML element.
        if(field.getName().equals("this$0")) {
          continue;
        }
        try {
          result.append("<"+field.getName()+">");
          // String.valueOf turns each boxed value into text.
          result.append(XMLPrintWriter.quoteString(String.valueOf(field.get(this))));
          result.append("</"+field.getName()+">");
        } catch (IllegalAccessException ex) {
          ex.printStackTrace();
        }
      }
      return result.toString();      
    }
  }
  


  SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
  
  public static final int VIEW_MODE_SALON = 1;
  public static final int VIEW_MODE_EMPLOYEE = 2;
  
  boolean isPlanet;
  private String employeeMode;
  private Integer tenantNo;
  private String userLoginNm;
  private boolean employeeView;

  public HitlisteVKMitarbeiter() {
  }

  public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
    return null;
  }

  public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException {
    Date fromDate = null;
    Date toDate = null;
    String posCd = (String) parameters.get("@POS_CD");
    Object cdbuFilter = parameters.get("@BUSINESSUNIT_FILTER");
    // Missing properties fall back to false for is-planet and to 1 for tenant-no.
    this.isPlanet = response.getProperty("is-planet", false);
    this.userLoginNm = (String) parameters.get("@USER_LOGIN_NM");
    this.tenantNo = response.getIntProperty("tenant-no", 1);
    // Reset on each call so a view flag from an earlier request does not carry over when
    // @EMPLOYEE_VIEW is absent.
    this.employeeView = false;

    // @DATE is required and must be a Date. @TODATE is optional and must be a Date when present.
    if (parameters.get("@DATE") == null) {
      throw new TransactException(14, "no DATE");
    } else if (!(parameters.get("@DATE") instanceof Date)) {
      throw new TransactException(14, "DATE not of Type Date");
    } else if (parameters.get("@TODATE") == null) {
      toDate = fromDate;
    } else if (!(parameters.get("@TODATE") instanceof Date)) {
      throw new TransactException(14, "TODATE not of Type Date");
    }
    fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));
    // Both bounds lose their time part. A missing @TODATE makes the range a single day, from
    // fromDate to fromDate.
    toDate = parameters.get("@TODATE") == null ? fromDate : DateUtils.stripTime((Date) parameters.get("@TODATE"));

    // @EMPLOYEE_MODE is required and passed through to the model. @EMPLOYEE_VIEW is optional and
    // read as a Boolean.
    if (parameters.containsKey("@EMPLOYEE_MODE")) {
      this.employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
      
      if (parameters.containsKey("@EMPLOYEE_VIEW")) {
        this.employeeView = (Boolean) parameters.get("@EMPLOYEE_VIEW");
      }
    } else {
      throw new TransactException(14, "no employeeMode");
    }
    Connection c = null;
    
    try {
      // One connection serves both the current and the comparison period. The finally block closes
      // it however the try block ends.
      c = response.openConnection();
      xmlPrintWriter.println("<period>");
      getData(xmlPrintWriter, c, tenantNo, posCd, userLoginNm, employeeMode, fromDate, toDate, this.isPlanet, cdbuFilter);
      xmlPrintWriter.println("</period>");

      /** Gleiche Periode im vorjahr */
      LocalDateTime ldtFrom = LocalDateTime.ofInstant(fromDate.toInstant(), ZoneId.systemDefault());
      // minusYears clamps to the last valid day of the month, so a leap-day bound moves to the
      // 28th of the month in the year before.
      ldtFrom = ldtFrom.minusYears(1);
      Date fromDateCompare = Date.from( ldtFrom.atZone(ZoneId.systemDefault()).toInstant());
      
      LocalDateTime ldtTo = LocalDateTime.ofInstant(toDate.toInstant(), ZoneId.systemDefault());
      ldtTo = ldtTo.minusYears(1);
      Date toDateCompare = Date.from( ldtTo.atZone(ZoneId.systemDefault()).toInstant());
      xmlPrintWriter.println("<comparePeriod>");
      getData(xmlPrintWriter, c, tenantNo, posCd, userLoginNm, employeeMode, fromDateCompare, toDateCompare, this.isPlanet, cdbuFilter);
      xmlPrintWriter.println("</comparePeriod>");
    } catch (ClassNotFoundException e) {
      throw new TransactException(14, e);
    } catch (SQLException e) {
      throw new TransactException(14, e);
    } catch (NamingException e) {
      throw new TransactException(14, e);
    } finally {
      if(c!=null) {
        try {
          c.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  
  private void setPreparedStatementParamsBusinessunits(PreparedStatement ps, Integer tenantNo) throws SQLException {
    int qp = 1;
    // Binds the tenant number to the single placeholder in getSqlBusinessunits' WHERE clause.
    ps.setInt(qp++, tenantNo);
  }

  /*
   * Die eigentliche berechnungsmethode
   */
  public void getData(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd, String userLogin, String employeeMode, Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException {
    FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h", cdbuFilter);
    MainReports3 report = new MainReports3();
    // The model is built before any query here and supplies the per-POS, per-employee figures
    // later read from m.emps.
    MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, filterSqlObject);

    PreparedStatement ps = null;
    ResultSet r = null;
    try {

      String sql = getSqlBusinessunits();

      ps = connection.prepareStatement(sql);
      this.setPreparedStatementParamsBusinessunits(ps, tenantNo);
      r = ps.executeQuery();
      HashMap<String,BusinessunitData> posBusinessunitData = this.handleResultBusinessunit(r);
      
      // Closed as soon as the map is built. The finally block closes them again for the path where
      // an exception skips these lines.
      SqlUtils.close(r);
      SqlUtils.close(ps);
      
      TreeSet<RowData> resultList = this.createRowData2(m.emps,posBusinessunitData);
      
      xmlPrintWriter.println("<data>");
      this.writeResultListToOutput(xmlPrintWriter, resultList);
      xmlPrintWriter.println("</data>");
      
      
    } catch (Exception e) {
      // Every failure, including SQL and output errors, is rethrown as TransactException code 14.
      throw new TransactException(14, e);
    } finally {
      SqlUtils.close(r);
      SqlUtils.close(ps);
    }

  }
  
  /**
   * Walks POS codes, then employee numbers, turning each employee into one RowData. Totals and
   * per-day figures come from employee.k, and planned hours come from the employee itself. Each
   * POS and employee pair appears once, so the TreeSet's tie-breaking keeps every row.
   */
  private TreeSet<RowData> createRowData2(TreeMap<String, TreeMap<Integer, MainReports3.Employee>> employeeData, HashMap<String,BusinessunitData> posBusinessunitData) {
    TreeSet<RowData> sortedResults = new TreeSet<>();
    
    for (String poskey : employeeData.keySet()) {
      TreeMap<Integer, MainReports3.Employee> posSalesInvData = employeeData.get(poskey);
      for (Integer emplKey : posSalesInvData.keySet()) {
        MainReports3.Employee employee = posSalesInvData.get(emplKey);
        // A POS without a matching businessunits row yields null here and gets no business unit
        // numbers.
        BusinessunitData buData = posBusinessunitData.get(poskey);
        
        sortedResults.add(new RowData(
            poskey,
            buData == null ? null : buData.companyNo,
            buData == null ? null : buData.departmentNo,
            buData == null ? null : buData.businessunitNo,
            emplKey, 
            employee.name, 
            employee.k.getCntDay(), 
            employee.k.getTotalGrossPricePerDay(),
            employee.k.getTotalProductsGrossPricePerDay(),
            employee.k.getCustomerPerDay(),
            employee.k.getTotalGrossPricePerCustomer(),
            employee.planedWorkingHours,
            employee.k.getTotalProductsGrossPrice()));
      }
    }
    return sortedResults;
  }
  
  
  /**
   * Business-unit numbers for one POS code, filled from one businessunits row.
   */
  private class BusinessunitData {
    Integer companyNo;
    Integer departmentNo;
    Integer businessunitNo;
    String posCd;
  }
  
  private HashMap<String,BusinessunitData > handleResultBusinessunit(ResultSet r) throws SQLException {
    HashMap<String,BusinessunitData > posBusinessunitData = new  HashMap<String,BusinessunitData>();
    
    while (r.next()) {
      String posCd = r.getString("pos_cd");
      BusinessunitData resultRowData = new BusinessunitData();
      // A later row with the same pos_cd replaces the earlier entry, so the last row read wins.
      posBusinessunitData.put(posCd, resultRowData);
      resultRowData.posCd = posCd;
      // JDBC getInt returns 0 for SQL NULL, so missing numbers show up as 0 rather than null.
      resultRowData.companyNo = r.getInt("company_no");
      resultRowData.departmentNo = r.getInt("department_no");
      resultRowData.businessunitNo = r.getInt("businessunit_no");
    }
    return posBusinessunitData;
  }
  
  private String getSqlBusinessunits() {
  String sql = 
      "\t\tSELECT  \r\n";
    sql += " company_no company_no ";
    sql += " ,department_no department_no ";
    sql += " ,businessunit_no businessunit_no ";
    // pos_cd_hint is aliased to pos_cd, which is the column name handleResultBusinessunit reads.
    sql += " ,pos_cd_hint pos_cd ";
    sql += " FROM businessunits ";
    sql += " WHERE tenant_no = ? ";
    return sql;
  }

  private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException{
    xmlPrintWriter.println("<row>");
    xmlPrintWriter.println(rowData.toXml());
    xmlPrintWriter.println("</row>");
  }
  private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList) throws IOException {
    // descendingSet reverses compareTo's ascending order, so the highest revenue comes first.
    // Among equal values, higher POS codes and employee numbers come first.
    for (RowData row : resultList.descendingSet()) {
      this.printDataRow(xmlPrintWriter, row);
    }
  }
}
