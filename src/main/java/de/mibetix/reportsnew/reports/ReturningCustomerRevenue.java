/*
 * Writes an XML report of per-customer totals for two date ranges, optionally broken down by
 * employee. printXml opens a connection from the responder, hands it to printContactRevenue, and
 * closes it afterwards. printContactRevenue validates the parameters and computes one span
 * covering both ranges. It then passes everything to either printSalonData or printEmployeeData.
 * Each of those builds a model from a separate report class and prints rows straight to the shared
 * XMLPrintWriter, so output order follows the call order.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.rl.obj.json.transaction.IResponder;

/**
 * Holds no fields, so every call works only on its arguments and the connection it opens.
 */
public class ReturningCustomerRevenue implements IReportTransaction {

    public ReturningCustomerRevenue() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.mibetix.pos.db.beans.IReportTransaction#createXml(net.rl.obj.json.transaction.IResponder,java.util.LinkedHashMap<java.lang.String,java.lang.Object>)
     */
    @Override
    public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
        // Returns null; this class produces its output only by writing through printXml.
        return null;
    }

    /**
     * @param response
     * @param xmlPrintWriter
     * @param parameters
     * @throws IOException
     * 
     *             (non-Javadoc)
     * @see
     * de.mibetix.pos.db.beans.IReportTransaction#printXml(net.rl.obj.json
     * .transaction.IResponder, net.obj.transaction.XMLPrintWriter,
     * java.util.LinkedHashMap)
     */

    @Override
    public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters)
            throws TransactException, IOException {

        // Kept outside the try so the finally block can close whatever connection was opened, even
        // if the report fails partway.
        Connection c = null;

        // ClassNotFoundException, SQLException and NamingException are each rewrapped as
        // TransactException with code 14, the same code used for parameter errors below.
        // IOException from the writer propagates unchanged.
        try {
            c = response.openConnection();
            printContactRevenue(response, c, xmlPrintWriter, parameters);
        } catch (ClassNotFoundException e) {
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
     * Validates the parameters in a fixed order, throwing code 14 at the first missing or mistyped
     * one. Nothing is written to xmlPrintWriter before all checks pass.
     */
    public void printContactRevenue(IResponder response, Connection c, XMLPrintWriter xmlPrintWriter,
            LinkedHashMap<String, Object> parameters) throws TransactException, SQLException, IOException {

        Date fromDate = null;
        Date toDate = null;
        String posCd = null;
        Integer customerGroupNo = null;
        Integer tenantNo = null;

        // The point-of-sale code comes from the responder's configuration unless "is-planet" is
        // set. In that case it must be supplied as a String under @POS_CD.
        boolean isPlanet = response.getProperty("is-planet", false);

        // Defaults to tenant 1 when the property is absent.
        tenantNo = response.getIntProperty("tenant-no", 1);

        if (!isPlanet) {
            posCd = response.getProperty("pos-cd");
        } else {
            if (parameters.get("@POS_CD") != null) {
                if (parameters.get("@POS_CD") instanceof String) {
                    posCd = (String) parameters.get("@POS_CD");
                } else {
                    throw new TransactException(14, "POS_CD not of Type String");
                }
            } else {
                throw new TransactException(14, "no POS_CD");
            }
        }

        // @DATE and @TODATE are required Date values, each passed through DateUtils.stripTime
        // before use.
        if (parameters.get("@DATE") != null) {
            if (parameters.get("@DATE") instanceof Date) {
                fromDate = (Date) parameters.get("@DATE");
                fromDate = DateUtils.stripTime(fromDate);
            } else {
                throw new TransactException(14, "DATE not of Type Date");
            }
        } else {
            throw new TransactException(14, "no DATE");
        }

        if (parameters.get("@TODATE") != null) {
            if (parameters.get("@TODATE") instanceof Date) {
                toDate = (Date) parameters.get("@TODATE");
                toDate = DateUtils.stripTime(toDate);
            } else {
                throw new TransactException(14, "TODATE not of Type Date");
            }
        } else {
            throw new TransactException(14, "no TODATE");
        }

        // The compare dates are cast to Date directly, without the instanceof check used for
        // @DATE. The null test runs on the results of stripTime.
        Date fromDateCompare = DateUtils.stripTime((Date) parameters.get("@DATE_COMPARE"));
        Date toDateCompare = DateUtils.stripTime((Date) parameters.get("@TODATE_COMPARE"));
        if (fromDateCompare == null || toDateCompare == null) {
            throw new TransactException(14, "no DATE_COMPARE or TODATE_COMPARE");
        }

        // The customer group is optional; when absent, null is passed on to the report model.
        if (parameters.get("@CUSTOMER_GROUP_NO") != null) {
            if (parameters.get("@CUSTOMER_GROUP_NO") instanceof Integer) {
                customerGroupNo = (Integer) parameters.get("@CUSTOMER_GROUP_NO");
            } else {
                throw new TransactException(14, "CUSTOMER_GROUP_NO not of Type Integer");
            }
        }

        Integer employeeNo = (Integer) parameters.get("@EMPLOYEE_NO");
        Integer professionNo = (Integer) parameters.get("@PROFESSION_NO");

        String employeeMode = null;
        // The mode is only read when the key exists, but it is required either way: a missing key
        // and a null value both end in the "no employeeMode" error.
        if (parameters.containsKey("@EMPLOYEE_MODE")) {
            employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
        }

        if (employeeMode == null) {
            throw new TransactException(14, "no employeeMode");
        }

        // salon/employee
        String salonEmployeeViewMode = "salon";
        // Any value other than "salon" selects the employee view, and that raw value is forwarded
        // as reportView.
        if (parameters.get("@SALON_EMPLOYEE_VIEW_MODE") != null) {
            salonEmployeeViewMode = (String) parameters.get("@SALON_EMPLOYEE_VIEW_MODE");
        }

        // The earliest start of the two ranges. For example, main range Mar 1–Mar 31 with compare
        // range Feb 1–Feb 28 gives minFrom Feb 1.
        Date minFrom = fromDate;
        if (minFrom.after(fromDateCompare)) {
            minFrom = fromDateCompare;
        }

        // The latest end of the two ranges, so the example above gives maxTo Mar 31. minFrom and
        // maxTo together bound a single query span covering both ranges.
        Date maxTo = toDate;
        if (maxTo.before(toDateCompare)) {
            maxTo = toDateCompare;
        }

        if ("salon".equals(salonEmployeeViewMode)) {

            printSalonData(xmlPrintWriter, c, posCd, minFrom, maxTo, fromDate, toDate, fromDateCompare, toDateCompare,
                    tenantNo, customerGroupNo);
        } else {
            printEmployeeData(xmlPrintWriter, c, posCd, minFrom, maxTo, fromDate, toDate, fromDateCompare,
                    toDateCompare, tenantNo, employeeNo, employeeMode, salonEmployeeViewMode, customerGroupNo);
        }
    }

    /**
     * Emits one row per key of model.customerData with its t1 and t2 totals. Nothing at all is
     * written when the map is empty.
     */
    private void printSalonData(XMLPrintWriter xmlPrintWriter, Connection c, String posCd, Date fromDt, Date toDt,
            Date timeRange1FromDt, Date timeRange1ToDt, Date timeRange2FromDt, Date timeRange2ToDt, Integer tenantNo,
            Integer customerGroupNo) throws IOException {
        CustomerRevenueReport report = new CustomerRevenueReport();
        // Null is passed in the three argument positions this report does not supply.
        CustomerRevenueReport.ReportModel model = report.createModel(c, posCd, fromDt, toDt, timeRange1FromDt,
                timeRange1ToDt, timeRange2FromDt, timeRange2ToDt, null, tenantNo, null, null, customerGroupNo);

        for (Integer cusNo : model.customerData.keySet()) {
            CustomerRevenueReport.CustomerData cd = model.customerData.get(cusNo);
            xmlPrintWriter.println("<row>");
            xmlPrintWriter.println("<r_customer_no>" + cusNo + "</r_customer_no>");
            xmlPrintWriter.println("<r_total_t1>" + cd.total_t1 + "</r_total_t1>");
            xmlPrintWriter.println("<r_total_t2>" + cd.total_t2 + "</r_total_t2>");
            xmlPrintWriter.println("</row>");
        }
    }

    /**
     * Writes a reportData block followed by an employeeList block. Both are written only when the
     * model has an entry for posCd; otherwise this method writes nothing.
     */
    private void printEmployeeData(XMLPrintWriter xmlPrintWriter, Connection c, String posCd, Date fromDt, Date toDt,
            Date timeRange1FromDt, Date timeRange1ToDt, Date timeRange2FromDt, Date timeRange2ToDt, Integer tenantNo,
            Integer employeeNo, String employeeMode, String reportView, Integer customerGroupNo) throws IOException {
        CustomerEmployeeRevenueReport report = new CustomerEmployeeRevenueReport();
        CustomerEmployeeRevenueReport.ReportModel model = report.createModel(c, posCd,
                fromDt, toDt, timeRange1FromDt, timeRange1ToDt, timeRange2FromDt, timeRange2ToDt, null, tenantNo, null,
                employeeMode, null, employeeNo, reportView, customerGroupNo);
        if (model.emps.get(posCd) != null) {
            xmlPrintWriter.println("<reportData>");
            TreeMap<Integer, CustomerEmployeeRevenueReport.Employee> employeeList = model.emps.get(posCd);

            // Iterates TreeMaps, so rows come out by ascending employee number, then ascending
            // customer number within each employee. Customer entries whose value is null are
            // skipped.
            for (Integer emplNo : model.emps.get(posCd).keySet()) {

                TreeMap<Integer, CustomerEmployeeRevenueReport.CustomerData> customerDataList = model.emps.get(posCd)
                        .get(emplNo).customerData;
                for (Integer customerNo : customerDataList.keySet()) {
                    CustomerEmployeeRevenueReport.CustomerData cd = customerDataList.get(customerNo);
                    if (cd != null) {
                        xmlPrintWriter.println("<row>");
                        xmlPrintWriter.println("<r_employee_no>" + emplNo + "</r_employee_no>");
                        xmlPrintWriter.println("<r_customer_no>" + customerNo + "</r_customer_no>");
                        xmlPrintWriter.println("<r_total_t1>" + cd.total_t1 + "</r_total_t1>");
                        xmlPrintWriter.println("<r_total_t2>" + cd.total_t2 + "</r_total_t2>");
                        xmlPrintWriter.println("</row>");
                    }
                }
            }
            xmlPrintWriter.println("</reportData>");
            // Lists every employee in the posCd map, including those whose customer map produced
            // no rows above.
            writeEmployeeList(xmlPrintWriter, employeeList);
        }
    }

    /**
     * Numbers are written as-is, while the employee name is passed through
     * XMLPrintWriter.quoteString before being placed between tags.
     */
    private void writeEmployeeList(XMLPrintWriter xmlPrintWriter,
            TreeMap<Integer, CustomerEmployeeRevenueReport.Employee> employeeList) throws IOException {
        xmlPrintWriter.println("<employeeList>");
        for (Integer emplKey : employeeList.keySet()) {
            CustomerEmployeeRevenueReport.Employee e = employeeList.get(emplKey);
            xmlPrintWriter.println("<row>");
            xmlPrintWriter.println("<r_employee_no>" + emplKey + "</r_employee_no>");
            xmlPrintWriter.println("<r_employee_nm>" + XMLPrintWriter.quoteString(e.name) + "</r_employee_nm>");
            xmlPrintWriter.println("</row>");
        }
        xmlPrintWriter.println("</employeeList>");
    }
}
