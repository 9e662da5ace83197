/*
 * Writes an XML report for one point of sale over a date range, both as totals for the whole range
 * and split into periods of a chosen frequency. printXml checks the request parameters, derives a
 * mode (salon, operating employee or consulting employee), opens a connection and passes
 * everything to getData. printXml is also the method that closes the connection. getData cuts the
 * range into named periods, has BVReport build total and per-period figures for those periods, and
 * then writes a fixed sequence of sections through the print helpers and the BetriebsvergleichSqls
 * readers. The mode decides whether salon figures or one employee's figures from the AMA or LMA
 * maps fill those sections.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.pos.reporting.bv.BetriebsvergleichSqls;
import de.mibetix.reportsnew.cus.SalesInvFigures;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.rl.obj.json.transaction.IResponder;

/**
 * Keeps per-call state in isPlanet, which printXml sets before any SQL fragment is built.
 */
public class BetriebsvergleichFrequenz implements IReportTransaction {

    static final String DATE_FREQUENCE_MONTH = "Month";
    static final String DATE_FREQUENCE_TERTIAL = "Tertial";
    static final String DATE_FREQUENCE_YEAR = "Year";
    static final String DATE_FREQUENCE_HALFYEAR = "HalfYear";
    static final String DATE_FREQUENCE_QUARTER = "Quarter";

    /**
     * Set from the responder's "is-planet" property at the start of each printXml call. It is
     * passed to the BetriebsvergleichSqls constructor and to its getDBConcatenator lookups.
     */
    boolean isPlanet;

