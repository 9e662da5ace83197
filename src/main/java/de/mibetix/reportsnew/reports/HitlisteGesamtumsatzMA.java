/*
 * Builds an employee sales ranking as XML for a requested date range and for the same range one
 * year earlier. printXml checks the request parameters, stores the tenant and login name in
 * fields, opens one connection and calls getData once for each period. getData has MainReports3
 * build the per-employee figures and joins each POS code to its business unit numbers from the
 * businessunits table. It then sorts the rows in a TreeSet of RowData and writes them highest
 * total first. getData passes the login name that printXml stored on to the model, so it relies on
 * printXml having run first.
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

/**
 * Keeps per-request state in fields that printXml sets and getData reads.
 */
public class HitlisteGesamtumsatzMA implements IReportTransaction {
    
    /**
     * One employee's figures at one POS. Its declared field names double as XML element names in
     * toXml, so renaming a field changes the report output.
     */
    private class RowData implements Comparable<RowData> {
        String r_pos_cd;
        Integer r_company_no;
        Integer r_department_no;
        Integer r_businessunit_no;
        Integer r_employee_no;
        String r_employee_nm;
        Integer r_cnt_dt;
        Double r_total;
        Double r_total_products;
        Double r_total_per_day;
        Double r_total_product_per_day;
        Double r_amount_customer_per_day;
        Double r_total_per_customer;
        Double r_planed_week_working_hours;

        public RowData(String posCd, Integer companyNo, Integer departmentNo, Integer businessunitNo, Integer employeeNo, String employeeNm, Integer cntDt,
                Double total, Double totalProducts, Double totalPerDay, Double totalProductPerDay, Double amountCustomerPerDay, Double totalPerCustomer, Double planedWeekWorkingHours) {
            super();
            r_pos_cd = posCd;
            r_company_no = companyNo;
            r_department_no = departmentNo;
            r_businessunit_no = businessunitNo;
            r_employee_no = employeeNo;
            r_employee_nm = employeeNm;
            r_cnt_dt = cntDt;
            r_total = total;
            r_total_products = totalProducts;
            r_total_per_day = totalPerDay;
            r_total_product_per_day = totalProductPerDay;
            r_amount_customer_per_day = amountCustomerPerDay;
            r_total_per_customer = totalPerCustomer;
            r_planed_week_working_hours = planedWeekWorkingHours;
        }

