/*
 * Builds a sales-development report as XML for one point of sale and writes it straight to the
 * given writer. printXml checks the request parameters and opens a connection. It then looks up
 * the isBio flag, optionally splits the date range into named periods, and gets a ReportModel from
 * SalesInvEmployeeProfessionReport. The model is printed as an employee list, then one block of
 * rows per period, then a total. Every figure row goes through rowDataToXml, which reads the isBio
 * field, so the flag must be set before any row is printed.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.pos.reporting.bv.BetriebsvergleichSqls;
import de.mibetix.reportsnew.cus.SalesInvFigures;
import de.mibetix.reportsnew.reports.SalesInvEmployeeProfessionReport.Employee;
import de.mibetix.reportsnew.reports.SalesInvEmployeeProfessionReport.Frequences;
import de.mibetix.reportsnew.reports.SalesInvEmployeeProfessionReport.ReportModel;
import de.mibetix.reportsnew.reports.SalesInvEmployeeProfessionReport.Saloon;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.rl.obj.json.transaction.IResponder;

/**
 * printXml stores the tenant, the employee mode and the isBio flag in fields that rowDataToXml
 * reads later. For that reason, one instance must not serve two calls at once.
 */
public class Umsatzentwicklung implements IReportTransaction {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Set on each printXml call from the response property "is-planet", which defaults to false.
     */
    boolean isPlanet;

    private String employeeMode;

    /**
     * Taken from the response property "tenant-no", which defaults to 1, and used both for the
     * isBio lookup and for createModel.
     */
    private Integer tenantNo;

    private String userLoginNm;

    /**
     * Recomputed on every printXml call; it stays false until the lookup has run for that call.
     */
    boolean isBio = false;

    final static String DATE_FREQUENCE_MONTH = "Month";

    final static String DATE_FREQUENCE_TERTIAL = "Tertial";

    final static String DATE_FREQUENCE_YEAR = "Year";

    final static String DATE_FREQUENCE_HALFYEAR = "HalfYear";

    final static String DATE_FREQUENCE_QUARTER = "Quarter";