    /** Formatter fuer die Ausgabe eines Datums. */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * {@inheritDoc}
     */
    @Override
    public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
        // not used
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException {
        // false is passed as the default for a responder without this property.
        this.isPlanet = response.getProperty("is-planet", false);

        Integer tenantNo;
        Date fromDt;
        Date toDt;
        String posCd;
        String dateFrequency;
        Integer employeeNo;
        String salonEmployeeViewMode = "salon";
        // 0 shows salon figures, 1 one employee's AMA figures and 2 one employee's LMA figures. It
        // stays 0 unless the view mode is "employee" and @EMPLOYEE_MODE matches one of the two
        // names, ignoring case.
        int modus = 0;

        if (parameters.get("@DATE") == null) {
            throw new TransactException(14, "no DATE");
        } else if (!(parameters.get("@DATE") instanceof Date)) {
            throw new TransactException(14, "DATE not of Type Date");
        } else {
            // stripTime removes the time of day. Range ends then compare by day in
            // getFrequenceTimeRanges, and the last day is included.
            fromDt = DateUtils.stripTime((Date) parameters.get("@DATE"));
        }
        if (parameters.get("@TODATE") == null) {
            // Without @TODATE the report covers the single day of @DATE.
            toDt = fromDt;
        } else if (!(parameters.get("@TODATE") instanceof Date)) {
            throw new TransactException(14, "TODATE not of Type Date");
        } else {
            toDt = DateUtils.stripTime((Date) parameters.get("@TODATE"));
        }
        if (parameters.get("@POS_CD") == null) {
            throw new TransactException(14, "no POS_CD");
        }
        // Only the null case is checked here. Any non-null value is cast straight to String.
        posCd = (String) parameters.get("@POS_CD");

        // Null is allowed here; getData then falls back to Month.
        dateFrequency = (String) parameters.get("@DATE_FREQUENCY");

        // Null is allowed here. The per-period helpers check employeeNo for null before looking an
        // employee up, so employee modes then get no employee figures per period.
        employeeNo = (Integer) parameters.get("@EMPLOYEE_NO");

        // Without @SALON_EMPLOYEE_VIEW_MODE the view stays "salon" and modus stays 0.
        if (parameters.get("@SALON_EMPLOYEE_VIEW_MODE") != null) {
            salonEmployeeViewMode = ((String) parameters.get("@SALON_EMPLOYEE_VIEW_MODE"));
        }

        if ("employee".equalsIgnoreCase(salonEmployeeViewMode)) {
            String employeeMode = (String) parameters.get("@EMPLOYEE_MODE");
            if ("operatingEmployee".equalsIgnoreCase(employeeMode)) {
                modus = 1;
            } else if ("consultingEmployee".equalsIgnoreCase(employeeMode)) {
                modus = 2;
            }
        }

        // ClassNotFound, SQL and naming errors reach the caller as code 14, after whatever XML was
        // written so far. The connection is closed in the finally block on every path.
        Connection c = null;
        try {
            c = response.openConnection();
            // A responder without a "tenant-no" property reports for tenant 1.
            tenantNo = response.getIntProperty("tenant-no", 1);

            Integer companyNo = (Integer) parameters.get("@COMPANY_NO");
            Integer departmentNo = (Integer) parameters.get("@DEPARTMENT_NO");
            Integer businessUnitNo = (Integer) parameters.get("@BUSINESSUNIT_NO");

            boolean isBio = BetriebsvergleichSqls.isBiosthethique(c, tenantNo, companyNo, departmentNo, businessUnitNo);

            // getData writes straight into xmlPrintWriter. If it fails partway, the elements
            // already printed stay in the output.
            this.getData(xmlPrintWriter, c, tenantNo, posCd, fromDt, toDt, dateFrequency, this.isPlanet, isBio, modus, employeeNo);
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
     * Builds the SQL period expressions and the Java period ranges for the same frequency, then
     * writes the whole report. The order is <p1> with totals for the whole range, then <freqData>
     * with per-period sections and per-period customer visits and work factors, then the available
     * frequences. IOExceptions from writing become code 14. The connection belongs to the caller
     * and stays open here.
     */
    private void getData(XMLPrintWriter xmlPrintWriter,  Connection c, Integer tenantNo, String posCd, Date fromDt, Date toDt, String dateFrequency, boolean isPlanet, boolean isBio, int modus,  Integer employeeNo)
            throws TransactException {
        
        // A missing frequency means monthly periods, both in the SQL fragments and in
        // getFrequenceTimeRanges.
        if (dateFrequency == null)
            dateFrequency = DATE_FREQUENCE_MONTH;

        BetriebsvergleichSqls betriebsvergleichSqls = new BetriebsvergleichSqls(isPlanet);

        System.err.println("dateFrequency: " + dateFrequency);
        
        String timeLabel = "";  // label expression
        String timeSort = "";   // sort
        String timeGroup = "";  // group by
        String timeGroupAgg = "";  // grouping columns of the aggregate
        String timeSelection = ""; // value, aka month_value, year_value 
        
        // Each branch sets five SQL fragments that readAvailableFrequences combines. They are a
        // label expression, a sort key, the GROUP BY on the sales timestamp, the selected period
        // columns and the columns that group the aggregate. The label formats match the names
        // getDateAsFrequenceNm gives the same period.
        if (dateFrequency.equals(DATE_FREQUENCE_MONTH)) {
            // Month 3 of year y gives '0' concatenated with a one-character cast of 3, then '/'
            // and y, so "03/y". Month 11 skips the padding and gives "11/y". This matches the
            // month names built in getDateAsFrequenceNm.
            timeLabel = "case when month_value < 10 then '0' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast((month_value) as "
                    + "CHAR(1)) "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " '/' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast((year_value) as CHAR(4)) "
                    + "else cast((month_value) as CHAR(2)) "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " '/' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast((year_value) as "
                    + "CHAR(4)) end";
            // Month 3 of year y sorts as y*10000+300. Every month of a later year sorts higher,
            // because month*100 never exceeds 1200.
            timeSort = "(year_value * 10000 + month_value * 100)";
            timeSelection = "Year(h.sales_inv_ts) year_value, month(h.sales_inv_ts) month_value";
            timeGroup = "Year(h.sales_inv_ts) , month(h.sales_inv_ts)";
            timeGroupAgg = "year_value,month_value";
        } else if (dateFrequency.equals(DATE_FREQUENCE_HALFYEAR)) {
            // Half year 2 of year y is labelled "H2/y", the same form as the Java half-year name.
            timeLabel = "'H' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast(halfyear_value as CHAR(1)) "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " '/' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast(year_value as CHAR(4))";
            timeSort = "(year_value*10 + halfyear_value)";
            // (month+5)/6 uses integer division. Month 6 gives 11/6 = 1 and month 7 gives 12/6 =
            // 2, so months 1 to 6 form H1 and months 7 to 12 form H2.
            timeSelection = "Year(h.sales_inv_ts) year_value,(month(h.sales_inv_ts)+5)/ 6" + " halfyear_value";
            timeGroup = "Year(h.sales_inv_ts),(month(h.sales_inv_ts)+5)/ 6";
            timeGroupAgg = "year_value,halfyear_value";
        } else if (dateFrequency.equals(DATE_FREQUENCE_QUARTER)) {
            timeLabel = "'Q' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast(quarter_value as CHAR(1)) "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " '/' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast(year_value as CHAR(4))";
            // Quarter 2 of year y sorts as y*10+2. Quarters only run from 1 to 4, so they never
            // reach the next year's values.
            timeSort = "(year_value*10 + quarter_value)";
            // (month+2)/3: month 3 gives 5/3 = 1 and month 4 gives 6/3 = 2. Months therefore fall
            // into quarters of three.
            timeSelection = "Year(h.sales_inv_ts) year_value,(month(h.sales_inv_ts)+2)/ 3" + " quarter_value";
            timeGroup = "Year(h.sales_inv_ts),(month(h.sales_inv_ts)+2)/ 3";
            timeGroupAgg = "year_value,quarter_value";
        } else if (dateFrequency.equals(DATE_FREQUENCE_TERTIAL)) {
            timeLabel = "'T' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast(tertial_value as CHAR(1)) "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " '/' "
                    + betriebsvergleichSqls.getDBConcatenator(isPlanet)
                    + " cast(year_value as CHAR(4))";
            timeSort = "(year_value*10 + tertial_value)";
            // (month+3)/4: month 4 gives 7/4 = 1, month 5 gives 8/4 = 2 and month 12 gives 15/4 =
            // 3. This yields three tertials of four months each.
            timeSelection = "Year(h.sales_inv_ts) year_value,(month(h.sales_inv_ts)+3)/ 4" + " tertial_value";
            timeGroup = "Year(h.sales_inv_ts),(month(h.sales_inv_ts)+3)/ 4";
            timeGroupAgg = "year_value,tertial_value";
        }

        BVReport report = new BVReport();
        // The period names and bounds are built in Java. They are passed to createModel, and the
        // per-period customer visits and work factors below reuse them.
        LinkedHashMap<String, FrequenceTimeRanges> timeRanges = this.getFrequenceTimeRanges(fromDt, toDt, dateFrequency);

        // createModel gets the same timeRanges. Its reportData holds the totals for the whole
        // range. Its frequenzDaten holds one entry per period, keyed by Date, so iteration follows
        // date order.
        BVReport.ReportModel m = report.createModel(c, posCd, fromDt, toDt, null, tenantNo, null, null, null, employeeNo, timeRanges);
        
        try {
            BVReport.BVModelData bvData = m.reportData;
            // A point of sale without a business unit entry gets empty figures.
            BVReport.Saloon globalData = bvData.bus.getOrDefault(posCd, report.new Saloon());

            // These totals feed the <p1> sections in salon mode. The employee branch replaces them
            // with the employee's own figures.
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

            // <p1> holds the figures for the whole range from fromDt to toDt.
            xmlPrintWriter.print("<p1>");

            // Salon mode writes the salon's categories, report-group structure, global figures and
            // both AMA and LMA totals with their employee counts.
            if (modus == 0) {
                this.printCategoryData(xmlPrintWriter, "categoryData", categories);
                this.printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                this.printStruktureDl(xmlPrintWriter, "serviceStructure_withcustomergroup_dl", categories);
                this.printGlobalData(xmlPrintWriter, "globalData", sif);

                this.printLmaAmaGlobalData(xmlPrintWriter, "ama-data", globalData);
                this.printLmaAmaGlobalData(xmlPrintWriter, "lma-data", globalData);
                if (modus == 0) {
                    // In salon mode the customer visits cover the whole range and are written
                    // without a period label, passed as null.
                    betriebsvergleichSqls.readCustomerVisits(xmlPrintWriter, c, "customerVisits",  tenantNo, posCd, fromDt, toDt, null);
                } else {
                    xmlPrintWriter.print("<customerVisits>");
                    betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c,  tenantNo, posCd, fromDt, toDt, modus, employeeNo, null);
                    xmlPrintWriter.print("</customerVisits>");
                }
            } else {
                // Replaces the salon figures by empty ones so that an employee without own data gets
                // empty sections instead of the salon values.
                sif = new SalesInvFigures();
                // The lookups go by point of sale and then by employee number. amaEmployees is
                // used for modus 1 and lmaEmployees otherwise. A map or entry that is missing
                // leaves the empty figures from above in place.
                categories = new HashMap<String, BVReport.Category>();
                if (bvData != null) {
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
                    this.printCategoryData(xmlPrintWriter, "categoryData", categories);
                    this.printStruktureDl(xmlPrintWriter, "serviceStructure_dl", categories);
                    this.printStruktureDl(xmlPrintWriter, "serviceStructure_withcustomergroup_dl", categories);
                    this.printGlobalData(xmlPrintWriter, "globalData", sif);

                    if (modus == 1) {
                        // Only the section matching the mode is written, with both employee counts
                        // fixed to 1 because the figures belong to a single employee.
                        this.printLmaOrAmaGlobalData(xmlPrintWriter, "ama-data", sif, 1, 1);
                    } else {
                        this.printLmaOrAmaGlobalData(xmlPrintWriter, "lma-data", sif, 1, 1);
                    }

                    // The reader writes the rows itself. The surrounding element is printed here
                    // because the reader gets no element name.
                    xmlPrintWriter.print("<customerVisits>");
                    betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c,  tenantNo, posCd, fromDt, toDt, modus, employeeNo, null);
                    xmlPrintWriter.print("</customerVisits>");
                }
            }

            xmlPrintWriter.print("</p1>");

            // <freqData> repeats the sections for each period. Its rows carry the period name as
            // label so they can be grouped by period.
            xmlPrintWriter.print("<freqData>");
            printModelFrequentData(xmlPrintWriter, m.frequenzDaten, posCd, modus, employeeNo);

            xmlPrintWriter.println("<customerVisits>");
            // timeRanges is a LinkedHashMap filled day by day, so the loop visits the periods in
            // date order. Each period's key is passed on as the row label.
            for (String key : timeRanges.keySet()) {
                FrequenceTimeRanges timeRange = timeRanges.get(key);
                if (modus == 0) {
                    betriebsvergleichSqls.readCustomerVisitsData(xmlPrintWriter, c, tenantNo, posCd,
                            timeRange.getFromDt(), timeRange.getToDt(), key);
                } else {
                    betriebsvergleichSqls.readCustomerVisitsForDataEmployee(xmlPrintWriter, c, tenantNo, posCd,
                            timeRange.getFromDt(), timeRange.getToDt(), modus, employeeNo, key);
                }
            }
            xmlPrintWriter.println("</customerVisits>");

            // AMA work factors are written in salon mode and for an operating employee (modus 1).
            if (modus == 0 || modus == 1) {
                xmlPrintWriter.println("<employeeWorkFactorAMA>");
                for (String key : timeRanges.keySet()) {
                    FrequenceTimeRanges timeRange = timeRanges.get(key);
                    betriebsvergleichSqls.readAMAEmployeeWorkingFactorData(xmlPrintWriter, c, tenantNo, posCd,
                            timeRange.getFromDt(), timeRange.getToDt(), modus, employeeNo, key);
                }
                xmlPrintWriter.println("</employeeWorkFactorAMA>");
            }

            // LMA work factors are written in salon mode and for a consulting employee (modus 2).
            if (modus == 0 || modus == 2) {
                xmlPrintWriter.println("<employeeWorkFactorLMA>");
                for (String key : timeRanges.keySet()) {
                    FrequenceTimeRanges timeRange = timeRanges.get(key);
                    betriebsvergleichSqls.readLMAEmployeeWorkingFactorData(xmlPrintWriter, c, tenantNo, posCd,
                            timeRange.getFromDt(), timeRange.getToDt(), modus, employeeNo, key);
                }
                xmlPrintWriter.println("</employeeWorkFactorLMA>");
            }

            xmlPrintWriter.print("</freqData>");

            // This is the only consumer of the SQL period fragments built above. Its output
            // follows </freqData> inside the caller's document.
            betriebsvergleichSqls.readAvailableFrequences(xmlPrintWriter, c, "frequences", tenantNo, posCd, fromDt, toDt, timeLabel, timeSort,
                timeGroup, timeSelection, timeGroupAgg);

        } catch (IOException e) {
            throw new TransactException(14, e);
        }
    }

