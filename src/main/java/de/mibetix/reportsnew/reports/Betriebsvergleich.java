/*
 * Produces a period comparison report for one point of sale as XML, streamed into the caller's
 * writer rather than returned. printXml validates and normalizes the request parameters, derives a
 * view mode, opens a connection and hands everything to getData. getData builds a BVReport model
 * for the main period and, when both compare dates are given, a second model for the compare
 * period, then writes sections through the print helpers. Each helper emits one named element with
 * row children taken from a SalesInvFigures, a category map or a Saloon. The connection lives only
 * for one printXml call, and the isPlanet field is overwritten on every call.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.pos.reporting.bv.BetriebsvergleichSqls;
import de.mibetix.reportsnew.cus.SalesInvFigures;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.rl.obj.json.transaction.IResponder;

public class Betriebsvergleich implements IReportTransaction {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Set from the is-planet response property at the start of each printXml call (default false)
     * and passed on to the BetriebsvergleichSqls instance created in getData.
     */
    boolean isPlanet;

    /**
     * Returns null, so callers get this report only through printXml, which writes into a supplied
     * writer.
     */
    public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
        return null;
    }

    public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters)
            throws TransactException, IOException {

        isPlanet = response.getProperty("is-planet", false);
        Date fromDate = null;
        Date toDate = null;
        Date fromDateCompare = null;
        Date toDateCompare = null;
        String posCd = null;
        Integer employeeNo = null;
        String salonEmployeeViewMode = "salon";

        // Presence and type of @DATE are checked separately so the two failures carry different
        // messages, both with code 14.
        if (parameters.get("@DATE") == null) {
            throw new TransactException(14, "no DATE");
        }

        if (!(parameters.get("@DATE") instanceof Date)) {
            throw new TransactException(14, "DATE not of Type Date");
        }

        // Every date parameter goes through DateUtils.stripTime, so the main period and the
        // compare period are normalized the same way.
        fromDate = DateUtils.stripTime((Date) parameters.get("@DATE"));

        // A missing end date makes the main period a single day, from @DATE to @DATE.
        if (parameters.get("@TODATE") == null) {
            toDate = fromDate;
        } else {
            if (!(parameters.get("@TODATE") instanceof Date)) {
                throw new TransactException(14, "TODATE not of Type Date");
            }
            toDate = DateUtils.stripTime((Date) parameters.get("@TODATE"));
        }

        if (parameters.get("@POS_CD") == null) {
            throw new TransactException(14, "no POS_CD");
        }

        // Each compare bound is optional on its own. getData writes the compare section only when
        // both are set, but a compare start alone still selects the p1 layout.
        if (parameters.get("@DATE_COMPARE") != null) {
            fromDateCompare = DateUtils.stripTime((Date) parameters.get("@DATE_COMPARE"));
        }
        if (parameters.get("@TODATE_COMPARE") != null) {
            toDateCompare = DateUtils.stripTime((Date) parameters.get("@TODATE_COMPARE"));
        }

        posCd = (String) parameters.get("@POS_CD");
        // May be null. When it is null, getData keeps the p1 layout even without a compare start.
        employeeNo = (Integer) parameters.get("@EMPLOYEE_NO");

        if (parameters.get("@SALON_EMPLOYEE_VIEW_MODE") != null) {
            salonEmployeeViewMode = (String) parameters.get("@SALON_EMPLOYEE_VIEW_MODE");
        }

        // 0 means salon figures, 1 reads the amaEmployees maps and 2 reads the lmaEmployees maps.
        // Example: view mode "Employee" with employee mode "consultingEmployee" gives 2, because
        // both comparisons ignore case. View mode "employee" with any other or a missing employee
        // mode stays 0.
        int modus = 0;
        if ("employee".equalsIgnoreCase(salonEmployeeViewMode)) {
            String employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
            if ("operatingEmployee".equalsIgnoreCase(employeeMode)) {
                modus = 1;
            } else if ("consultingEmployee".equalsIgnoreCase(employeeMode)) {
                modus = 2;
            }
        }

        Connection c = null;
        try {
            // Opened only after all validation has passed, so rejected parameters never open a
            // connection.
            c = response.openConnection();

            // Defaults to 1 when the property is absent. The tenant feeds the isBiosthethique
            // lookup and every model and query in getData.
            Integer tenantNo = response.getIntProperty("tenant-no", 1);
            boolean isBio = BetriebsvergleichSqls.isBiosthethique(c, tenantNo, (Integer) parameters.get("@COMPANY_NO"),
                    (Integer) parameters.get("@DEPARTMENT_NO"), (Integer) parameters.get("@BUSINESSUNIT_NO"));

            // A TransactException from getData, including its wrapped IOExceptions, passes through
            // unchanged. Only the three checked exception types below are rewrapped.
            getData(xmlPrintWriter, c, tenantNo, posCd, fromDate, toDate, fromDateCompare, toDateCompare, isPlanet,
                    isBio, modus, employeeNo);
            
        } catch (ClassNotFoundException e) {
            // SQL, naming and driver-loading errors reach the caller as code 14. Whatever was
            // already written to the XML stream stays as it is.
            throw new TransactException(14, e);
        } catch (SQLException e) {
            throw new TransactException(14, e);
        } catch (NamingException e) {
            throw new TransactException(14, e);
        } finally {
            // The connection is closed on every path, including after an error. A failure while
            // closing is only printed.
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
     * Chooses between two output layouts. With a compare start date or without an employee, it
     * writes p1 for the main period and, when both compare dates exist, p2 for the compare period.
     * Each holds salon figures (modus 0) or one employee's figures (modus 1 or 2). With an
     * employee and no compare start, it writes ama and lma sections for that employee over the
     * main period, whatever modus is. Example: employeeNo 7, no compare dates and modus 0 give the
     * ama/lma layout, while employeeNo null gives p1 with salon data.
     */
    private void getData(XMLPrintWriter xmlPrintWriter, Connection c, Integer tenantNo, String posCd, Date fromDt,
            Date toDt, Date compareFrom, Date compareTo, boolean isPlanet, boolean isBio, int modus, Integer employeeNo)
            throws TransactException {
        // One query helper serves both periods and every visit query below.
        BetriebsvergleichSqls betriebsvergleichSqls = new BetriebsvergleichSqls(isPlanet);

        BVReport report = new BVReport();
        // The main-period model is built before anything is written, so a failure here leaves the
        // output stream empty.
        BVReport.ReportModel m = report.createModel(c, posCd, fromDt, toDt, null, tenantNo, null, null, null, employeeNo, null);

        try {
            BVReport.BVModelData bvData = m.reportData;
            // Example: employeeNo 7 with compareFrom set still takes this branch. With compareFrom
            // null, the same employee goes to the ama/lma branch at the end.
            if (compareFrom != null || employeeNo == null) {

                // A point of sale without a business unit entry gets empty figures.
                BVReport.Saloon globalData = bvData.bus.getOrDefault(posCd, report.new Saloon());

                SalesInvFigures sif = null;
                HashMap<String, BVReport.Category> categories = null;
                if (globalData != null) {
                    if (globalData.k != null) {
                        sif = globalData.k;
                    }
                    if (globalData.categories != null) {
                        categories = globalData.categories;
                    }
                }

                // Main-period sections are wrapped in p1 so the compare period can follow as p2
                // with the same child order.
                xmlPrintWriter.print("<p1>");

                // In salon mode, one Saloon supplies the category rows, the totals and both the
                // ama and lma summaries. The summaries carry the salon's employee counts rather
                // than a fixed 1.
                if (modus == 0) {

                    printCategoryData(xmlPrintWriter, "categoryData", categories);
                    printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                    printStruktureDl(xmlPrintWriter,
                            "serviceStructure_withcustomergroup_dl", categories);

                    printGlobalData(xmlPrintWriter, "globalData", sif);

                    // Called twice with the same Saloon. The element name prefix decides which
                    // employee group's counts and figures are printed.
                    printLmaAmaGlobalData(xmlPrintWriter, "ama-data",
                            globalData);
                    printLmaAmaGlobalData(xmlPrintWriter, "lma-data",
                            globalData);


                    if (modus == 0) {
                        // Here the helper receives the element name itself, whereas the employee
                        // variant gets explicit customerVisits tags written around it.
                        betriebsvergleichSqls.readCustomerVisits(xmlPrintWriter, c,
                                "customerVisits", tenantNo, posCd, fromDt, toDt, null);
                    } else {
                        xmlPrintWriter.print("<customerVisits>");
                        betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c,
                                tenantNo, posCd, fromDt, toDt, modus, employeeNo, null);
                        xmlPrintWriter.print("</customerVisits>");
                    }

                } else {


                    // The salon-level figures picked up above are replaced by empty ones here, so an
                    // employee who is not found never shows salon totals.
                    sif = new SalesInvFigures();
                    categories = new HashMap<String, BVReport.Category>();

                    if (bvData != null) {

                        // modus 1 looks the employee up in amaEmployees, and any other non-zero
                        // modus uses lmaEmployees. Both maps are keyed first by point of sale,
                        // then by employee number.
                        if (modus == 1) {
                            if (bvData.amaEmployees.get(posCd) != null) {
                                BVReport.Employee emplData = bvData.amaEmployees.get(posCd).get(employeeNo);
                                if (emplData != null) {
                                    if (emplData.k != null) {
                                        sif = emplData.k;
                                    }
                                    if (emplData.categories != null) {
                                        categories = emplData.categories;
                                    }
                                }
                            }
                        } else {
                            if (bvData.lmaEmployees.get(posCd) != null) {
                                BVReport.Employee emplData = bvData.lmaEmployees.get(posCd).get(employeeNo);
                                if (emplData != null) {
                                    if (emplData.k != null) {
                                        sif = emplData.k;
                                    }
                                    if (emplData.categories != null) {
                                        categories = emplData.categories;
                                    }
                                }
                            }
                        }

                        // Printed even when the employee was not found, so the section layout
                        // stays the same, with an empty map and fresh figures.
                        printCategoryData(xmlPrintWriter, "categoryData", categories);
                        printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                        printStruktureDl(xmlPrintWriter,
                                "serviceStructure_withcustomergroup_dl", categories);

                        printGlobalData(xmlPrintWriter, "globalData", sif);

                        if (modus == 1) {
                            // Only the summary for the selected group is written, unlike salon
                            // mode, which writes both ama-data and lma-data.
                            printLmaOrAmaGlobalData(xmlPrintWriter, "ama-data", sif);
                        } else {
                            printLmaOrAmaGlobalData(xmlPrintWriter, "lma-data", sif);
                        }


                        xmlPrintWriter.print("<customerVisits>");
                        // Receives modus and employeeNo along with the main period, so the visits
                        // follow the same role and employee as the figures above.
                        betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c,
                                tenantNo, posCd, fromDt, toDt, modus, employeeNo, null);
                        xmlPrintWriter.print("</customerVisits>");
                    }
                }

                xmlPrintWriter.print("</p1>");

                // Both bounds are required. With only compareFrom set, the output ends after p1.
                if (compareFrom != null && compareTo != null) {

                    xmlPrintWriter.print("<p2>");

                    // A separate BVReport builds the compare model, so compare figures never mix
                    // with the main-period model. The connection, point of sale and employee
                    // number are reused.
                    BVReport reportCompare = new BVReport();
                    BVReport.ReportModel mCompare = reportCompare.createModel(c, posCd, compareFrom, compareTo,
                            null, tenantNo, null, null, null, employeeNo, null);
                    BVReport.Saloon globalDataCompare = mCompare.reportData.bus.getOrDefault(posCd, reportCompare.new Saloon());

                    // Mirrors the p1 salon branch but reads the compare Saloon. sif and categories
                    // are reset to null first so main-period values cannot carry over.
                    if (modus == 0) {
                        sif = null;
                        categories = null;
                        if (globalDataCompare != null) {
                            if (globalDataCompare.k != null) {
                                sif = globalDataCompare.k;
                            }
                            if (globalDataCompare.categories != null) {
                                categories = globalDataCompare.categories;
                            }
                        }

                        printCategoryData(xmlPrintWriter, "categoryData", categories);
                        printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                        printStruktureDl(xmlPrintWriter,
                                "serviceStructure_withcustomergroup_dl", categories);

                        printGlobalData(xmlPrintWriter, "globalData", sif);

                        printLmaAmaGlobalData(xmlPrintWriter, "ama-data", globalDataCompare);
                        printLmaAmaGlobalData(xmlPrintWriter, "lma-data", globalDataCompare);

                        // Visits for the compare period use compareFrom and compareTo in place of
                        // the main dates.
                        betriebsvergleichSqls.readCustomerVisits(xmlPrintWriter, c,
                                "customerVisits", tenantNo, posCd, compareFrom, compareTo, null);

                    } else {


                        // The main-period figures are replaced by empty ones first, so a missing
                        // employee in the compare period does not repeat main-period values.
                        sif = new SalesInvFigures();
                        categories = new HashMap<String, BVReport.Category>();

                        if (mCompare.reportData != null) {
                            if (modus == 1) {
                                if (mCompare.reportData.amaEmployees.get(posCd) != null) {
                                    BVReport.Employee emplData = mCompare.reportData.amaEmployees.get(posCd).get(
                                            employeeNo);
                                    if (emplData != null) {
                                        if (emplData.k != null) {
                                            sif = emplData.k;
                                        }
                                        if (emplData.categories != null) {
                                            categories = emplData.categories;
                                        }
                                    }
                                }
                            } else {
                                if (mCompare.reportData.lmaEmployees.get(posCd) != null) {
                                    BVReport.Employee emplData = mCompare.reportData.lmaEmployees.get(posCd).get(
                                            employeeNo);
                                    if (emplData != null) {
                                        if (emplData.k != null) {
                                            sif = emplData.k;
                                        }
                                        if (emplData.categories != null) {
                                            categories = emplData.categories;
                                        }
                                    }
                                }
                            }

                            // Same section order as in p1, so p1 and p2 have matching children.
                            printCategoryData(xmlPrintWriter, "categoryData", categories);
                            printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                            printStruktureDl(xmlPrintWriter,
                                    "serviceStructure_withcustomergroup_dl", categories);

                            printGlobalData(xmlPrintWriter, "globalData", sif);

                            if (modus == 1) {
                                printLmaOrAmaGlobalData(xmlPrintWriter, "ama-data", sif);
                            } else {
                                printLmaOrAmaGlobalData(xmlPrintWriter, "lma-data", sif);
                            }


                            xmlPrintWriter.print("<customerVisits>");
                            betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c,
                                    tenantNo, posCd, compareFrom, compareTo, modus, employeeNo, null);
                            xmlPrintWriter.print("</customerVisits>");

                        }
                    }
                    // Closed only inside the branch that opened it, so p2 never appears without
                    // both compare bounds.
                    xmlPrintWriter.print("</p2>");
                }

            } else {
                // single employee without comparison period: ama and lma sections, empty figures
                // where the employee has none of that kind
                SalesInvFigures sif = new SalesInvFigures();
                HashMap<String, BVReport.Category> categories = new HashMap<String, BVReport.Category>();
                // The ama part always uses the operating-employee map and passes 1 to the visit
                // query below. The lma part uses 2, so this layout covers both roles whatever
                // modus was requested.
                if (bvData.amaEmployees.get(posCd) != null) {
                    BVReport.Employee emplData = bvData.amaEmployees.get(posCd).get(employeeNo);
                    if (emplData != null) {
                        if (emplData.k != null) {
                            sif = emplData.k;
                        }
                        if (emplData.categories != null) {
                            categories = emplData.categories;
                        }
                    }
                }

                // The ama element groups the employee's operating-role data ahead of the lma
                // element, with the same inner sections as p1.
                xmlPrintWriter.print("<ama>");
                printCategoryData(xmlPrintWriter, "categoryData", categories);
                printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                printStruktureDl(xmlPrintWriter,
                        "serviceStructure_withcustomergroup_dl", categories);

                printGlobalData(xmlPrintWriter, "globalData", sif);
                printLmaOrAmaGlobalData(xmlPrintWriter, "ama-data", sif);

                xmlPrintWriter.print("<customerVisits>");
                betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c,
                        tenantNo, posCd, fromDt, toDt, 1, employeeNo, null);
                xmlPrintWriter.print("</customerVisits>");
                xmlPrintWriter.print("</ama>");

                // Fresh empty figures and map again, so the lma output never repeats the ama
                // values when the employee has no lma entry.
                sif = new SalesInvFigures();
                categories = new HashMap<String, BVReport.Category>();
                if (bvData.lmaEmployees.get(posCd) != null) {
                    BVReport.Employee emplData = bvData.lmaEmployees.get(posCd).get(employeeNo);
                    if (emplData != null) {
                        if (emplData.k != null) {
                            sif = emplData.k;
                        }
                        if (emplData.categories != null) {
                            categories = emplData.categories;
                        }
                    }
                }

                xmlPrintWriter.print("<lma>");
                printCategoryData(xmlPrintWriter, "categoryData", categories);
                printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                printStruktureDl(xmlPrintWriter,
                        "serviceStructure_withcustomergroup_dl", categories);

                printGlobalData(xmlPrintWriter, "globalData", sif);
                printLmaOrAmaGlobalData(xmlPrintWriter, "lma-data", sif);

                xmlPrintWriter.print("<customerVisits>");
                // Passed 2 to match the lma lookup above, just as the ama part passed 1.
                betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c,
                        tenantNo, posCd, fromDt, toDt, 2, employeeNo, null);
                xmlPrintWriter.print("</customerVisits>");
                xmlPrintWriter.print("</lma>");
            }
        } catch (IOException e) {
            // Write errors on the stream become code 14, like the SQL errors in printXml. Sections
            // written before the error stay in the stream.
            throw new TransactException(14, e);
        }
    }

    /**
     * Writes one row per category code in HashMap iteration order, which is unspecified. An empty
     * map yields only the opening and closing tags. Codes pass through quoteString, while the
     * numeric getters of each category's k figures are concatenated as they are.
     */
    private void printCategoryData(XMLPrintWriter xmlPrintWriter, String name, HashMap<String, BVReport.Category> categories)
            throws IOException {
        xmlPrintWriter.println("<" + name + ">");
        for (String catCd : categories.keySet()) {
            xmlPrintWriter.println("<row>");
            BVReport.Category cat = categories.get(catCd);
            xmlPrintWriter.println("<item_report_category_cd>" + XMLPrintWriter.quoteString(catCd)
                    + "</item_report_category_cd>");
            xmlPrintWriter.println("<amount_customer>" + cat.k.getCntCustomer() + "</amount_customer>");
            xmlPrintWriter.println("<r_total_services>" + cat.k.getTotalServicesGrossPrice()
                    + "</r_total_services>");
            xmlPrintWriter.println("<r_total_products>" + cat.k.getTotalProductsGrossPrice()
                    + "</r_total_products>");
            xmlPrintWriter.println("</row>");
        }
        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Always exactly one row, whatever the number of categories. It holds the day count, the
     * customer count, the three customer-group counts, and the service counts overall and per
     * group.
     */
    private void printGlobalData(XMLPrintWriter xmlPrintWriter, String name, SalesInvFigures k) throws IOException {
        xmlPrintWriter.println("<" + name + ">");
        xmlPrintWriter.println("<row>");
        xmlPrintWriter.println("<cnt_working_days>" + k.getCntDay() + "</cnt_working_days>");
        xmlPrintWriter.println("<amount_customer>" + k.getCntCustomer() + "</amount_customer>");
        xmlPrintWriter.println("<r_amount_group1>" + k.getCntCG1() + "</r_amount_group1>");
        xmlPrintWriter.println("<r_amount_group2>" + k.getCntCG2() + "</r_amount_group2>");
        xmlPrintWriter.println("<r_amount_group3>" + k.getCntCG3() + "</r_amount_group3>");

        xmlPrintWriter.println("<r_cnt_dl>" + k.getCntDl() + "</r_cnt_dl>");
        xmlPrintWriter.println("<r_cnt_dl_cg1>" + k.getCntDlCG1() + "</r_cnt_dl_cg1>");
        xmlPrintWriter.println("<r_cnt_dl_cg2>" + k.getCntDlCG2() + "</r_cnt_dl_cg2>");
        xmlPrintWriter.println("<r_cnt_dl_cg3>" + k.getCntDlCG3() + "</r_cnt_dl_cg3>");

        xmlPrintWriter.println("</row>");
        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Used for a single employee, so both employee counts are the constant 1. The day, group and
     * customer figures come from that employee's SalesInvFigures, in the same row shape as
     * printLmaAmaGlobalData.
     */
    private void printLmaOrAmaGlobalData(XMLPrintWriter xmlPrintWriter, String name, SalesInvFigures sif)
            throws IOException {
        xmlPrintWriter.println("<" + name + ">");
        xmlPrintWriter.println("<row>");
        xmlPrintWriter.println("<r_cnt_employee>1</r_cnt_employee>");
        xmlPrintWriter.println("<r_cnt_employee_wf>1</r_cnt_employee_wf>");
        xmlPrintWriter.println("<r_cnt_dt>" + sif.getCntDay() + "</r_cnt_dt>");
        xmlPrintWriter.println("<r_amount_group1>" + sif.getCntCG1() + "</r_amount_group1>");
        xmlPrintWriter.println("<r_amount_group2>" + sif.getCntCG2() + "</r_amount_group2>");
        xmlPrintWriter.println("<r_amount_group3>" + sif.getCntCG3() + "</r_amount_group3>");
        xmlPrintWriter.println("<r_amount_customer>" + sif.getCntCustomer() + "</r_amount_customer>");
        xmlPrintWriter.println("</row>");
        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Writes salon-level ama or lma summaries. The employee counts come from the Saloon fields,
     * and the remaining figures from amaFigure or lmaFigure.
     */
    private void printLmaAmaGlobalData(XMLPrintWriter xmlPrintWriter, String name, BVReport.Saloon globalData)
            throws IOException {
        xmlPrintWriter.println("<" + name + ">");
        xmlPrintWriter.println("<row>");

        SalesInvFigures sif;

        // Case-sensitive prefix test. "ama-data" selects countAmaEmployees, countAmaEmployeesWF
        // and amaFigure, and any other name, such as "lma-data", selects the lma fields.
        if (name.startsWith("ama")) {
            xmlPrintWriter.println("<r_cnt_employee>" + globalData.countAmaEmployees + "</r_cnt_employee>");
            xmlPrintWriter.println("<r_cnt_employee_wf>" + globalData.countAmaEmployeesWF
                    + "</r_cnt_employee_wf>");
            sif = globalData.amaFigure;
        } else {
            sif = globalData.lmaFigure;
            xmlPrintWriter.println("<r_cnt_employee>" + globalData.countLmaEmployees + "</r_cnt_employee>");
            xmlPrintWriter.println("<r_cnt_employee_wf>" + globalData.countLmaEmployeesWF + "</r_cnt_employee_wf>");
        }

        xmlPrintWriter.println("<r_cnt_dt>" + sif.getCntDay() + "</r_cnt_dt>");
        xmlPrintWriter.println("<r_amount_group1>" + sif.getCntCG1() + "</r_amount_group1>");
        xmlPrintWriter.println("<r_amount_group2>" + sif.getCntCG2() + "</r_amount_group2>");
        xmlPrintWriter.println("<r_amount_group3>" + sif.getCntCG3() + "</r_amount_group3>");
        xmlPrintWriter.println("<r_amount_customer>" + sif.getCntCustomer() + "</r_amount_customer>");
        xmlPrintWriter.println("</row>");
        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Flattens the category-to-report-group structure into one row per pair. Example: two
     * categories with three and zero groups yield three rows. A category whose reportGroups is
     * null contributes no rows.
     */
    private void printStruktureDl(XMLPrintWriter xmlPrintWriter, String name, HashMap<String, BVReport.Category> categories)
            throws IOException {
        xmlPrintWriter.println("<" + name + ">");
        for (String catCd : categories.keySet()) {
            BVReport.Category cat = categories.get(catCd);
            if (cat.reportGroups != null) {
                for (String repGroupCd : cat.reportGroups.keySet()) {
                    BVReport.ReportGroup rg = cat.reportGroups.get(repGroupCd);
                    xmlPrintWriter.println("<row>");
                    xmlPrintWriter.println("<item_report_category_cd>" + XMLPrintWriter.quoteString(catCd)
                            + "</item_report_category_cd>");
                    xmlPrintWriter.println("<item_report_group_cd>" + XMLPrintWriter.quoteString(repGroupCd)
                            + "</item_report_group_cd>");
                    // The report group code fills the name element as well as the code element.
                    xmlPrintWriter.println("<item_report_group_nm>" + XMLPrintWriter.quoteString(repGroupCd)
                            + "</item_report_group_nm>");
                    // Service counts come from the group's own figures in rg.k, overall and per
                    // customer group.
                    xmlPrintWriter.println("<cnt_dl>" + rg.k.getCntDl() + "</cnt_dl>");
                    xmlPrintWriter.println("<cnt_dl_g1>" + rg.k.getCntDlCG1() + "</cnt_dl_g1>");
                    xmlPrintWriter.println("<cnt_dl_g2>" + rg.k.getCntDlCG2() + "</cnt_dl_g2>");
                    xmlPrintWriter.println("<cnt_dl_g3>" + rg.k.getCntDlCG3() + "</cnt_dl_g3>");
                    xmlPrintWriter.println("</row>");
                }
            }
        }
        xmlPrintWriter.println("</" + name + ">");
    }

}