    /**
     * Returns null; this report produces its output only through printXml.
     */
    public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
        return null;
    }

    /**
     * Reads the parameters, builds the model on one connection and writes three sections in a
     * fixed order: employeeList, timeRevenue (only when the model has period data) and sumRevenue.
     * Checked SQL, naming and class-loading failures become TransactException code 14, and the
     * connection is closed on every path.
     */
    public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException,
            IOException {

        Date fromDate = null;
        Date toDate = null;
        String posCd = (String) parameters.get("@POS_CD");
        this.isPlanet = response.getProperty("is-planet", false);
        this.userLoginNm = (String) parameters.get("@USER_LOGIN_NM");
        this.tenantNo = response.getIntProperty("tenant-no", 1);

        // @DATE is required and must already be a java.util.Date; an absent or mistyped value
        // stops the report before any connection is opened.
        if (parameters.get("@DATE") == null) {
            throw new TransactException(14, "no DATE");
        }
        if (!(parameters.get("@DATE") instanceof Date)) {
            throw new TransactException(14, "DATE not of Type Date");
        }
        // When @TODATE is absent, toDate equals fromDate, so the report covers one day.
        fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));
        if (parameters.get("@TODATE") == null) {
            toDate = fromDate;
        } else if (!(parameters.get("@TODATE") instanceof Date)) {
            throw new TransactException(14, "TODATE not of Type Date");
        } else {
            toDate = DateUtils.stripTime((Date) parameters.get("@TODATE"));
        }

        // These casts throw ClassCastException if a caller passes another type; null values pass
        // through to createModel unchanged.
        Integer professionNo = (Integer) parameters.get("@PROFESSION_NO");
        Integer companyNo = (Integer) parameters.get("@COMPANY_NO");
        Integer departmentNo = (Integer) parameters.get("@DEPARTMENT_NO");
        Integer businessunitNo = (Integer) parameters.get("@BUSINESSUNIT_NO");

        // Only the key's presence is checked, so an explicit null mode is accepted.
        if (!parameters.containsKey("@EMPLOYEE_MODE")) {
            throw new TransactException(14, "no employeeMode");
        }
        this.employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
        Integer employeeNo = (Integer) parameters.get("@EMPLOYEE_NO");
        // Any value other than "salon" makes printRow write one row per employee instead of one
        // row for the whole salon.
        String salonEmployeeViewMode = "salon";
        if (parameters.get("@SALON_EMPLOYEE_VIEW_MODE") != null) {
            salonEmployeeViewMode = (String) parameters.get("@SALON_EMPLOYEE_VIEW_MODE");
        }

        String dateFrequency = (String) parameters.get("@DATE_FREQUENCY");// Month,Quarter,HalfYear,Tertial

        Connection c = null;
        try {
            c = response.openConnection();
            // This must run before any row is printed, because rowDataToXml uses isBio to choose
            // which service figures to write.
            isBio = BetriebsvergleichSqls.isBiosthethique(c, tenantNo, companyNo, departmentNo, businessunitNo);
            LinkedHashMap<String, FrequenceTimeRanges> timeRanges = null;
            // Without a frequency, no periods are built and createModel receives null for the time
            // ranges.
            if (dateFrequency != null) {
                timeRanges = this.getFrequenceTimeRanges(fromDate, toDate, dateFrequency);
            }
            SalesInvEmployeeProfessionReport report = new SalesInvEmployeeProfessionReport();
            ReportModel m = report.createModel(c, posCd, fromDate, toDate, this.userLoginNm, this.tenantNo, null, this.employeeMode, null,
                    employeeNo, timeRanges, professionNo);

            xmlPrintWriter.println("<employeeList>");
            this.printEmployeeList(xmlPrintWriter, posCd, m.emps);
            xmlPrintWriter.println("</employeeList>");

            this.printFrequences(xmlPrintWriter, posCd, m.frequenzDaten, salonEmployeeViewMode, m.emps);

            xmlPrintWriter.println("<sumRevenue>");
            // The total row passes null for allEmps, so in employee mode it follows the order and
            // membership of m.emps alone.
            if (m.bus != null && m.bus.get(posCd) != null) {
                this.printRow(xmlPrintWriter, null, posCd, m.bus.get(posCd), m.emps, salonEmployeeViewMode, null);
            }
            xmlPrintWriter.println("</sumRevenue>");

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
     * Writes one row with number and quoted name for each employee of posCd, in ascending
     * employee-number order because the inner map is a TreeMap; it writes nothing when there is no
     * entry for posCd.
     */
    private void printEmployeeList(XMLPrintWriter xmlPrintWriter, String posCd,
            TreeMap<String, TreeMap<Integer, Employee>> emps) throws IOException {
        /*
         * hier müssen die bestimmten Mitarbeiter geliefert werden
         */
        if (emps == null || emps.get(posCd) == null) {
            return;
        }
        TreeMap<Integer, Employee> allEmployees = emps.get(posCd);
        if (allEmployees != null) {
            for (Integer employeeNo : allEmployees.keySet()) {
                xmlPrintWriter.println("<row>");
                xmlPrintWriter.println("<employee_no>" + employeeNo + "</employee_no>");
                xmlPrintWriter.println("<employee_nm>" + XMLPrintWriter.quoteString(allEmployees.get(employeeNo).name) + "</employee_nm>");
                xmlPrintWriter.println("</row>");
            }
        }
    }

    /**
     * Writes the figure rows for one scope, which is either a period with a label or the total
     * with a null label. In salon mode it writes at most one row, from saloon.k. Otherwise it
     * writes one row per employee, each tagged with the employee number.
     */
    private void printRow(XMLPrintWriter xmlPrintWriter, String label, String posCd, Saloon saloon,
            TreeMap<String, TreeMap<Integer, Employee>> emps, String salonEmployeeViewMode, TreeMap<String, TreeMap<Integer, Employee>> allEmps)
                    throws IOException {
        // A missing saloon or missing figures here produce no row at all rather than an empty one.
        if ("salon".equals(salonEmployeeViewMode)) {
            if (saloon != null && saloon.k != null) {
                this.rowDataToXml(xmlPrintWriter, label, null, saloon.k);
            }
        } else {
            /*
             * hier müssen alle Mitarbeiter geliefert werden
             */
            if (emps == null || emps.get(posCd) == null) {
                // In this branch the scope has no employees for posCd, so no row is written for
                // it, whether or not allEmps is set.
                if (allEmps == null) {
                    return;
                }
                TreeMap<Integer, Employee> allEmployees = allEmps.get(posCd);
                if (allEmployees != null) {
                    for (Integer employeeNo : allEmployees.keySet()) {
                    }
                }
                return;
            }
            // allEmployees decides which employee numbers are visited; employees supplies their
            // figures for this scope.
            TreeMap<Integer, Employee> allEmployees = emps.get(posCd);
            // For periods, the report-wide list from m.emps replaces the period's own keys. For
            // example, with 3, 7 and 9 report-wide and only 3 and 9 in the period, the loop visits
            // 3, 7 and 9 and writes rows for 3 and 9.
            if (allEmps != null && allEmps.get(posCd) != null) {
                allEmployees = allEmps.get(posCd);
            }
            TreeMap<Integer, Employee> employees = emps.get(posCd);
            if (employees != null) {
                for (Integer employeeNo : allEmployees.keySet()) {
                    // An employee with no figures in this scope is skipped, so a period can have
                    // fewer rows than the employee list.
                    if (employees.get(employeeNo) != null) {
                        this.rowDataToXml(xmlPrintWriter, label, employeeNo, employees.get(employeeNo).k);
                    }
                }
            }

        }
    }

    /**
     * Wraps the period rows in timeRevenue, visiting periods in ascending key-date order. Each
     * period's rows carry its range name as the label, and the report-wide employees are passed as
     * allEmps so that the employee filtering in printRow applies.
     */
    private void printFrequences(XMLPrintWriter xmlPrintWriter, String posCd, TreeMap<Date, Frequences> frequenzDaten, String salonEmployeeViewMode,
            TreeMap<String, TreeMap<Integer, Employee>> allEmps) throws IOException {
        if (frequenzDaten == null) {
            return;
        }
        xmlPrintWriter.println("<timeRevenue>");
        for (Date dt : frequenzDaten.keySet()) {
            Frequences frequence = frequenzDaten.get(dt);
            // frequence.data is the period's salon-level figure set and frequence.emps the
            // period's per-employee figures.
            this.printRow(xmlPrintWriter, frequence.freqTimeRange.getName(), posCd, frequence.data, frequence.emps, salonEmployeeViewMode, allEmps);
        }
        xmlPrintWriter.println("</timeRevenue>");

    }

    /**
     * Writes one row per employee of posCd in key order with no filtering against another list; in
     * salon mode it writes nothing.
     */
    private void printEmployees(XMLPrintWriter xmlPrintWriter, String label, String posCd,
            TreeMap<String, TreeMap<Integer, Employee>> emps, String salonEmployeeViewMode) throws IOException {
        if ("salon".equals(salonEmployeeViewMode)) {
        } else {
            if (emps == null || emps.get(posCd) == null) {
                return;
            }
            TreeMap<Integer, Employee> employees = emps.get(posCd);
            if (employees != null) {
                for (Integer employeeNo : employees.keySet()) {
                    this.rowDataToXml(xmlPrintWriter, label, employeeNo, employees.get(employeeNo).k);
                }
            }
        }

    }

    /**
     * Writes one row element. The optional label and employee number come first, followed by a
     * fixed sequence of tags read from k. The five service-count tags take their values from the
     * LaBio getters when isBio is set and from the plain getters otherwise.
     */
    private void rowDataToXml(XMLPrintWriter xmlPrintWriter, String label, Integer employeeNo, SalesInvFigures k) throws IOException {
        xmlPrintWriter.println("<row>");
        if (label != null) {
            xmlPrintWriter.println("<label>" + XMLPrintWriter.quoteString(label) + "</label>");
        }
        if (employeeNo != null) {
            xmlPrintWriter.println("<employee_no>" + employeeNo + "</employee_no>");
        }
        /** Kunden */
        xmlPrintWriter.println("<r_amountcustomer>" + k.getCntCustomer() + "</r_amountcustomer>");
        /** Anzahl Umsaetze Kunde Leistungsgruppe1 */
        xmlPrintWriter.println("<r_amountgoup1>" + k.getCntCG1() + "</r_amountgoup1>");
        /** Anzahl Umsaetze Kunde Leistungsgruppe2 */
        xmlPrintWriter.println("<r_amountgoup2>" + k.getCntCG2() + "</r_amountgoup2>");
        /** Anzahl Umsaetze Kunde Leistungsgruppe3 */
        xmlPrintWriter.println("<r_amountgoup3>" + k.getCntCG3() + "</r_amountgoup3>");

        xmlPrintWriter.println("<r_total_g1_services>" + k.getTotalCG1ServicesGrossPrice() + "</r_total_g1_services>");
        xmlPrintWriter.println("<r_total_g2_services>" + k.getTotalCG2ServicesGrossPrice() + "</r_total_g2_services>");
        xmlPrintWriter.println("<r_total_g3_services>" + k.getTotalCG3ServicesGrossPrice() + "</r_total_g3_services>");
        xmlPrintWriter.println("<r_total_g1>" + k.getTotalCG1GrossPrice() + "</r_total_g1>");
        xmlPrintWriter.println("<r_total_g2>" + k.getTotalCG2GrossPrice() + "</r_total_g2>");
        xmlPrintWriter.println("<r_total_g3>" + k.getTotalCG3GrossPrice() + "</r_total_g3>");
        xmlPrintWriter.println("<r_total>" + k.getTotalGrossPrice() + "</r_total>");
        xmlPrintWriter.println("<r_total_services>" + k.getTotalServicesGrossPrice() + "</r_total_services>");
        xmlPrintWriter.println("<r_total_products>" + k.getTotalProductsGrossPrice() + "</r_total_products>");
        xmlPrintWriter.println("<r_total_per_day>" + k.getTotalGrossPricePerDay() + "</r_total_per_day>");
        // hier bio testen
        if (isBio) {
            // ruf bio auf
            xmlPrintWriter.println("<r_count_services>" + k.getCntDlLaBio() + "</r_count_services>");
            xmlPrintWriter.println("<r_services_per_cus>" + k.getServicesLaBioPerCustomer() + "</r_services_per_cus>");
            xmlPrintWriter.println("<r_services_per_g1>" + k.getServicesCG1LaBioPerCG1() + "</r_services_per_g1>");
            xmlPrintWriter.println("<r_services_per_g2>" + k.getServicesCG2LaBioPerCG2() + "</r_services_per_g2>");
            xmlPrintWriter.println("<r_services_per_g3>" + k.getServicesCG3LaBioPerCG3() + "</r_services_per_g3>");
        } else {
            // rufe nicht bio auf
            xmlPrintWriter.println("<r_count_services>" + k.getCntDl() + "</r_count_services>");
            xmlPrintWriter.println("<r_services_per_cus>" + k.getServicePerCustomer() + "</r_services_per_cus>");
            xmlPrintWriter.println("<r_services_per_g1>" + k.getServicePerCG1() + "</r_services_per_g1>");
            xmlPrintWriter.println("<r_services_per_g2>" + k.getServicePerCG2() + "</r_services_per_g2>");
            xmlPrintWriter.println("<r_services_per_g3>" + k.getServicePerCG3() + "</r_services_per_g3>");
        }
        // Both branches above write the same five tag names, so the row layout does not depend on
        // isBio.
        xmlPrintWriter.println("<r_customer_per_day>" + k.getCustomerPerDay() + "</r_customer_per_day>");
        xmlPrintWriter.println("<r_total_per_cus>" + k.getTotalGrossPricePerCustomer() + "</r_total_per_cus>");
        xmlPrintWriter.println(
                "<r_total_product_per_cus>" + k.getTotalProductsGrossPricePerCustomer() + "</r_total_product_per_cus>");
        xmlPrintWriter
                .println("<r_total_service_per_cus>" + k.getTotalServicesGrossPricePerCustomer() + "</r_total_service_per_cus>");
        xmlPrintWriter.println("<r_total_per_g1>" + k.getTotalGrossPricePerCG1() + "</r_total_per_g1>");
        xmlPrintWriter.println("<r_total_per_g2>" + k.getTotalGrossPricePerCG2() + "</r_total_per_g2>");
        xmlPrintWriter.println("<r_total_per_g3>" + k.getTotalGrossPricePerCG3() + "</r_total_per_g3>");
        double amountProductsPerDay = 0;
        double amountProductsPerCus = 0;
        // Without these guards a day or customer count of zero would divide by zero; in that case
        // the tag reports 0. For example, 40 products over 8 days give 5 per day.
        if (k.getCntDay() != 0) {
            amountProductsPerDay = k.getAmountProducts() / k.getCntDay();
        }
        if (k.getCntCustomer() != 0) {
            amountProductsPerCus = k.getAmountProducts() / k.getCntCustomer();
        }
        xmlPrintWriter.println("<r_amount_products_per_day>" + amountProductsPerDay + "</r_amount_products_per_day>");
        xmlPrintWriter.println("<r_amount_products>" + k.getAmountProducts() + "</r_amount_products>");
        xmlPrintWriter.println("<r_amount_products_per_cus>" + amountProductsPerCus + "</r_amount_products_per_cus>");
        xmlPrintWriter.println("<r_cnt_dt>" + k.getCntDay() + "</r_cnt_dt>");

        xmlPrintWriter.println("</row>");
    }

    /**
     * Writes a row with the same label and employee handling and every figure set to 0. It covers
     * the tags of rowDataToXml except the three product-amount tags, in a slightly different
     * order.
     */
    private void emptyRowDataToXml(XMLPrintWriter xmlPrintWriter, String label, Integer employeeNo) throws IOException {
        xmlPrintWriter.println("<row>");
        if (label != null) {
            xmlPrintWriter.println("<label>" + XMLPrintWriter.quoteString(label) + "</label>");
        }
        if (employeeNo != null) {
            xmlPrintWriter.println("<employee_no>" + employeeNo + "</employee_no>");
        }
        /** Anzahl Umsätze Kunde */
        xmlPrintWriter.println("<r_amountcustomer>" + 0 + "</r_amountcustomer>");
        /** Anzahl Umsätze Kunde Leistungsgruppe1 */
        xmlPrintWriter.println("<r_amountgoup1>" + 0 + "</r_amountgoup1>");
        /** Anzahl Umsätze Kunde Leistungsgruppe2 */
        xmlPrintWriter.println("<r_amountgoup2>" + 0 + "</r_amountgoup2>");
        /** Anzahl Umsätze Kunde Leistungsgruppe3 */
        xmlPrintWriter.println("<r_amountgoup3>" + 0 + "</r_amountgoup3>");

        xmlPrintWriter.println("<r_total_g1_services>" + 0 + "</r_total_g1_services>");
        xmlPrintWriter.println("<r_total_g2_services>" + 0 + "</r_total_g2_services>");
        xmlPrintWriter.println("<r_total_g3_services>" + 0 + "</r_total_g3_services>");
        xmlPrintWriter.println("<r_total_g1>" + 0 + "</r_total_g1>");
        xmlPrintWriter.println("<r_total_g2>" + 0 + "</r_total_g2>");
        xmlPrintWriter.println("<r_total_g3>" + 0 + "</r_total_g3>");
        xmlPrintWriter.println("<r_total>" + 0 + "</r_total>");
        xmlPrintWriter.println("<r_total_services>" + 0 + "</r_total_services>");
        xmlPrintWriter.println("<r_total_products>" + 0 + "</r_total_products>");
        xmlPrintWriter.println("<r_total_per_day>" + 0 + "</r_total_per_day>");
        xmlPrintWriter.println("<r_count_services>" + 0 + "</r_count_services>");
        xmlPrintWriter.println("<r_customer_per_day>" + 0 + "</r_customer_per_day>");
        xmlPrintWriter.println("<r_total_per_cus>" + 0 + "</r_total_per_cus>");
        xmlPrintWriter.println("<r_services_per_cus>" + 0 + "</r_services_per_cus>");
        xmlPrintWriter.println("<r_total_product_per_cus>" + 0 + "</r_total_product_per_cus>");
        xmlPrintWriter.println("<r_total_service_per_cus>" + 0 + "</r_total_service_per_cus>");
        xmlPrintWriter.println("<r_services_per_g1>" + 0 + "</r_services_per_g1>");
        xmlPrintWriter.println("<r_services_per_g2>" + 0 + "</r_services_per_g2>");
        xmlPrintWriter.println("<r_services_per_g3>" + 0 + "</r_services_per_g3>");
        xmlPrintWriter.println("<r_total_per_g1>" + 0 + "</r_total_per_g1>");
        xmlPrintWriter.println("<r_total_per_g2>" + 0 + "</r_total_per_g2>");
        xmlPrintWriter.println("<r_total_per_g3>" + 0 + "</r_total_per_g3>");

        xmlPrintWriter.println("<r_cnt_dt>" + 0 + "</r_cnt_dt>");
        xmlPrintWriter.println("</row>");
    }

    /**
     * Turns an inclusive date range into named periods, keyed and ordered by name in the order
     * they first appear. Each period runs from the first to the last day in the range that maps to
     * its name, so partial periods at either end are cut to the range. If fromDt is after toDt,
     * the map is empty.
     */
    private LinkedHashMap<String, FrequenceTimeRanges> getFrequenceTimeRanges(Date fromDt, Date toDt, String dateFrequency) {
        LinkedHashMap<String, FrequenceTimeRanges> timeRanges = new LinkedHashMap<String, FrequenceTimeRanges>();
        Date runDt = fromDt;
        // The loop steps one day at a time and asks for each day's period name, so its cost grows
        // with the number of days in the range, not the number of periods.
        while (!runDt.after(toDt)) {
            String name = this.getDateAsFrequenceNm(runDt, dateFrequency);
            FrequenceTimeRanges ftr = timeRanges.get(name);
            if (ftr == null) {
                ftr = new FrequenceTimeRanges(name, runDt, runDt);
                timeRanges.put(name, ftr);
            }
            // This runs for every day, so the period's end moves forward to the last day seen with
            // this name.
            ftr.setToDt(runDt);
            runDt = DateUtils.addDays(runDt, 1);
        }
        return timeRanges;
    }

    /**
     * Derives a period name from the calendar month (1 to 12) and year of dt, for example month 5
     * gives "05/Y", "H1/Y", "Q2/Y", "T2/Y" or "Y". A frequency that matches no constant gives
     * every day the same name, so the whole range becomes one period.
     */
    private String getDateAsFrequenceNm(Date dt, String dateFrequency) {
        String name = "";
        // Uses the default time zone and locale of the JVM to split dt into year and month.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(dt);

        int year = c1.get(Calendar.YEAR);
        int month = c1.get(Calendar.MONTH);
        month++;// Calendar months are zero-based
        int val = 1;
        if (dateFrequency.equals(DATE_FREQUENCE_MONTH)) {
            // The zero padding keeps month names two digits wide, such as "03/Y" for month 3.
            if (month < 10) {
                name += "0";
            }
            name += month + "/" + year;
        } else if (dateFrequency.equals(DATE_FREQUENCE_HALFYEAR)) {
            // Months 1 to 6 give 1 and months 7 to 12 give 2; for example, month 7 gives (7+5)/6 =
            // 2.
            val = (month + 5) / 6;
            name += "H" + val + "/" + year;
        } else if (dateFrequency.equals(DATE_FREQUENCE_QUARTER)) {
            // Each quarter covers three months; for example, month 4 gives (4+2)/3 = 2 and month
            // 12 gives 14/3 = 4.
            val = (month + 2) / 3;
            name += "Q" + val + "/" + year;

        } else if (dateFrequency.equals(DATE_FREQUENCE_TERTIAL)) {
            // Each tertial covers four months; for example, month 5 gives (5+3)/4 = 2 and month 9
            // gives 12/4 = 3.
            val = (month + 3) / 4;
            name += "T" + val + "/" + year;
        } else if (dateFrequency.equals(DATE_FREQUENCE_YEAR)) {
            // The year alone is the name, so every day of a calendar year falls into one period.
            name += year;
        }
        return name;
    }

}