    /**
     * Writes the per-period sections in a fixed order. Any exception ends the report with code
     * 14.
     */
    private void printModelFrequentData(XMLPrintWriter xmlPrintWriter, TreeMap<Date, BVReport.Frequences> frequenzDaten, String posCd, int modus,
            Integer employeeNo) throws IOException, TransactException {
        // Each section walks the same frequenzDaten map. Every period therefore appears in the
        // same order in all six sections.
        try {
            System.err.println("printModelFrequentData");
            this.printCategoryFreqData(xmlPrintWriter, posCd, "categoryData", frequenzDaten, modus, employeeNo);
            this.printStruktureDlFreqData(xmlPrintWriter, posCd, "serviceStructure_dl", frequenzDaten, modus, employeeNo);
            this.printStruktureDlFreqData(xmlPrintWriter, posCd, "serviceStructure_withcustomergroup_dl", frequenzDaten, modus, employeeNo);
            this.printGlobalDataFreqData(xmlPrintWriter, posCd, "globalData", frequenzDaten, modus, employeeNo);
            this.printLmaAmaFreqData(xmlPrintWriter, posCd, "ama-data", frequenzDaten, modus, employeeNo);
            this.printLmaAmaFreqData(xmlPrintWriter, posCd, "lma-data", frequenzDaten, modus, employeeNo);
        } catch (Exception e) {
            throw new TransactException(14, e);
        }
    }

