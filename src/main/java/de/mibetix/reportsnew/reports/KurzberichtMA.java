/*
 * Builds a short sales report as XML for one tenant, a POS code and a date range. printXml checks
 * the date and mode parameters, opens one connection and writes three sections in order: one row
 * per employee and POS, then one row per POS for the period, then the same per-POS rows for the
 * period one year earlier. Both section writers ask MainReports3 for a model, read the tenant's
 * business units and turn the model's entries into RowData objects. These are held in a TreeSet
 * ordered by total and printed from the highest total down. Login, tenant and mode live in
 * instance fields that printXml sets before it calls the section writers.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;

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

public class KurzberichtMA implements IReportTransaction{
    
    
    
    /**
     * One output row: either one employee at one POS, or one POS sum with no employee number, name
     * or planned hours. The field names become the XML element names written by toXml.
     */
    private class RowData implements Comparable<RowData>{

        /**
         * Null on per-POS sum rows, which makes compareTo order equal totals by POS code alone.
         */
        Integer r_employee_no;
        String r_employee_nm;
        /**
         * Counts copied from the k statistics object of the employee or POS; group1 to group3
         * carry getCntCG1 to getCntCG3 in that order.
         */
        Integer r_amount_customer;
        Integer r_amount_group1;
        Integer r_amount_group2;
        Integer r_amount_group3;
        /**
         * Gross price totals per group, split into services and products, copied as the k object
         * reports them and not recomputed here.
         */
        Double r_total_g1_services;
        Double r_total_g2_services;
        Double r_total_g3_services;
        Double r_total_g1_products;
        Double r_total_g2_products;
        Double r_total_g3_products;
        /**
         * Per-group totals come straight from getTotalCG1GrossPrice to getTotalCG3GrossPrice, not
         * from adding the services and products fields above.
         */
        Double r_total_g1;
        Double r_total_g2;
        Double r_total_g3;
        /**
         * The ordering key of the TreeSet; every row added to a set needs a non-null value here.
         */
        Double r_total;
        Double r_total_services;
        Double r_total_products;
        /**
         * Per-day and per-customer values are taken from the k object as given; no division
         * happens in this class.
         */
        Double r_total_per_day;
        Double r_total_services_per_day;
        Double r_total_product_per_day;
        Double r_amount_customer_per_day;
        Double r_total_per_customer;
        Double r_total_services_per_customer;
        Double r_total_product_per_customer;
        /**
         * Day count from getCntDay.
         */
        Integer r_cnt_dt;
        /**
         * Planned hours of the employee; null on sum rows, so it prints as an empty element.
         */
        Double r_planed_week_working_hours;
        // orders rows of equal totals; not written to the XML
        String posCd;
        
        /**
         * Takes 28 values by position only, and many neighbours share a type, so a swapped
         * argument in either row builder still compiles; the order must follow the field list.
         */
        public RowData(Integer r_employee_no,String r_employee_nm, Integer r_amount_customer,
                        Integer r_amount_group1, Integer r_amount_group2, Integer r_amount_group3,
                        Double r_total_g1_services, Double r_total_g2_services, Double r_total_g3_services,
                        Double r_total_g1_products, Double r_total_g2_products, Double r_total_g3_products,
                        Double r_total_g1, Double r_total_g2, Double r_total_g3, Double r_total, Double r_total_services,
                        Double r_total_products, Double r_total_per_day, Double r_total_services_per_day,
                        Double r_total_product_per_day, Double r_amount_customer_per_day, Double r_total_per_customer,
                        Double r_total_services_per_customer, Double r_total_product_per_customer, Integer r_cnt_dt,
                        Double planedWorkingHours, String posCd) {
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
            this.r_planed_week_working_hours = planedWorkingHours;
            this.posCd = posCd;
        }


       /**
        * Orders rows by r_total, ascending, and equal totals by POS code and employee number, so
        * that no row is dropped from the TreeSet. Both totals must be non-null, because unboxing a
        * null Double throws NullPointerException.
        */
       public int compareTo(RowData o) {
          double valueBase = this.r_total;
          double valueCompare = o.r_total;
          // Example: this.r_total 80.0 and o.r_total 120.0 return -1, so the 80 row sorts first in
          // the ascending set and prints after the 120 row.
          if(valueCompare > valueBase) {
              return -1;
          }else if(valueCompare < valueBase) {
              return 1;
          }else if (!posCd.equals(o.posCd) || r_employee_no == null) {
              // the period sums have one row per POS code and no employee
              return posCd.compareTo(o.posCd);
          }else {
              // Reached only for two rows of the same POS with equal totals; employee numbers come
              // from the keys of one POS's TreeMap, so two distinct employee rows never compare as
              // 0.
              return r_employee_no.compareTo(o.r_employee_no);
          }
        }
        
        
      
        /**
         * Each declared field becomes an element named after the field, so renaming a field
         * renames its output tag. A null field gives an empty element, such as
         * <r_employee_no></r_employee_no>. Values are appended through their toString form, escaped
         * for XML.
         */
        public String toXml() {
            StringBuilder result = new StringBuilder();
            // Reflection also returns the synthetic reference to the outer KurzberichtMA, which
            // the name check below removes.
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                // skip the synthetic reference to the enclosing instance and the ordering key
                if(field.getName().equals("this$0") || field.getName().equals("posCd")){
                    continue;
                }
                try {
                    result.append("<" + field.getName() + ">");
                    if(field.get(this) != null){
                        // String.valueOf gives Java's double text: 1234.5 prints as 1234.5, but
                        // 12500000.0 prints as 1.25E7.
                        result.append(XMLPrintWriter.quoteString(String.valueOf(field.get(this))));
                    }
                    result.append("</" + field.getName() + ">");
                }
                catch (IllegalAccessException ex) {
                    // The failure is only printed, and the loop goes on with the next field.
                    ex.printStackTrace();
                }
            }
            return result.toString();
        }
        
        
    }
    
    
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    
    
    
    
    
    public static final int VIEW_MODE_SALON = 1;
    public static final int VIEW_MODE_EMPLOYEE = 2;

    /**
     * Set at the start of each printXml call and handed on to, or read by, the section writers.
     */
    boolean isPlanet;
    /**
     * Passed to createModel as given; printXml requires the key but accepts a null value for it.
     */
    private String employeeMode;
    private Integer tenantNo;
    /**
     * Read by getDataEmployee and getDataSum in place of their userLogin argument, so printXml
     * must set it first.
     */
    private String userLoginNm;

    
    
    
    /**
     * Returns no document; this class produces output only through printXml.
     */
    public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
        return null;
    }

   
    /**
     * Every validation failure and every wrapped connection, naming or SQL error is reported as
     * TransactException code 14.
     */
    public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException {
       
        Date fromDate=null;
        Date toDate=null;
        
        // Cast without a type check: a non-String value fails with ClassCastException, not with a
        // TransactException.
        String posCd = (String)parameters.get("@POS_CD");
        // A missing property gives the default false, so the unboxing cannot fail.
        isPlanet = response.getProperty("is-planet", false);
      
        userLoginNm = (String)parameters.get("@USER_LOGIN_NM");
        // The tenant is 1 when the responder has no tenant-no property.
        tenantNo = response.getIntProperty("tenant-no", 1);

        if(parameters.get("@DATE") == null){
                throw new  TransactException(14, "no DATE");
        }
        if(!(parameters.get("@DATE") instanceof Date)){
           throw new  TransactException(14, "DATE not of Type Date");
        }
        if(parameters.get("@TODATE") != null && !(parameters.get("@TODATE") instanceof Date)){
                throw new  TransactException(14, "TODATE not of Type Date");
        }

        // Both ends have their time removed; without @TODATE the range is the single day given by
        // @DATE.
        fromDate = DateUtils.stripTime((Date)parameters.get("@DATE"));
        if(parameters.get("@TODATE") == null){
                toDate=fromDate;
        }
        else{
                toDate = DateUtils.stripTime((Date)parameters.get("@TODATE"));
        }

        // containsKey lets a key mapped to null pass, and employeeMode then becomes null.
        if(!parameters.containsKey("@EMPLOYEE_MODE")){
            throw new TransactException(14, "no employeeMode");
        }
        employeeMode = (String)parameters.get("@EMPLOYEE_MODE");

        
        Connection c = null;
        try {
            // One connection serves all three sections and is handed to each writer.
            c = response.openConnection();
            
            // Each section writes its own opening and closing tags. A failing query ends the report
            // with a TransactException.
            xmlPrintWriter.println("<employee>");
            this.getDataEmployee(xmlPrintWriter,c,tenantNo,posCd,userLoginNm,employeeMode,fromDate,toDate,isPlanet,null);
            xmlPrintWriter.println("</employee>");
            
            // same period one year earlier
            LocalDateTime ldtFrom = LocalDateTime.ofInstant(fromDate.toInstant(), ZoneId.systemDefault());
            // minusYears keeps month and day where it can; a start on 29 February moves to 28
            // February of the year before.
            ldtFrom = ldtFrom.minusYears(1);
            // Converted back in the same system zone used above, so the shift is exactly one
            // calendar year in local time.
            Date fromDateCompare = Date.from(ldtFrom.atZone(ZoneId.systemDefault()).toInstant());
            LocalDateTime ldtTo = LocalDateTime.ofInstant(toDate.toInstant(), ZoneId.systemDefault());
            ldtTo = ldtTo.minusYears(1);
            Date toDateCompare = Date.from(ldtTo.atZone(ZoneId.systemDefault()).toInstant());
               
            
            xmlPrintWriter.println("<periodSum>");
            // Same range as the employee section, but one row per POS instead of per employee.
            this.getDataSum(xmlPrintWriter, c,tenantNo,posCd,userLoginNm,employeeMode,fromDate,toDate,isPlanet,null);
            xmlPrintWriter.println("</periodSum>");
            
            
            xmlPrintWriter.println("<comparePeriodSum>");
            // Builds a fresh MainReports3 model for the earlier dates; nothing is reused from the
            // sum above.
            this.getDataSum(xmlPrintWriter, c,tenantNo,posCd,userLoginNm,employeeMode,fromDateCompare,toDateCompare,isPlanet,null);
            xmlPrintWriter.println("</comparePeriodSum>");
            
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
        finally{
            // The connection is closed on every path, including after an exception.
            if (c!= null){
                try {
                    c.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        
        
        
    }
    
    /**
     * Binds the single placeholder of getSqlBusinessunits, tenant_no; setInt unboxes tenantNo, so
     * it must not be null.
     */
    private void setPreparedStatementParamsBusinessunits(PreparedStatement ps, Integer tenantNo) throws SQLException {
        int qp=1;
        ps.setInt(qp++, tenantNo);
    }
    
    
    /**
     * Writes one data element with a row per employee and POS taken from the model's emps map,
     * highest total first.
     */
    public void getDataEmployee(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo,String posCd, String userLogin, String employeeMode, Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException{
        
        MainReports3 report = new MainReports3();
        // createModel runs before the try block, so no statement or result set is open if it
        // fails.
        MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, null);
     
        
        
        
        PreparedStatement ps = null;
        ResultSet r = null;
        
        try {

            String sql = getSqlBusinessunits();
            ps = connection.prepareStatement(sql);
            this.setPreparedStatementParamsBusinessunits(ps, tenantNo);
            r = ps.executeQuery();

            // Maps each pos_cd to its business unit; the map goes to createRowDataEmployee with
            // the model's employees.
            HashMap<String, BusinessunitData> posBusinessunitData = handleResultBusinessunit(r);
            
            // Closed as soon as the map is built; the finally block repeats the close for paths
            // where an exception skips these lines.
            SqlUtils.close(r);
            SqlUtils.close(ps);
            
            TreeSet<RowData> resultList = createRowDataEmployee(m.emps,posBusinessunitData);
            
            xmlPrintWriter.println("<data>");
            writeResultListToOutput(xmlPrintWriter, resultList); 
            xmlPrintWriter.println("</data>");
           
            
            
        }
        catch(Exception e){
            // Every exception in the block is wrapped with code 14, including unchecked ones such
            // as a NullPointerException from a null r_total during the TreeSet adds.
            throw new TransactException(14, e);
        }
        finally {
            SqlUtils.close(r);
            SqlUtils.close(ps);
        }
    
        

    
    
    }
    
    /**
     * Works like getDataEmployee, but the rows come from the model's bus map, one per POS key and
     * without employee fields.
     */
    public void getDataSum(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo,String posCd, String userLogin, String employeeMode, Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException{
        
        MainReports3 report = new MainReports3();
        MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, null);
     
        PreparedStatement ps = null;
        ResultSet r = null;
        
        try{

            String sql = getSqlBusinessunits();
            ps = connection.prepareStatement(sql);
            this.setPreparedStatementParamsBusinessunits(ps, tenantNo);
            // The same business unit query as in the employee section runs here too, for the same
            // tenant.
            r = ps.executeQuery();

            handleResultBusinessunit(r);
            
            SqlUtils.close(r);
            SqlUtils.close(ps);
            
            // Equal totals in this set are ordered by POS code, because every sum row has a null
            // employee number.
            TreeSet<RowData> resultList = createRowDataSum(m.bus);
            
            xmlPrintWriter.println("<data>");
            writeResultListToOutput(xmlPrintWriter, resultList); 
            xmlPrintWriter.println("</data>");
           
        }
        catch(Exception e){
            throw new TransactException(14, e);
        }
        finally { 
            SqlUtils.close(r);
            SqlUtils.close(ps); 
        }
    
        
    }
        
        
        
 
    /**
     * Walks POS codes in TreeMap order and, within each, the employee numbers. Each employee
     * becomes one RowData carrying its POS code, so an employee listed under two POS codes yields
     * two rows. A null total from getTotalGrossPrice makes add throw NullPointerException.
     */
    private TreeSet<RowData> createRowDataEmployee(TreeMap<String, TreeMap<Integer, MainReports3.Employee>> employeeData,HashMap<String, BusinessunitData> posBusinessunitData) {
     
        TreeSet<RowData> sortedResults = new TreeSet<RowData>();
        for(String poskey    : employeeData.keySet()   ){
            TreeMap<Integer, MainReports3.Employee> posSalesInvData = employeeData.get(poskey);
            for(Integer emplKey    : posSalesInvData.keySet()   ){
                MainReports3.Employee employee = posSalesInvData.get(emplKey);
                // The set is keyed by total, POS code and employee number, so two employees with
                // the same total both stay in it.
                sortedResults.add(
                                new RowData(
                                                emplKey,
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
                                                poskey
                                )
                );
            } 
        }
        return sortedResults;
    }
    
    
    /**
     * One row per key of bus, with employee number, name and planned hours left null, so they
     * print as empty elements. Ties in total fall back to the POS code, and TreeMap keys are
     * distinct, so no POS row is lost.
     */
    private TreeSet<RowData> createRowDataSum(TreeMap<String, MainReports3.Saloon> bus) {
     
        TreeSet<RowData> sortedResults = new TreeSet<RowData>();
        for(String key    : bus.keySet()   ){
                MainReports3.Saloon saloon = bus.get(key);
                sortedResults.add(
                                new RowData(
                                                null,
                                                null,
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
                                                key
                                )
                );
        }
        return sortedResults;
    }
    
 
    
    /**
     * One business unit row, kept under the value of its pos_cd_hint column.
     */
    private class  BusinessunitData {
        Integer companyNo;
        Integer departmentNo;
        Integer businessunitNo;
        String posCd;
    }
   
    /**
     * Reads every row of the result. A repeated pos_cd replaces the earlier entry. getInt returns
     * 0 for a SQL NULL, so the three numbers are never null here.
     */
    private HashMap<String, BusinessunitData> handleResultBusinessunit(ResultSet r) throws SQLException {
        HashMap<String, BusinessunitData> posBusinessunitData = new HashMap<String, BusinessunitData>();
        BusinessunitData resultRowData = null;
        while (r.next()) {
            // A null pos_cd becomes a null HashMap key, which HashMap allows.
            String posCd = r.getString("pos_cd");
            resultRowData = new BusinessunitData();
            posBusinessunitData.put(posCd, resultRowData);
            
            resultRowData.posCd = posCd;
            resultRowData.companyNo = r.getInt("company_no");
            resultRowData.departmentNo = r.getInt("department_no");
            resultRowData.businessunitNo = r.getInt("businessunit_no");
        }
        
        return posBusinessunitData;
    }
    
    
   
    
        
        
   
    
    /**
     * Selects the tenant's business units and renames pos_cd_hint to pos_cd, the column name
     * handleResultBusinessunit reads. Its one placeholder is bound by
     * setPreparedStatementParamsBusinessunits.
     */
    private String getSqlBusinessunits() {
        String sql = "" ;
        sql += "		SELECT  " + "\r\n";
        sql += " company_no company_no ";
        sql += " ,department_no department_no ";
        sql += " ,businessunit_no businessunit_no ";
        sql += " ,pos_cd_hint pos_cd ";
        sql += " FROM businessunits ";
        sql += " WHERE tenant_no = ? ";
        return sql;
    }
    
    

    
    /**
     * Wraps the field elements of one row in a row element, each on its own printed line.
     */
    private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException {
       
        xmlPrintWriter.println("<row>");
        xmlPrintWriter.println(rowData.toXml());
        xmlPrintWriter.println("</row>");
    }
    
 
    /**
     * descendingSet walks the ascending set backwards, so rows print from the highest r_total to
     * the lowest. Example: totals 120, 80 at POS A and 80 at POS B print as 120, then B's 80, then
     * A's 80.
     */
    private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList) throws IOException {
        for(final RowData row: resultList.descendingSet()){
            printDataRow(xmlPrintWriter, row);  
        }
    }
    
    
}
