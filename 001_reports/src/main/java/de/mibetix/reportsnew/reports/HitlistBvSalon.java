package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.reports.MainReports3.Employee;
import de.mibetix.reportsnew.reports.MainReports3.Saloon;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.obj.util.SqlUtils;
import net.rl.obj.json.transaction.IResponder;
import net.spa.tools.DoubleUtils;

/**
 * Ranks POS by total gross price. Each POS carries figures for the main period and, when present,
 * the comparison period.
 */
public class HitlistBvSalon implements IReportTransaction
{
   SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

   public static final int VIEW_MODE_SALON = 1;
   public static final int VIEW_MODE_EMPLOYEE = 2;

   boolean isPlanet;
   private String employeeMode;
   private int viewMode;

   private Integer companyNo;
   private Integer departmentNo;
   private Integer businessunitNo;
   private String userLoginNm;

   @Override
   public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException
   {
      return null;
   }

   @Override
   public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException
   {
      this.isPlanet = response.getProperty("is-planet", new Boolean(false));

      Date fromDate = null;
      Date toDate = null;
      Date fromDatecompare = null;
      Date toDateCompare = null;
      if (parameters.get("@DATE") == null) { throw new TransactException(14, "no DATE"); }
      if (parameters.get("@DATE") instanceof Date) {
         fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));
      }
      else {
         throw new TransactException(14, "DATE not of Type Date");
      }

      if (parameters.get("@TODATE") == null) {
         toDate = fromDate;
      }
      else if (parameters.get("@TODATE") instanceof Date) {
         toDate = DateUtils.stripTime((Date) parameters.get("@TODATE"));
      }
      else {
         throw new TransactException(14, "TODATE not of Type Date");
      }

      // The comparison dates are optional and, unlike @DATE, are cast without an instanceof check.
      if (parameters.get("@DATE_COMPARE") != null) {
         fromDatecompare = DateUtils.stripTime((Date) parameters.get("@DATE_COMPARE"));
      }
      if (parameters.get("@TODATE_COMPARE") != null) {
         toDateCompare = DateUtils.stripTime((Date) parameters.get("@TODATE_COMPARE"));
      }
      
      // May be null; getData2 then requires @BUSINESSUNIT_FILTER to select the POS.
      String posCd = (String) parameters.get("@POS_CD");

      if (parameters.containsKey("@EMPLOYEE_MODE")) {
         this.employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
      }
      else {
         this.employeeMode = null;
      }
      // A key that is present but holds null is rejected the same way as a missing key.
      if (this.employeeMode == null) { throw new TransactException(14, "no employeeMode"); }

      // "-" is used when no @USER_LOGIN_NM is given.
      this.userLoginNm = "-";

      if (parameters.containsKey("@USER_LOGIN_NM")) {
         this.userLoginNm = (String) parameters.get("@USER_LOGIN_NM");
      }

      Object cdbuFilter = parameters.get("@BUSINESSUNIT_FILTER");
      
      this.viewMode = VIEW_MODE_SALON;
      if ("employee".equalsIgnoreCase((String) parameters.get("@SALON_EMPLOYEE_VIEW_MODE"))) {
         this.viewMode = VIEW_MODE_EMPLOYEE;
      }

      Connection c = null;
      try {
         c = response.openConnection();

         Integer tenantNo = response.getIntProperty("tenant-no", 1);
         // Both periods use the same connection. The two maps are keyed by posCd so that rows can
         // be paired later.
         TreeMap<String, RowData> resultListData = this.getData2(xmlPrintWriter, c, tenantNo, posCd, this.userLoginNm, this.employeeMode, fromDate, toDate, this.isPlanet, cdbuFilter);
         TreeMap<String, RowData> resultListDataCompare = this.getData2(xmlPrintWriter, c, tenantNo, posCd, this.userLoginNm, this.employeeMode, fromDatecompare, toDateCompare, this.isPlanet, cdbuFilter);

         // Only POS found in the main period appear in the output; a POS present only in the
         // comparison period is dropped.
         this.createResultRowsAndPrint(xmlPrintWriter, resultListData, resultListDataCompare);


      }
      catch (ClassNotFoundException e) {
         e.printStackTrace();
      }
      catch (SQLException e) {
         e.printStackTrace();
      }
      catch (NamingException e) {
         e.printStackTrace();
      }
      finally {

         if (c != null) {
            try {
               c.close();
            }
            catch (SQLException e) {
               e.printStackTrace();
            }
         }
      }
   }

   private void createResultRowsAndPrint(XMLPrintWriter xmlPrintWriter, TreeMap<String, RowData> resultListData, TreeMap<String, RowData> resultListDataCompare)
      throws IOException
   {
      List<ResultRowData> resultList = new ArrayList<ResultRowData>();
      
      for (String posKey : resultListData.keySet()) {
         RowData rd = resultListData.get(posKey);
         ResultRowData resultRow = new ResultRowData();
         resultRow.companyNo =rd.companyNo;
         resultRow.departmentNo = rd.departmentNo;
         resultRow.posCd = rd.posCd;
         resultRow.rowData = rd;
         // Null when the POS has no comparison data; printDataRow then writes an empty dataCompare
         // element.
         resultRow.rowDataCompare = resultListDataCompare.get(posKey);
         resultRow.total = rd.total;
         resultList.add(resultRow);
      }
      
      // highest total first
      Collections.sort(resultList, new Comparator<ResultRowData>()
      {
         @Override
         public int compare(ResultRowData o1, ResultRowData o2)
         {
            // Null entries sort first. Equal totals keep the posCd order of the TreeMap because
            // Collections.sort is stable.
            if (o1 == null && o2 == null) return 0;
            if (o1 == null) return -1;
            if (o2 == null) return 1;
            if (o1.total > o2.total) return -1;
            if (o1.total < o2.total) return 1;
            return 0;
         }
      });
      
      this.writeResultListToOutput(xmlPrintWriter, resultList);
   }

   /**
    * Builds one RowData per POS for the given period. If building the rows fails, the exception is
    * printed and null is returned.
    */
   public TreeMap<String, RowData> getData2(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd, String userLogin, String employeeMode, Date fromDt, Date toDt,
      boolean isPlanet, Object cdbuFilter) throws TransactException
   {
      if (posCd == null && cdbuFilter == null) { throw new TransactException(14, "Missing posCd or cdbuFilter"); }

      // "h" is the table alias the filter SQL is written for.
      FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h", cdbuFilter);

      MainReports3 report = new MainReports3();

      MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, this.userLoginNm, tenantNo, null, employeeMode, filterSqlObject, null, null);

      PreparedStatement ps = null;
      ResultSet r = null;
      TreeMap<String, RowData> resultList = null;
      try {
         resultList = this.createRowData(m.emps, m.bus);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         SqlUtils.close(r);
         SqlUtils.close(ps);
      }
      return resultList;
   }

   /**
    * The first pass sums each employee's per-day WF total into its POS. The second pass keeps only
    * POS present in both maps, adds the salon figures and derives the per-employee average. The
    * result is ordered by posCd.
    */
   private TreeMap<String, RowData> createRowData(TreeMap<String, TreeMap<Integer, Employee>> posEmployeeSalesInvsData, TreeMap<String, Saloon> posData)
   {
      LinkedHashMap<String, RowData> resultList = new LinkedHashMap<String, RowData>();

      for (String poskey : posEmployeeSalesInvsData.keySet()) {
         TreeMap<Integer, Employee> posSalesInvData = posEmployeeSalesInvsData.get(poskey);
         for (Integer emplKey : posSalesInvData.keySet()) {
            Employee e = posSalesInvData.get(emplKey);
            RowData rowData = resultList.get(poskey);
            if (rowData == null) {
               rowData = new RowData();
               rowData.posCd = poskey;
               resultList.put(poskey, rowData);
            }
            rowData.addData(e);
         }
      }

      TreeMap<String, RowData> sortedResults = new TreeMap<String, RowData>();

      for (String posKey : posData.keySet()) {
         RowData rowData = resultList.get(posKey);
         if (rowData != null) {
            int employeeCnt = 0;
            Saloon posCdData = posData.get(posKey);
            Integer empCnt = posCdData.countEmplyoeesWF;
            if (empCnt != null) {
               employeeCnt = empCnt;
            }
            rowData.cntEmployees = employeeCnt;

            // Must run before createCombinedValues, because setSaloonData assigns cntEmployees,
            // which that method divides by.
            rowData.setSaloonData(posKey, posCdData);

            rowData.createCombinedValues();

            sortedResults.put(posKey, rowData);
         }
      }

      return sortedResults;
   }

   private class RowData
   {
      Integer companyNo;
      Integer departmentNo;
      String posCd;
      Integer cnt_days;
      double total = 0;
      double total_products = 0;
      double total_per_day = 0;
      double total_per_ma_per_day = 0;
      double total_per_customer = 0;
      Integer amount_customer;
      double amount_customer_per_day = 0;

      double ma_total_per_day = 0;
      int cntEmployees;

      /**
       * Per-employee average of the summed daily totals. For example, ma_total_per_day 1200 with 4
       * employees gives 300. With zero employees the value stays 0 instead of dividing.
       */
      public void createCombinedValues()
      {
         if (cntEmployees > 0) {
            double cntEmployeesAsDouble = Double.valueOf(cntEmployees).doubleValue();
            this.total_per_ma_per_day = DoubleUtils.divide(this.ma_total_per_day, cntEmployeesAsDouble, 100);
         }
      }


      public void addData(Employee posSalesInvData)
      {
         // Called once per employee of the POS, so the value accumulates across all of them.
         this.ma_total_per_day += posSalesInvData.k.getTotalGrossPriceWFPerDay();
      }

      public void setSaloonData(String posCd, Saloon saloonData)
      {
         this.companyNo = saloonData.companyNo;
         this.departmentNo = saloonData.departmentNo;
         this.posCd = posCd;
         this.total = saloonData.k.getTotalGrossPrice();
         this.cnt_days = saloonData.k.getCntDay();
         this.total_products = saloonData.k.getTotalProductsGrossPrice();
         this.total_per_day = saloonData.k.getTotalGrossPricePerDay();
         this.total_per_customer = saloonData.k.getTotalGrossPricePerCustomer();
         this.amount_customer = saloonData.k.getCntCustomer();
         this.amount_customer_per_day = saloonData.k.getCustomerPerDay();
         this.cntEmployees = saloonData.countEmplyoeesWF;
      }

   }



   private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, List<ResultRowData> resultList) throws IOException
   {
      for (ResultRowData row : resultList) {
         this.printDataRow(xmlPrintWriter, row);
      }
   }

   private void printDataRow(XMLPrintWriter xmlPrintWriter, ResultRowData row) throws IOException
   {
      xmlPrintWriter.println("<salonData>");
      xmlPrintWriter.println("<pos_cd>" + row.posCd + "</pos_cd>");
      xmlPrintWriter.println("<tenant_no>" + row.tenantNo + "</tenant_no>");
      xmlPrintWriter.println("<company_no>" + row.companyNo + "</company_no>");
      xmlPrintWriter.println("<department_no>" + row.departmentNo + "</department_no>");
      xmlPrintWriter.println("<data>");
      // Resolves to the RowData overload and writes the main-period figures.
      this.printDataRow(xmlPrintWriter, row.rowData);
      xmlPrintWriter.println("</data>");
      xmlPrintWriter.println("<dataCompare>");
      if (row.rowDataCompare != null) {
         this.printDataRow(xmlPrintWriter, row.rowDataCompare);
      }
      xmlPrintWriter.println("</dataCompare>");
      xmlPrintWriter.println("</salonData>");
   }

   private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException
   {
      xmlPrintWriter.println("<amount_customer>" + rowData.amount_customer + "</amount_customer>");
      xmlPrintWriter.println("<total>" + rowData.total + "</total>");
      xmlPrintWriter.println("<total_products>" + rowData.total_products + "</total_products>");
      xmlPrintWriter.println("<total_per_day>" + rowData.total_per_day + "</total_per_day>");
      xmlPrintWriter.println("<amount_customer_per_day>" + rowData.amount_customer_per_day + "</amount_customer_per_day>");
      xmlPrintWriter.println("<total_per_customer>" + rowData.total_per_customer + "</total_per_customer>");
      xmlPrintWriter.println("<cnt_employee>" + rowData.cntEmployees + "</cnt_employee>");
      xmlPrintWriter.println("<total_per_ma_per_day>" + rowData.total_per_ma_per_day + "</total_per_ma_per_day>");
      xmlPrintWriter.println("<cnt_days>" + rowData.cnt_days + "</cnt_days>");
   }

   
   /**
    * Pairs the main and comparison RowData for one POS. total is copied from the main row so the
    * sort can read it directly.
    */
   private class ResultRowData {
      private Integer tenantNo;
      private Integer companyNo;
      private Integer departmentNo;
      private String posCd;
      private RowData rowData;
      private RowData rowDataCompare;
      double total = 0;
   }
}