    // /////////////////////////////
    // ////////////////////////////
    // PREPARE data structure
    // ///////////////////////////
    // ///////////////////////////

    private LinkedHashMap<String, FrequenceTimeRanges> getFrequenceTimeRanges(Date fromDt, Date toDt, String dateFrequency) {
        // Walks one day at a time from fromDt to toDt, both included. Each day goes into the range
        // named after its period, and each range runs from the first to the last day seen for it.
        // For Quarter, a range that starts inside Q1 and ends inside Q2 of year y gives "Q1/y"
        // from fromDt to the last Q1 day and "Q2/y" from the next day to toDt. If fromDt is after
        // toDt, the map is empty.
        LinkedHashMap<String, FrequenceTimeRanges> timeRanges = new LinkedHashMap<String, FrequenceTimeRanges>();

        Date runDt = fromDt;

        while (!runDt.after(toDt)) {
            String name = this.getDateAsFrequenceNm(runDt, dateFrequency);
            // The first day of a new period creates its range. Later days of the same period only
            // move its end date forward.
            FrequenceTimeRanges ftr = timeRanges.get(name);
            if (ftr == null) {
                ftr = new FrequenceTimeRanges(name, runDt, runDt);
                timeRanges.put(name, ftr);
            }
            ftr.setToDt(runDt);
            // Stepping by whole days relies on fromDt and toDt having had their time stripped.
            // With times left on, runDt could pass toDt before toDt's own day was counted.
            runDt = DateUtils.addDays(runDt, 1);
        }
        return timeRanges;
    }