        /**
         * Orders rows by r_total ascending, then by POS code, then by employee number;
         * writeResultListToOutput walks the set in reverse so the largest total is listed first.
         * Example: totals 500 and 300 put 300 before 500, so the output shows 500 first. Totals
         * are unboxed, so every row needs a non-null r_total, and when totals tie the POS code and
         * employee number must be non-null too.
         */
        public int compareTo(RowData o) {
            double valueBase = r_total;
            double valueCompare = o.r_total;
            if (valueCompare > valueBase) {
                return -1;
            }
            if (valueCompare < valueBase) {
                return 1;
            }
            // equal totals must not collapse distinct employees in the TreeSet
            int posCompare = r_pos_cd.compareTo(o.r_pos_cd);
            if (posCompare != 0) {
                return posCompare;
            }
            return r_employee_no.compareTo(o.r_employee_no);
        }
        /**
         * Uses reflection to write each declared field as an element named after it, with the
         * value escaped by XMLPrintWriter.quoteString and an empty element for null. For example,
         * r_employee_no 7 gives <r_employee_no>7</r_employee_no>.
         */
        public String toXml() {
            StringBuilder result = new StringBuilder();
            Field[] fields = this.getClass().getDeclaredFields();        
            for (Field field : fields) {
                // this$0 is the hidden reference to the enclosing HitlisteGesamtumsatzMA instance
                // that a non-static inner class carries; it is not report data.
                if (field.getName().equals("this$0")) {
                    continue;
                }
                try {    
                    result.append("<" + field.getName() +">");
                    if (field.get(this) != null) {
                        result.append(XMLPrintWriter.quoteString(String.valueOf(field.get(this))));
                    }
                    result.append("</" + field.getName() + ">");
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

    public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
        return null;
    }

    public void printXml(IResponder responder, XMLPrintWriter pw, LinkedHashMap<String, Object> params) throws TransactException, IOException {
        
        Date fromDate = null;
        Date toDate = null;
        
        // @BUSINESSUNIT_FILTER is passed untyped to FilterSqlObject.getFilterSql in getData.
        String posCd = (String) params.get("@POS_CD");
        Object cdbuFilter = params.get("@BUSINESSUNIT_FILTER");
        isPlanet = responder.getProperty("is-planet", false);
        
        userLoginNm = (String) params.get("@USER_LOGIN_NM");
        // The tenant defaults to 1 when the responder has no tenant-no property.
        tenantNo = responder.getIntProperty("tenant-no", 1);
        employeeView = false;

        // @DATE must be present and a Date. @TODATE may be missing, and then the range is the
        // single day of @DATE; if given, it must also be a Date. Each failure raises
        // TransactException code 14.
        if (params.get("@DATE") == null) {
            throw new TransactException(14, "no DATE");
        } else if (!(params.get("@DATE") instanceof Date)) {
            throw new TransactException(14, "DATE not of Type Date");
        } else if (params.get("@TODATE") == null) {
            toDate = fromDate;
        } else if (!(params.get("@TODATE") instanceof Date)) {
            throw new TransactException(14, "TODATE not of Type Date");
        } 

        fromDate = DateUtils.stripTime((Date) params.get("@DATE"));
        toDate = params.get("@TODATE") == null ? fromDate : DateUtils.stripTime((Date) params.get("@TODATE"));
        
        // Only the key's presence is checked, so a present key with a null value passes and is
        // stored as null.
        if (!params.containsKey("@EMPLOYEE_MODE")) {
            throw new TransactException(14, "no employeeMode");
        } 
        employeeMode = (String) params.get("@EMPLOYEE_MODE");
        
        // @EMPLOYEE_VIEW is optional; without it employeeView stays false from the reset at the
        // start of the call.
        if (params.containsKey("@EMPLOYEE_VIEW")) {
            employeeView = (Boolean) params.get("@EMPLOYEE_VIEW");
        }
        
        Connection c = null;
        try {
            
            // One connection serves both periods and is closed in the finally block. A failure on
            // close is only printed, so it never replaces an earlier exception.
            c = responder.openConnection();
            
            // The output holds <period> and then <comparePeriod>, and each wraps one <data>
            // element of <row> entries written by getData.
            pw.println("<period>");
            getData(pw, c, tenantNo, posCd, userLoginNm, employeeMode, fromDate, toDate, isPlanet, cdbuFilter);
            pw.println("</period>");
            
            // The comparison period moves both bounds back one calendar year in the system default
            // time zone. LocalDateTime.minusYears clamps an invalid day, so a leap-day start maps
            // to the last day of February.
            LocalDateTime ldtFrom = LocalDateTime.ofInstant(fromDate.toInstant(), ZoneId.systemDefault());
            ldtFrom = ldtFrom.minusYears(1);
            Date fromDateCompare = Date.from(ldtFrom.atZone(ZoneId.systemDefault()).toInstant());
            
            LocalDateTime ldtTo = LocalDateTime.ofInstant(toDate.toInstant(), ZoneId.systemDefault());
            ldtTo = ldtTo.minusYears(1);
            Date toDateCompare = Date.from(ldtTo.atZone(ZoneId.systemDefault()).toInstant());
            
            pw.println("<comparePeriod>");
            getData(pw, c, tenantNo, posCd, userLoginNm, employeeMode, fromDateCompare, toDateCompare, isPlanet, cdbuFilter);
            pw.println("</comparePeriod>");            
            
        } catch (ClassNotFoundException e) {
            // Connection lookup failures are wrapped in TransactException code 14, the same code
            // used for this report's other errors.
            throw new TransactException(14, e);
        } catch (SQLException e) {
            throw new TransactException(14, e);
        } catch (NamingException e) {
            throw new TransactException(14, e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        
    }

    /**
     * Binds the tenant number to the single placeholder of the query from getSqlBusinessunits.
     */
    private void setPreparedStatementParamsBusinessunits(PreparedStatement ps, Integer tenantNo) throws SQLException {
        int qp = 1;
        ps.setInt(qp++, tenantNo);
    }

    /**
     * Writes one <data> block for the given range. Any exception, including SQL errors, is wrapped
     * in TransactException code 14.
     */
    public void getData(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd, String userLogin, String employeeMode,
            Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException {
        
        // The filter is built for the table alias h and handed to createModel together with the
        // range and the employee mode.
        FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h", cdbuFilter);
        
        MainReports3 report = new MainReports3();
        
        MainReports3.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, employeeMode, filterSqlObject);
        
        PreparedStatement ps = null;
        ResultSet r = null;
        try {
            // The business unit lookup runs on every call, so each period reads the tenant's
            // mapping again.
            String sql = getSqlBusinessunits();
            ps = connection.prepareStatement(sql);
            setPreparedStatementParamsBusinessunits(ps, tenantNo);
            r = ps.executeQuery();
            // The result set and statement are closed as soon as the map is built. The finally
            // block passes them to SqlUtils.close again, which covers the paths where an earlier
            // step throws.
            final HashMap<String, BusinessunitData> posBusinessunitData = handleResultBusinessunit(r);
            SqlUtils.close(r);
            SqlUtils.close(ps);
            
            // m.emps is keyed by POS code and then by employee number.
            final TreeSet<RowData> resultList = createRowData2(m.emps, posBusinessunitData);
            
            xmlPrintWriter.println("<data>");
            writeResultListToOutput(xmlPrintWriter, resultList);
            xmlPrintWriter.println("</data>");

        } catch (Exception e) {
            throw new TransactException(14, e);
        } finally {
            SqlUtils.close(r);
            SqlUtils.close(ps);
        }
    }
    
    /**
     * Flattens the nested POS and employee maps into sorted rows and adds the company, department
     * and business unit numbers found for each POS code. Each pair of POS code and employee number
     * occurs once in the nested maps, and compareTo returns 0 only when both match, so adding to
     * the set loses no row.
     */
    private TreeSet<RowData> createRowData2(TreeMap<String, TreeMap<Integer, MainReports3.Employee>> employeeData, final HashMap<String, BusinessunitData> posBusinessunitData) {
        final TreeSet<RowData> sortedResults = new TreeSet<RowData>();
        for (String poskey : employeeData.keySet()) {
            
            TreeMap<Integer, MainReports3.Employee> posSalesInvData = employeeData.get(poskey);
            
            for (Integer emplKey : posSalesInvData.keySet()) {
                
                MainReports3.Employee employee = posSalesInvData.get(emplKey);
                
                // The business unit data is looked up by the POS code of the outer map, so every
                // employee at one POS gets the same company, department and business unit numbers;
                // a POS without a business unit row gets empty ones.
                BusinessunitData buData = posBusinessunitData.get(poskey);
                
                // The arguments are positional and many share the type Double, so swapping two
                // still compiles; keep them in line with the order of RowData's constructor.
                sortedResults.add(new RowData(
                        poskey, 
                        buData == null ? null : buData.companyNo, 
                        buData == null ? null : buData.departmentNo, 
                        buData == null ? null : buData.businessunitNo, 
                        emplKey, 
                        employee.name, 
                        employee.k.getCntDay(), 
                        employee.k.getTotalGrossPrice(),
                        employee.k.getTotalProductsGrossPrice(), 
                        employee.k.getTotalGrossPricePerDay(), 
                        employee.k.getTotalProductsGrossPricePerDay(),
                        employee.k.getCustomerPerDay(),
                        employee.k.getTotalGrossPricePerCustomer(),
                        employee.planedWorkingHours
                ));
                
            }
            
        }
        return sortedResults;
    }
    
    /**
     * Business unit numbers for one POS code, filled from one businessunits row.
     */
    private class BusinessunitData {
        Integer companyNo;
        Integer departmentNo;
        Integer businessunitNo;
        String posCd;
    }
    
    /**
     * Maps each POS code to its business unit numbers. When several rows share a POS code, the
     * last one read wins. A SQL NULL number reads as 0, because ResultSet.getInt returns 0 for it.
     */
    private HashMap<String, BusinessunitData> handleResultBusinessunit(ResultSet r) throws SQLException {
        final HashMap<String, BusinessunitData> posBusinessunitData = new HashMap<String, BusinessunitData>();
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
    
    private String getSqlBusinessunits() {
        String sql = "";
        sql += "\t\tSELECT  \r\n";
        sql += " company_no company_no ";
        sql += " ,department_no department_no ";
        sql += " ,businessunit_no businessunit_no ";
        // The pos_cd_hint column is aliased to pos_cd, the label that handleResultBusinessunit
        // reads.
        sql += " ,pos_cd_hint pos_cd ";
        sql += " FROM businessunits ";
        sql += " WHERE tenant_no = ? ";
        return sql;
    }
    
    /**
     * Wraps one row's field elements in a <row> element.
     */
    private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException {

        xmlPrintWriter.println("<row>");
        xmlPrintWriter.println(rowData.toXml());
        xmlPrintWriter.println("</row>");
    }
    
    /**
     * descendingSet reverses compareTo, so rows come out with the highest r_total first. Among
     * equal totals they come out by POS code and employee number in descending order.
     */
    private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, final TreeSet<RowData> resultList) throws IOException {
        
        for (RowData row : resultList.descendingSet()) {
            
            printDataRow(xmlPrintWriter, row);
            
        }

    }
    
}
