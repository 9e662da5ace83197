/*
 * Writes an XML export of per-employee sales statistics for one point of sale over a date range.
 * printXml checks the request parameters, opens a database connection and passes it to getData.
 * getData builds an ExportStatistikReport model, then writes three sibling sections from the same
 * employee map: totals per employee, per employee and category, and per employee, category and
 * report group. createXml returns null, so output is produced only through printXml, which closes
 * the connection once all sections are written or an error occurs.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.reports.ExportStatistikReport.Category;
import de.mibetix.reportsnew.reports.ExportStatistikReport.Employee;
import de.mibetix.reportsnew.reports.ExportStatistikReport.ReportGroup;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.rl.obj.json.transaction.IResponder;

public class ExportStatistikZoellner implements IReportTransaction
{
   SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

   /**
    * Set from the responder's is-planet property (default false) at the start of every printXml
    * call, so it holds the value of the latest request.
    */
   boolean isPlanet;
   

   @Override
   public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException
   {
      return null;
   }

   @Override
   public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException
   {
      this.isPlanet = response.getProperty("is-planet", false);

      Date fromDate = null;
      Date toDate = null;
      // @DATE is required, and a missing or non-Date value fails with TransactException code 14,
      // the code used for every failure in this class; stripping the time makes the range start at
      // the beginning of the day.
      if (parameters.get("@DATE") == null) { throw new TransactException(14, "no DATE"); }
      if (parameters.get("@DATE") instanceof Date) {
         fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));
      }
      else {
         throw new TransactException(14, "DATE not of Type Date");
      }

      // Without @TODATE the range collapses to the day of @DATE, so fromDate equals toDate and the
      // report covers one day.
      if (parameters.get("@TODATE") == null) {
         toDate = fromDate;
      }
      else if (parameters.get("@TODATE") instanceof Date) {
         toDate = DateUtils.stripTime((Date) parameters.get("@TODATE"));
      }
      else {
         throw new TransactException(14, "TODATE not of Type Date");
      }

      if (parameters.get("@POS_CD") == null) { throw new TransactException(14, "no POS_CD"); }
      String posCd = (String) parameters.get("@POS_CD");

      // @EMPLOYEE_MODE is optional; a null value is passed unchanged to createModel.
      String employeeMode = (String) parameters.get("@EMPLOYEE_MODE");

      Connection c = null;
      try {
         c = response.openConnection();
         // The tenant number comes from the responder configuration and defaults to 1 when the
         // property is absent.
         Integer tenantNo = response.getIntProperty("tenant-no", 1);
         this.getData(xmlPrintWriter, c, tenantNo, posCd, fromDate, toDate, this.isPlanet, employeeMode);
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

         // Closing in finally releases the connection even when getData throws; a failure while
         // closing is only printed, so it does not replace the exception already being thrown.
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

   private void getData(XMLPrintWriter xmlPrintWriter, Connection c, Integer tenantNo, String posCd, Date fromDt, Date toDt, boolean isPlanet, String employeeMode)
      throws TransactException
   {
      ExportStatistikReport report = new ExportStatistikReport();
      // The whole model is built by this call before any XML is written, so an SQL failure here
      // leaves no partial output; the null arguments leave those options unset.
      ExportStatistikReport.ReportModel m = report.createModel(c, posCd, fromDt, toDt, null, tenantNo, null, employeeMode, null);
      try {
         // m.emps is keyed by POS code and only the requested code's entry is read; its TreeMap
         // returns employees in ascending employee number, which sets the row order in all three
         // sections.
         TreeMap<Integer, Employee> employeeData = m.emps.get(posCd);
         // Each call wraps its rows in an element named by the string argument, and the three
         // elements are written one after another.
         this.printEmployeeDLCntTotalData(xmlPrintWriter, "employeeDlCntTotal", employeeData);
         this.printEmployeeDLCntTotalPerCategoryData(xmlPrintWriter, "employeeDlCntPerCategory", employeeData);
         this.printEmployeeDLCntTotalPerCategoryGroupData(xmlPrintWriter, "employeeDlCntPerReportGroup", employeeData);
      }
      catch (IOException e) {
         throw new TransactException(14, e);
      }
   }

   /**
    * Writes one row per employee from the employee-level figures in e.k: service and product gross
    * totals, product amount, the product gross totals for CG1 to CG3, and the CG1 to CG3 counts
    * under the d_, h_ and k_ customer amount tags.
    */
   private void printEmployeeDLCntTotalData(XMLPrintWriter xmlPrintWriter, String name, TreeMap<Integer, Employee> employeeData) throws IOException
   {
      xmlPrintWriter.println("<" + name + ">");
      for (Integer employeeNo : employeeData.keySet()) {
         Employee e = employeeData.get(employeeNo);
         xmlPrintWriter.println("<row>");
         xmlPrintWriter.println("<r_employee_no>" + employeeNo + "</r_employee_no>");
         xmlPrintWriter.println("<r_total_services>" + e.k.getTotalServicesGrossPrice() + "</r_total_services>");
         xmlPrintWriter.println("<r_total_products>" + e.k.getTotalProductsGrossPrice() + "</r_total_products>");
         xmlPrintWriter.println("<amount_products>" + e.k.getAmountProducts() + "</amount_products>");

         xmlPrintWriter.println("<r_vk_g1>" + e.k.getTotalCG1ProductsGrossPrice() + "</r_vk_g1>");
         xmlPrintWriter.println("<r_vk_g2>" + e.k.getTotalCG2ProductsGrossPrice() + "</r_vk_g2>");
         xmlPrintWriter.println("<r_vk_g3>" + e.k.getTotalCG3ProductsGrossPrice() + "</r_vk_g3>");

         xmlPrintWriter.println("<d_customer_amount>" + e.k.getCntCG1() + "</d_customer_amount>");
         xmlPrintWriter.println("<h_customer_amount>" + e.k.getCntCG2() + "</h_customer_amount>");
         xmlPrintWriter.println("<k_customer_amount>" + e.k.getCntCG3() + "</k_customer_amount>");
         xmlPrintWriter.println("</row>");
      }
      xmlPrintWriter.println("</" + name + ">");
   }

   private void printEmployeeDLCntTotalPerCategoryData(XMLPrintWriter xmlPrintWriter, String name, TreeMap<Integer, Employee> employeeData) throws IOException
   {
      xmlPrintWriter.println("<" + name + ">");
      for (Integer employeeNo : employeeData.keySet()) {
         Employee e = employeeData.get(employeeNo);
         // Rows here are one per employee and category pair, so an employee whose category map is
         // empty adds no rows to this section.
         for (String categoryCd : e.categories.keySet()) {
            Category cat = e.categories.get(categoryCd);
            xmlPrintWriter.println("<row>");
            xmlPrintWriter.println("<r_employee_no>" + employeeNo + "</r_employee_no>");
            // Code strings are escaped with quoteString before being embedded, while numeric
            // figures are written as they are.
            xmlPrintWriter.println("<item_report_category_cd>" + XMLPrintWriter.quoteString(categoryCd) + "</item_report_category_cd>");
            xmlPrintWriter.println("<r_total_services>" + cat.k.getTotalServicesGrossPrice() + "</r_total_services>");
            xmlPrintWriter.println("<r_total_products>" + cat.k.getTotalProductsGrossPrice() + "</r_total_products>");
            xmlPrintWriter.println("<cnt_sales_invs>" + cat.k.getCntCustomer() + "</cnt_sales_invs>");
            xmlPrintWriter.println("</row>");
         }
      }
      xmlPrintWriter.println("</" + name + ">");
   }

   private void printEmployeeDLCntTotalPerCategoryGroupData(XMLPrintWriter xmlPrintWriter, String name, TreeMap<Integer, Employee> employeeData) throws IOException
   {
      xmlPrintWriter.println("<" + name + ">");
      for (Integer employeeNo : employeeData.keySet()) {
         Employee e = employeeData.get(employeeNo);

         // A null category map or report group map is skipped rather than traversed; for example,
         // employee 7 with category A holding groups X and Y, and category B with no group map,
         // yields two rows, 7/A/X and 7/A/Y.
         if (e.categories != null) {
            for (String categoryCd : e.categories.keySet()) {
               Category cat = e.categories.get(categoryCd);
               if (cat.reportGroups != null) {
                  for (String reportCd : cat.reportGroups.keySet()) {
                     ReportGroup rg = cat.reportGroups.get(reportCd);
                     xmlPrintWriter.println("<row>");
                     xmlPrintWriter.println("<r_employee_no>" + employeeNo + "</r_employee_no>");
                     xmlPrintWriter.println("<item_report_category_cd>" + XMLPrintWriter.quoteString(categoryCd) + "</item_report_category_cd>");
                     xmlPrintWriter.println("<item_report_group_cd>" + XMLPrintWriter.quoteString(reportCd) + "</item_report_group_cd>");

                     // Figures come from the report group's own k, so a category's group rows
                     // carry the group-level breakdown rather than repeating the category totals.
                     xmlPrintWriter.println("<r_total_services>" + rg.k.getTotalServicesGrossPrice() + "</r_total_services>");
                     xmlPrintWriter.println("<r_total_products>" + rg.k.getTotalProductsGrossPrice() + "</r_total_products>");
                     xmlPrintWriter.println("<cnt_sales_invs>" + rg.k.getCntCustomer() + "</cnt_sales_invs>");
                     xmlPrintWriter.println("</row>");
                  }
               }
            }
         }
      }
      // The closing tag is written even when no rows were produced, so the section element is
      // present as an empty element.
      xmlPrintWriter.println("</" + name + ">");
   }

}