    /**
     * Builds a period name for one day in the same format as the SQL label expressions in getData.
     * For example, month 7 of year y gives "07/y" for Month, "H2/y" for HalfYear, "Q3/y" for
     * Quarter and "T2/y" for Tertial.
     */
    private String getDateAsFrequenceNm(Date dt, String dateFrequency) {
        String name = "";
        // Calendar.getInstance uses the default time zone and locale. Year and month are therefore
        // those of the server's clock.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(dt);
        int year = c1.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get months 1 to 12. The SQL month()
        // function yields the same range.
        int month = c1.get(Calendar.MONTH) + 1;
        if (dateFrequency.equals(DATE_FREQUENCE_MONTH)) {
            if (month < 10) {
                name += "0";
            }
            name += month + "/" + year;
        } else if (dateFrequency.equals(DATE_FREQUENCE_HALFYEAR)) {
            int val = ((month + 5) / 6);
            name += "H" + val + "/" + year;
        } else if (dateFrequency.equals(DATE_FREQUENCE_QUARTER)) {
            int val = ((month + 2) / 3);
            name += "Q" + val + "/" + year;
        } else if (dateFrequency.equals(DATE_FREQUENCE_TERTIAL)) {
            int val = ((month + 3) / 4);
            name += "T" + val + "/" + year;
        }
        return name;
    }

    /**
     * Writes one row per period and category under the given element, labelled with the period
     * name. Periods with no entry for posCd are left out.
     */
    private void printCategoryFreqData(XMLPrintWriter xmlPrintWriter, String posCd, String name,
            TreeMap<Date, BVReport.Frequences> frequences, int modus, Integer employeeNo) throws IOException {
        xmlPrintWriter.println("<" + name + ">");

        for (Date dt : frequences.keySet()) {
            BVReport.Frequences freq = frequences.get(dt);
            if (freq.data != null) {
                if (freq.data.bus != null) {
                    if (freq.data.bus.get(posCd) != null) {

                        HashMap<String, BVReport.Category> categories = freq.data.bus.get(posCd).categories;
                        // In employee modes the salon categories are dropped first. A period in
                        // which the employee has no entry then yields no rows, rather than showing
                        // salon figures.
                        if (modus != 0) {
                            categories = null;
                        }
                        // The employee lookup runs only when the mode, employeeNo and the matching
                        // map agree. modus 1 reads amaEmployees and modus 2 reads lmaEmployees.
                        if (modus == 1 && employeeNo != null && freq.data.amaEmployees != null) {
                            if (freq.data.amaEmployees.get(posCd) != null) {
                                if (freq.data.amaEmployees.get(posCd).get(employeeNo) != null) {
                                    categories = freq.data.amaEmployees.get(posCd).get(employeeNo).categories;
                                }
                            }
                        } else if (modus == 2 && employeeNo != null && freq.data.lmaEmployees != null) {
                            if (freq.data.lmaEmployees.get(posCd) != null) {
                                if (freq.data.lmaEmployees.get(posCd).get(employeeNo) != null) {
                                    categories = freq.data.lmaEmployees.get(posCd).get(employeeNo).categories;
                                }
                            }
                        }
                        
                        if (categories != null) {
                            for (String catCd : categories.keySet()) {

                                xmlPrintWriter.println("<row>");

                                BVReport.Category cat = categories.get(catCd);

                                xmlPrintWriter.println("<label>"
                                        + XMLPrintWriter.quoteString(freq.freqTimeRange.getName()) + "</label>");

                                this.categoryToXml(xmlPrintWriter, catCd, cat);

                                xmlPrintWriter.println("</row>");

                            }
                        }
                    }
                }
            }
        }

        xmlPrintWriter.println("</" + name + ">");

    }

    /**
     * Writes the category code and its customer count and its services and products gross totals.
     * cat.k must be non-null.
     */
    private void categoryToXml(XMLPrintWriter xmlPrintWriter, String catCd, BVReport.Category cat) throws IOException {

        xmlPrintWriter.println("<item_report_category_cd>"
                + XMLPrintWriter.quoteString(catCd)
                + "</item_report_category_cd>");

        xmlPrintWriter.println("<amount_customer>" + cat.k.getCntCustomer() + "</amount_customer>");
        xmlPrintWriter.println("<r_total_services>" + cat.k.getTotalServicesGrossPrice() + "</r_total_services>");
        xmlPrintWriter.println("<r_total_products>" + cat.k.getTotalProductsGrossPrice() + "</r_total_products>");
    }

