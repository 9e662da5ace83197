/*
 * Builds a compact salon report that compares two date ranges and writes it as XML to the given
 * writer. printXml checks the request parameters, opens one connection and calls getData twice:
 * first for the main range inside a period element, then for the compare range inside a
 * comparePeriod element. For each range, getData has MainReports3 compute per-salon figures and
 * loads the tenant's business units keyed by POS code. It joins both into RowData objects in a
 * TreeSet ordered by total gross price and prints them largest first, in tables of up to four
 * rows. RowData turns its own fields into XML elements through reflection.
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

public class PeriodenVergleichSalonKompakt
  implements IReportTransaction {

  SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
  public static final int VIEW_MODE_SALON = 1;
  public static final int VIEW_MODE_EMPLOYEE = 2;
  /**
   * Set from the responder property is-planet on each printXml call and then passed on to getData.
   */
  boolean isPlanet;
  /**
   * This field and the three after it are set afresh at the start of every printXml call, before
   * getData reads them.
   */
  private String employeeMode;
  private Integer tenantNo;
  private String userLoginNm;
  private boolean saloonView;

  /**
   * Builds no XML string and returns null; the report output is written by printXml.
   */
  public String createXml(IResponder responder, LinkedHashMap<String, Object> parameters)
      throws TransactException {
    return null;
  }

  public void printXml(IResponder responder, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters)
      throws TransactException, IOException {

    Date fromDate = null;
    Date toDate = null;
    Date fromDateCompare = null;
    Date toDateCompare = null;

    String posCd;

    posCd = (String)parameters.get("@POS_CD");
    Object cdbuFilter = parameters.get("@BUSINESSUNIT_FILTER");
    isPlanet = responder.getProperty("is-planet", false);
    userLoginNm = (String)parameters.get("@USER_LOGIN_NM");
    tenantNo = responder.getIntProperty("tenant-no", 1);
    saloonView = false;

    // @DATE is mandatory and must already be a Date. Both failures raise code 14, the same code
    // later used for database and naming errors.
    if (parameters.get("@DATE") == null) {
      throw new TransactException(14,
          "no DATE");
    }
    else if (!(parameters.get("@DATE") instanceof Date)) {
      throw new TransactException(14,
          "DATE not of Type Date");
    }

    if (parameters.get("@TODATE") == null) {
      toDate = fromDate;
    }
    else if (!(parameters.get("@TODATE") instanceof Date)) {
      throw new TransactException(14,
          "TODATE not of Type Date");
    }

    fromDate = DateUtils.stripTime((Date)parameters.get("@DATE"));
    // without @TODATE the period is the single day of @DATE
    toDate = parameters.get("@TODATE") == null ? fromDate : DateUtils.stripTime((Date)parameters.get("@TODATE"));
    // The compare range is read without the presence and type checks applied to @DATE and @TODATE.
    fromDateCompare = DateUtils.stripTime((Date)parameters.get("@DATE_COMPARE"));
    toDateCompare = DateUtils.stripTime((Date)parameters.get("@TODATE_COMPARE"));

    // containsKey also accepts a key whose value is null, so employeeMode can still be null here;
    // only a missing key is rejected.
    if (parameters.containsKey("@EMPLOYEE_MODE")) {
      employeeMode = (String)parameters.get("@EMPLOYEE_MODE");
    }
    else {
      throw new TransactException(14, "no EMPLOYEE_MODE");
    }



    Connection c = null;
    try {

      // Both ranges share this one connection, so the period and comparePeriod sections are read
      // in sequence over the same session.
      c = responder.openConnection();
      xmlPrintWriter.println("<period>");
      getData(xmlPrintWriter, c, tenantNo, posCd, userLoginNm, employeeMode, fromDate, toDate, isPlanet, cdbuFilter);
      xmlPrintWriter.println("</period>");

      xmlPrintWriter.println("<comparePeriod>");
      getData(xmlPrintWriter, c, tenantNo, posCd, userLoginNm, employeeMode, fromDateCompare, toDateCompare, isPlanet, cdbuFilter);
      xmlPrintWriter.println("</comparePeriod>");

    }
    catch (ClassNotFoundException e) {
      throw new TransactException(14, e);
    }
    catch (SQLException e) {
      throw new TransactException(14, e);
    }
    catch (NamingException e) {
      throw new TransactException(14, e);
    }
    finally {
      if (c != null) {
        try {
          // A failing close is only printed, so it does not replace an exception already thrown
          // from the try block.
          c.close();
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Binds the tenant number to the single placeholder of getSqlBusinessunits; JDBC parameter
   * indexes start at 1.
   */
  private void setPreparedStatementParamsBusinessunits(PreparedStatement ps, Integer tenantNo)
      throws SQLException {
    int qp = 1;
    ps.setInt(qp++, tenantNo);
  }

  /**
   * Writes one data element for a single date range. Any exception ends the report with code 14.
   */
  public void getData(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd,
      String userLogin, String employeeMode, Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter)
      throws TransactException {

    // The filter is built for the table alias h and handed only to the model; the business unit
    // query below does not use it.
    FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h", cdbuFilter);

    MainReports3 report = new MainReports3();
    // m.bus maps each salon key to its figures; createRowData2 matches these keys against the
    // pos_cd values loaded below.
    MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, filterSqlObject);

    PreparedStatement ps = null;
    ResultSet r = null;

    try {
      
      String sql = getSqlBusinessunits();
      ps = connection.prepareStatement(sql);
      setPreparedStatementParamsBusinessunits(ps, tenantNo);
      r = ps.executeQuery();
      // The business unit rows are the same for both ranges, but they are queried again on each
      // getData call.
      HashMap<String, BusinessunitData> posBusinessunitData = handleResultBusinessunit(r);
      SqlUtils.close(r);
      // Result set and statement are closed once the map is built; the finally block closes them
      // again if an exception comes earlier.
      SqlUtils.close(ps);

      TreeSet<RowData> resultList = createRowData2(m.bus, posBusinessunitData);
      
      xmlPrintWriter.println("<data>");
      // rows are grouped into tables of at most four rows each
      int cnt = 0;
      int sizecnt=0;
      // The set is ascending by total, so descendingSet yields the highest total first.
      for (RowData row : resultList.descendingSet()) {
        cnt++;
        sizecnt++;
        if(cnt == 1){
          xmlPrintWriter.println("<table>");
        }
        printDataRow(xmlPrintWriter,  row);
        // sizecnt closes the last table when it is short. With 6 rows, the first table closes at
        // cnt 4 and the second at sizecnt 6 with 2 rows. With no rows, data stays empty and no
        // table is opened.
        if(cnt == 4 || sizecnt == resultList.size()){
          xmlPrintWriter.println("</table>");
          cnt = 0;
        }
      }
      xmlPrintWriter.println("</data>");


    }
    catch (Exception e) {
      // Rows printed before a failure stay in the writer's output, while the finally block still
      // closes the statement and result set.
      throw new TransactException(14, e);
    }
    finally {
      SqlUtils.close(r);
      SqlUtils.close(ps);
    }

  }

  /**
   * Walks the salons in the key order of bus and adds one RowData per salon; the TreeSet then
   * re-sorts them by total through RowData.compareTo. Planned weekly working hours are passed as
   * null, so that element is empty in every row.
   */
  private TreeSet<RowData> createRowData2(TreeMap<String, MainReports3.Saloon> bus,
      HashMap<String, BusinessunitData> posBusinessunitData) {
    TreeSet<RowData> sortedResults = new TreeSet<>();
    
    for(String key : bus.keySet()){
      MainReports3.Saloon saloon = bus.get(key);
      BusinessunitData buData = posBusinessunitData.get(key);
      // A salon key in bus without a business unit row with the same POS code gets no company,
      // department and business unit numbers.
      sortedResults.add(new RowData(
          buData == null ? null : buData.companyNo, 
          buData == null ? null : buData.departmentNo, 
          buData == null ? null : buData.businessunitNo, 
          saloon.k.getCntCustomer(), 
          saloon.k.getCntCG1(), 
          saloon.k.getCntCG2(), 
          saloon.k.getCntCG3(), 
          saloon.k.getTotalCG1ServicesGrossPrice(), 
          saloon.k.getTotalCG2ServicesGrossPrice(), 
          saloon.k.getTotalCG3ServicesGrossPrice(), 
          saloon.k.getTotalCG1ProductsGrossPrice(), 
          saloon.k.getTotalCG2ProductsGrossPrice(), 
          saloon.k.getTotalCG3ProductsGrossPrice(), 
          saloon.k.getTotalCG1GrossPrice(), 
          saloon.k.getTotalCG2GrossPrice(), 
          saloon.k.getTotalCG3GrossPrice(), 
          saloon.k.getTotalGrossPrice(), 
          saloon.k.getTotalServicesGrossPrice(), 
          saloon.k.getTotalProductsGrossPrice(), 
          saloon.k.getTotalGrossPricePerDay(), 
          saloon.k.getTotalServicesGrossPricePerDay(), 
          saloon.k.getTotalProductsGrossPricePerDay(), 
          saloon.k.getCustomerPerDay(), 
          saloon.k.getTotalGrossPricePerCustomer(), 
          saloon.k.getServicePerCustomer(), 
          saloon.k.getTotalProductsGrossPricePerCustomer(), 
          saloon.k.getCntDay(), 
          null, 
          saloon.k.getCntCustomerProducts(), 
          saloon.k.getCntCustomerServices(),
          key));
    }
    return sortedResults;
  }

  /**
   * Holds the organisational numbers of one business unit; it is matched to a salon through posCd.
   */
  private class BusinessunitData{
    Integer companyNo;
    Integer departmentNo;
    Integer businessunitNo;
    String posCd;
  }
  /**
   * Builds a map from POS code to business unit. If two rows share a pos_cd, the later row
   * replaces the earlier one. A SQL NULL number is read by getInt as 0, not null.
   */
  private HashMap<String, BusinessunitData> handleResultBusinessunit(ResultSet r)
      throws SQLException {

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

  /**
   * Selects every business unit of the tenant whose number is bound to the one placeholder.
   */
  private String getSqlBusinessunits() {
    String sql = "";
    sql += "\t\tSELECT  \r\n";
    sql += " company_no company_no ";
    sql += " ,department_no department_no ";
    sql += " ,businessunit_no businessunit_no ";
    // pos_cd_hint is aliased to pos_cd, the column name handleResultBusinessunit reads and uses as
    // its map key.
    sql += " ,pos_cd_hint pos_cd ";
    sql += " FROM businessunits ";
    sql += " WHERE tenant_no = ? ";

    return sql;
  }

  /**
   * Each field name becomes an XML element name in toXml, so renaming or adding a field changes
   * the report output.
   */
  private class RowData implements Comparable<RowData> {
    Integer r_company_no;
    Integer r_department_no;
    Integer r_businessunit_no;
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
    String r_pos_cd;
    
    /**
     * The two customer counts arrive as int in product-then-service order and are stored in the
     * service and product fields respectively.
     */
    public RowData(
        Integer r_company_no, 
        Integer r_department_no, 
        Integer r_businessunit_no, 
        Integer r_amount_customer, 
        Integer r_amount_group1, 
        Integer r_amount_group2, 
        Integer r_amount_group3, 
        Double r_total_g1_services, 
        Double r_total_g2_services, 
        Double r_total_g3_services, 
        Double r_total_g1_products, 
        Double r_total_g2_products, 
        Double r_total_g3_products, 
        Double r_total_g1, 
        Double r_total_g2, 
        Double r_total_g3, 
        Double r_total, 
        Double r_total_services, 
        Double r_total_products, 
        Double r_total_per_day, 
        Double r_total_services_per_day, 
        Double r_total_product_per_day, 
        Double r_amount_customer_per_day, 
        Double r_total_per_customer, 
        Double r_total_services_per_customer, 
        Double r_total_product_per_customer, 
        Integer r_cnt_dt, 
        Double r_planed_week_working_hours,
        int cntProductCustomer, 
        int cntServiceCustomer,
        String r_pos_cd
     ) {

      this.r_company_no = r_company_no;
      this.r_department_no = r_department_no;
      this.r_businessunit_no = r_businessunit_no;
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
      this.r_amount_customer_service = cntServiceCustomer;
      this.r_amount_customer_product = cntProductCustomer;
      this.r_pos_cd = r_pos_cd;
    }

    /**
     * Orders rows ascending by total, then by POS code in reverse. Totals 100 and 200 give -1, so
     * 200 comes first in descending order. Two rows with total 100 and codes A and B give a
     * positive result for A, so A sorts after B and is printed before B in descending order.
     */
    public int compareTo(RowData o) {

      double valueBase = r_total;
      double valueCompare = o.r_total;

      if(valueCompare > valueBase)
        return -1;
      else if(valueCompare < valueBase)
        return 1;
      // equal totals: order by POS code so that no salon is dropped from the set
      else if(r_pos_cd == null || o.r_pos_cd == null)
        return 0;
      else
        return o.r_pos_cd.compareTo(r_pos_cd);
    }

    /**
     * Emits one element per declared field, named after the field, in the order getDeclaredFields
     * returns them.
     */
    public String toXml() {

      StringBuilder result = new StringBuilder();

      Field[] fields = this.getClass().getDeclaredFields();
      for (Field field : fields) {
        // this$0 is the hidden reference an inner class holds to its enclosing instance, which
        // must not be written out.
        if(field.getName().equals("this$0")){
          continue;
        }
        try {
          result.append("<" + field.getName() + ">");
          // A null field gives an empty element. Other values are appended through toString, so a
          // Double of 10000000 prints as 1.0E7.
          if(field.get(this) != null){
            result.append(field.get(this));
          }
          result.append("</" + field.getName() + ">");
        }
        catch (IllegalAccessException ex) {
          ex.printStackTrace();
        }
      }
      return result.toString();
    }
    }

    /**
     * Wraps the reflected fields of one row in a row element, each part on its own line.
     */
    private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData)
      throws IOException {
      xmlPrintWriter.println("<row>"); 
      xmlPrintWriter.println(rowData.toXml());
      xmlPrintWriter.println("</row>");
    }

    /**
     * Prints all rows largest total first, without grouping them into table elements.
     */
    private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList ) throws IOException {
      for(RowData row : resultList.descendingSet()) {
        printDataRow(xmlPrintWriter,  row);
      }
  }
}