    /**
     * Writes the total figures of each category with no period label. categories must be non-null.
     * Rows follow HashMap iteration order, so their order is not fixed.
     */
    private void printCategoryData(XMLPrintWriter xmlPrintWriter, String name, HashMap<String, BVReport.Category> categories) throws IOException {
        xmlPrintWriter.println("<" + name + ">");

        for (String catCd : categories.keySet()) {

            xmlPrintWriter.println("<row>");

            BVReport.Category cat = categories.get(catCd);

            this.categoryToXml(xmlPrintWriter, catCd, cat);

            xmlPrintWriter.println("</row>");

        }

        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Writes one row per period that has an entry for posCd. A period where k ends up null still
     * gets a row with its label, but no figure elements.
     */
    private void printGlobalDataFreqData(XMLPrintWriter xmlPrintWriter, String posCd, String name,
            TreeMap<Date, BVReport.Frequences> frequences, int modus, Integer employeeNo) throws IOException {
        xmlPrintWriter.println("<" + name + ">");

        for (Date dt : frequences.keySet()) {
            BVReport.Frequences freq = frequences.get(dt);
            if (freq.data != null) {
                if (freq.data.bus != null) {
                    if (freq.data.bus.get(posCd) != null) {

                        SalesInvFigures k = freq.data.bus.get(posCd).k;
                        // In employee modes the salon figures are cleared, so a period without
                        // employee data shows no figures.
                        if (modus != 0) {
                            k = null;
                        }

                        if (modus == 1 && employeeNo != null && freq.data.amaEmployees != null) {
                            if (freq.data.amaEmployees.get(posCd) != null) {
                                if (freq.data.amaEmployees.get(posCd).get(employeeNo) != null) {
                                    k = freq.data.amaEmployees.get(posCd).get(employeeNo).k;
                                }
                            }
                        } else if (modus == 2 && employeeNo != null && freq.data.lmaEmployees != null) {
                            if (freq.data.lmaEmployees.get(posCd) != null) {
                                if (freq.data.lmaEmployees.get(posCd).get(employeeNo) != null) {
                                    k = freq.data.lmaEmployees.get(posCd).get(employeeNo).k;
                                }
                            }
                        }

                        xmlPrintWriter.println("<row>");

                        xmlPrintWriter.println("<label>" + XMLPrintWriter.quoteString(freq.freqTimeRange.getName()) + "</label>");

                        // globalDataToXml writes nothing when k is null, so only the label remains
                        // in that row.
                        this.globalDataToXml(xmlPrintWriter, k);

                        xmlPrintWriter.println("</row>");
                    }
                }
            }
        }

        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Writes working days, customers, the counts for customer groups 1 to 3, and the counts named
     * dl in total and per group. Nothing is written when k is null.
     */
    private void globalDataToXml(XMLPrintWriter xmlPrintWriter, SalesInvFigures k) throws IOException {
        if (k != null) {
            xmlPrintWriter.println("<cnt_working_days>" + k.getCntDay() + "</cnt_working_days>");
            xmlPrintWriter.println("<amount_customer>" + k.getCntCustomer() + "</amount_customer>");
            xmlPrintWriter.println("<r_amount_group1>" + k.getCntCG1() + "</r_amount_group1>");
            xmlPrintWriter.println("<r_amount_group2>" + k.getCntCG2() + "</r_amount_group2>");
            xmlPrintWriter.println("<r_amount_group3>" + k.getCntCG3() + "</r_amount_group3>");
            xmlPrintWriter.println("<r_cnt_dl>" + k.getCntDl() + "</r_cnt_dl>");
            xmlPrintWriter.println("<r_cnt_dl_cg1>" + k.getCntDlCG1() + "</r_cnt_dl_cg1>");
            xmlPrintWriter.println("<r_cnt_dl_cg2>" + k.getCntDlCG2() + "</r_cnt_dl_cg2>");
            xmlPrintWriter.println("<r_cnt_dl_cg3>" + k.getCntDlCG3() + "</r_cnt_dl_cg3>");
        }
    }

    /**
     * A single row with totals for the whole range. If k is null, the row is empty.
     */
    private void printGlobalData(XMLPrintWriter xmlPrintWriter, String name, SalesInvFigures k) throws IOException {
        xmlPrintWriter.println("<" + name + ">");

        xmlPrintWriter.println("<row>");

        this.globalDataToXml(xmlPrintWriter, k);

        xmlPrintWriter.println("</row>");

        xmlPrintWriter.println("</" + name + ">");

    }

    /**
     * Writes the two employee counts as given, followed by days, group counts and customers from
     * k. k must be non-null, because every call dereferences it.
     */
    private void lmaAmaDataToXml(XMLPrintWriter xmlPrintWriter, SalesInvFigures k, Integer cntEmp, Integer cntEmplWf)
            throws IOException {
        xmlPrintWriter.println("<r_cnt_employee>" + cntEmp + "</r_cnt_employee>");
        xmlPrintWriter.println("<r_cnt_employee_wf>" + cntEmplWf + "</r_cnt_employee_wf>");
        xmlPrintWriter.println("<r_cnt_dt>" + k.getCntDay() + "</r_cnt_dt>");
        xmlPrintWriter.println("<r_amount_group1>" + k.getCntCG1() + "</r_amount_group1>");
        xmlPrintWriter.println("<r_amount_group2>" + k.getCntCG2() + "</r_amount_group2>");
        xmlPrintWriter.println("<r_amount_group3>" + k.getCntCG3() + "</r_amount_group3>");
        xmlPrintWriter.println("<r_amount_customer>" + k.getCntCustomer() + "</r_amount_customer>");
    }

    /**
     * Wraps lmaAmaDataToXml in the named element with a single row.
     */
    private void printLmaOrAmaGlobalData(XMLPrintWriter xmlPrintWriter, String name, SalesInvFigures sif,
            Integer cntEmp, Integer cntEmplWf) throws IOException {

        xmlPrintWriter.println("<" + name + ">");

        xmlPrintWriter.println("<row>");

        this.lmaAmaDataToXml(xmlPrintWriter, sif, cntEmp, cntEmplWf);

        xmlPrintWriter.println("</row>");

        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Writes the "ama-data" or "lma-data" rows per period, choosing the source by the name prefix.
     * In salon mode the figures and employee counts come from the salon's amaFigure or lmaFigure.
     * In employee modes the counts are 1 and only the section matching the mode gets the
     * employee's figures. For example, modus 1 finds figures for "ama-data", while "lma-data"
     * keeps k null.
     */
    private void printLmaAmaFreqData(XMLPrintWriter xmlPrintWriter, String posCd, String name,
            TreeMap<Date, BVReport.Frequences> frequences, int modus, Integer employeeNo) throws IOException {
        System.err.println("printLmaAmaFreqData: " + modus);
        xmlPrintWriter.println("<" + name + ">");

        for (Date dt : frequences.keySet()) {
            BVReport.Frequences freq = frequences.get(dt);
            if (freq.data != null) {
                if (freq.data.bus != null) {
                    if (freq.data.bus.get(posCd) != null) {
                        System.err.println("printLmaAmaFreqData: freq.data.bus.get(posCd) available");
                        Integer cntEmp = 1;
                        Integer cntEmplWf = 1;
                        SalesInvFigures k = null;

                        if (modus == 0 && name.startsWith("ama")) {
                            cntEmp = freq.data.bus.get(posCd).countAmaEmployees;
                            cntEmplWf = freq.data.bus.get(posCd).countAmaEmployeesWF;
                            k = freq.data.bus.get(posCd).amaFigure;
                        } else if (modus == 0 && name.startsWith("lma")) {
                            k = freq.data.bus.get(posCd).lmaFigure;
                            cntEmp = freq.data.bus.get(posCd).countLmaEmployees;
                            cntEmplWf = freq.data.bus.get(posCd).countLmaEmployeesWF;
                        }
                        // Resets the mode 0 choice for employee modes. Salon AMA or LMA figures
                        // are never shown in an employee view.
                        if (modus != 0) {
                            k = null;
                            cntEmp = 1;
                            cntEmplWf = 1;
                        }

                        if (modus == 1 && employeeNo != null && freq.data.amaEmployees != null) {
                            if (freq.data.amaEmployees.get(posCd) != null) {
                                if (freq.data.amaEmployees.get(posCd).get(employeeNo) != null) {
                                    if (name.startsWith("ama")) {
                                        k = freq.data.amaEmployees.get(posCd).get(employeeNo).k;
                                    }
                                }
                            }
                        } else if (modus == 2 && employeeNo != null && freq.data.lmaEmployees != null) {
                            if (freq.data.lmaEmployees.get(posCd) != null) {
                                if (freq.data.lmaEmployees.get(posCd).get(employeeNo) != null) {
                                    if (name.startsWith("lma")) {
                                        k = freq.data.lmaEmployees.get(posCd).get(employeeNo).k;
                                    }
                                }
                            }
                        }

                        xmlPrintWriter.println("<row>");

                        // The label and figures are written only when k is set. lmaAmaDataToXml
                        // needs a non-null k.
                        if (k != null) {
                            System.err.println("printLmaAmaFreqData: k is null " 
                                            + modus 
                                            + " - " + freq.freqTimeRange.getName()
                                            + " - " + k.getCntCustomer()
                                            + " " + cntEmp + " " + cntEmplWf
                                    );
                            xmlPrintWriter.println("<label>" + XMLPrintWriter.quoteString(freq.freqTimeRange.getName()) + "</label>");

                            this.lmaAmaDataToXml(xmlPrintWriter, k, cntEmp, cntEmplWf);
                        } else {
                            System.err.println("printLmaAmaFreqData: k is null " + modus);
                        }

                        xmlPrintWriter.println("</row>");
                    }
                }
            }
        }

        xmlPrintWriter.println("</" + name + ">");
    }

    /**
     * Picks the salon's AMA or LMA totals and employee counts by the name prefix. Any name not
     * starting with "ama" takes the LMA values. globalData must be non-null.
     */
    private void printLmaAmaGlobalData(XMLPrintWriter xmlPrintWriter, String name, BVReport.Saloon globalData) throws IOException {

        Integer cntEmp = 1;
        Integer cntEmplWf = 1;
        SalesInvFigures sif;

        if (name.startsWith("ama")) {
            cntEmp = globalData.countAmaEmployees;
            cntEmplWf = globalData.countAmaEmployeesWF;
            sif = globalData.amaFigure;
        } else {
            sif = globalData.lmaFigure;
            cntEmp = globalData.countLmaEmployees;
            cntEmplWf = globalData.countLmaEmployeesWF;
        }

        this.printLmaOrAmaGlobalData(xmlPrintWriter, name, sif, cntEmp, cntEmplWf);
    }

    /**
     * Like printCategoryFreqData, but each category contributes one row per report group. Each row
     * holds the period label plus the rows written by printStruktureDlToXml.
     */
    private void printStruktureDlFreqData(XMLPrintWriter xmlPrintWriter, String posCd, String name,
            TreeMap<Date, BVReport.Frequences> frequences, int modus, Integer employeeNo) throws IOException {
        xmlPrintWriter.println("<" + name + ">");

        for (Date dt : frequences.keySet()) {
            BVReport.Frequences freq = frequences.get(dt);
            if (freq.data != null) {
                if (freq.data.bus != null) {
                    if (freq.data.bus.get(posCd) != null) {

                        HashMap<String, BVReport.Category> categories = freq.data.bus.get(posCd).categories;
                        // Employee modes drop the salon categories first, so the output shows only
                        // the employee's report groups or nothing.
                        if (modus != 0) {
                            categories = null;
                        }
                        
                        if (modus == 1 && employeeNo != null && freq.data.amaEmployees != null) {
                            if (freq.data.amaEmployees.get(posCd) != null) {
                                if (freq.data.amaEmployees.get(posCd).get(employeeNo) != null) {
                                    categories = freq.data.amaEmployees.get(posCd).get(employeeNo).categories;
                                }
                            }
                        } else if (modus == 2 && employeeNo != null && freq.data.lmaEmployees != null) {
                            if (freq.data.lmaEmployees.get(posCd) != null) {
                                if (freq.data.lmaEmployees.get(posCd).get(employeeNo) != null) {
                                    categories = freq.data.lmaEmployees.get(posCd).get(employeeNo).categories;
                                }
                            }
                        } 
                        
                        
                        if (categories != null) {
                            for (String catCd : categories.keySet()) {

                                xmlPrintWriter.println("<row>");

                                BVReport.Category cat = categories.get(catCd);

                                xmlPrintWriter.println("<label>"
                                                + XMLPrintWriter.quoteString(freq.freqTimeRange.getName())
                                                + "</label>");

                                this.printStruktureDlToXml(xmlPrintWriter, catCd, cat);

                                xmlPrintWriter.println("</row>");

                            }
                        }
                    }
                }
            }
        }

        xmlPrintWriter.println("</" + name + ">");

    }

    /**
     * Writes the report-group rows of every category for the whole range, without a period label.
     * categories must be non-null.
     */
    private void printStruktureDl(XMLPrintWriter xmlPrintWriter, String name, HashMap<String, BVReport.Category> categories) throws IOException {
        xmlPrintWriter.println("<" + name + ">");

        for (String catCd : categories.keySet()) {

            BVReport.Category cat = categories.get(catCd);

            this.printStruktureDlToXml(xmlPrintWriter, catCd, cat);
        }

        xmlPrintWriter.println("</" + name + ">");
    }

    private void printStruktureDlToXml(XMLPrintWriter xmlPrintWriter, String catCd, BVReport.Category cat) throws IOException {

        // A category without report groups contributes no rows.
        if (cat.reportGroups == null) {
            return;
        }

        // Each report group becomes one row with its category code, its group code and its dl
        // counts in total and for groups 1 to 3. rg.k must be non-null.
        for (String repGroupCd : cat.reportGroups.keySet()) {
            BVReport.ReportGroup rg = cat.reportGroups.get(repGroupCd);

            xmlPrintWriter.println("<row>");

            xmlPrintWriter.println("<item_report_category_cd>"
                     + XMLPrintWriter.quoteString(catCd)
                     + "</item_report_category_cd>");

            xmlPrintWriter.println("<item_report_group_cd>"
                   + XMLPrintWriter.quoteString(repGroupCd)
                   + "</item_report_group_cd>");

            xmlPrintWriter.println("<item_report_group_nm>"
                            + XMLPrintWriter.quoteString(repGroupCd)
                            + "</item_report_group_nm>");

            xmlPrintWriter.println("<cnt_dl>" + rg.k.getCntDl() + "</cnt_dl>");
            xmlPrintWriter.println("<cnt_dl_g1>" + rg.k.getCntDlCG1() + "</cnt_dl_g1>");
            xmlPrintWriter.println("<cnt_dl_g2>" + rg.k.getCntDlCG2() + "</cnt_dl_g2>");
            xmlPrintWriter.println("<cnt_dl_g3>" + rg.k.getCntDlCG3() + "</cnt_dl_g3>");

            xmlPrintWriter.println("</row>");
        }
    }

}
