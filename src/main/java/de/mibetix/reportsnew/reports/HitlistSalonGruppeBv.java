/*
 * Ranks salons by gross revenue as XML for a date range and for the same range a year earlier.
 * printXml checks the date parameters, opens one connection and calls getData2 once per period,
 * inside sumBuRevenueSalon and sumPrevYearBuRevenueSalon elements. getData2 builds a
 * SalesInvReportSaloon model limited by the businessunit filter, turns each salon in its bus map
 * into a RowData and prints the rows highest total first. The login name is kept in an instance
 * field that getData2 reads, so printXml sets it before each getData2 call.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.FilterSqlObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.rl.obj.json.transaction.IResponder;

public class HitlistSalonGruppeBv implements IReportTransaction {

	/**
	 * One output row per salon; the businessunit numbers come straight from the salon data, with
	 * no extra query.
	 */
	private class RowData implements Comparable<RowData>{

		Integer companyNo;
		Integer departmentNo;
		Integer businessunitNo;
		String posCd;

		@Override
		public int compareTo(RowData o) {
			if(total > o.total)
				return 1;
			else if(total < o.total)
				return -1;
			// equal totals: keep distinct salons apart in the sorted set
			if(posCd == null || o.posCd == null)
				return posCd == null ? (o.posCd == null ? 0 : -1) : 1;
			return posCd.compareTo(o.posCd);
		}

		
		double total = 0;
		int cntCustomer = 0;
		double r_rebate = 0;
		double totalPerCustomer = 0;
		/**
		 * r_rebate sums discount and rebate, e.g. 12.5 and 7.5 give 20.0; customer count and gross
		 * per customer come from the salon's k aggregate.
		 */
		public void setData(SalesInvReportSaloon.Saloon posSalesInvData) {
			companyNo = posSalesInvData.companyNo;
			departmentNo = posSalesInvData.departmentNo; 
			businessunitNo = posSalesInvData.businessunitNo; 
			posCd = posSalesInvData.posCd;
			
			total = posSalesInvData.gross; 
			r_rebate = posSalesInvData.discount + posSalesInvData.rebate;
			cntCustomer = posSalesInvData.k.getCntCustomer();
			totalPerCustomer = posSalesInvData.k.getTotalGrossPricePerCustomer();
		}
	}

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");


	boolean isPlanet;

	private Integer tenantNo;
	private String userLoginNm;

	@Override
	public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
		return null;
	}

	@Override
	public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException {

		isPlanet = response.getProperty("is-planet", false);

		// Missing or non-Date values abort with code 14, and a missing @TODATE gives a one-day
		// range.
		if (parameters.get("@DATE") == null) 
			throw new TransactException(14, "no DATE");
		if (!(parameters.get("@DATE") instanceof Date)) 
			throw new TransactException(14, "DATE not of Type Date");

		Date fromDate = DateUtils.stripTime((Date) (parameters.get("@DATE")));
		
		Date toDate;
		if (parameters.get("@TODATE") == null) {
			toDate = fromDate;
		} else if (!(parameters.get("@TODATE") instanceof Date)) 
			throw new TransactException(14, "TODATE not of Type Date");
		else {
			toDate = DateUtils.stripTime((Date) parameters.get("@TODATE"));
		}
		
		// Both ends of the comparison range move back twelve months.
		Date fromCompareDate = DateUtils.addMonths(fromDate, -12);
		Date toCompareDate = DateUtils.addMonths(toDate, -12);
		
		String posCd = (String) parameters.get("@POS_CD");
		posCd = null; // the given pos is ignored; selection goes through the businessunit filter
		
		
		
		userLoginNm = "-";
		if (parameters.containsKey("@USER_LOGIN_NM")) 
			userLoginNm = (String) parameters.get("@USER_LOGIN_NM");

		// Must be non-null, since posCd is forced to null above and getData2 rejects both being
		// null.
		Object cdbuFilter = parameters.get("@BUSINESSUNIT_FILTER");

		Connection c = null;
		try {
			c = response.openConnection();

			this.tenantNo = response.getIntProperty("tenant-no", 1);
	
			// Both calls share the one connection; the current period is written before the
			// previous-year period.
			xmlPrintWriter.println("<sumBuRevenueSalon>");
			this.getData2(xmlPrintWriter, c, this.tenantNo, posCd, userLoginNm, fromDate, toDate, this.isPlanet, cdbuFilter);
			xmlPrintWriter.println("</sumBuRevenueSalon>");

			xmlPrintWriter.println("<sumPrevYearBuRevenueSalon>");
			this.getData2(xmlPrintWriter, c, this.tenantNo, posCd, userLoginNm, fromCompareDate, toCompareDate, this.isPlanet, cdbuFilter);
			xmlPrintWriter.println("</sumPrevYearBuRevenueSalon>");
			
		} catch (ClassNotFoundException e) {
			throw new TransactException(14, e);
		} catch (SQLException e) {
			throw new TransactException(14, e);
		} catch (NamingException e) {
			throw new TransactException(14, e);
		} finally {
			if(c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		

	}

	
	
	public void getData2(XMLPrintWriter xmlPrintWriter, Connection connection, Integer tenantNo, String posCd, String userLogin, Date fromDt, Date toDt, boolean isPlanet, Object cdbuFilter) throws TransactException {
		// Only the cdbuFilter branch can be met when called from printXml.
		if ((posCd == null) && (cdbuFilter == null)) 
			throw new TransactException(14, "Missing posCd or cdbuFilter");
		FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql("h", cdbuFilter);
		
		SalesInvReportSaloon report = new SalesInvReportSaloon();
		// The userLoginNm field is passed here, not the userLogin argument.
		SalesInvReportSaloon.ReportModel m = report.createModel(connection, posCd, fromDt, toDt, userLoginNm, tenantNo, null, filterSqlObject);
		
		
		try {
			
			// Any failure while building or writing rows becomes code 14.
			TreeSet<RowData> resultList = createRowData2(m.bus);

			xmlPrintWriter.println("<data>");
			writeResultListToOutput(xmlPrintWriter, resultList);
			xmlPrintWriter.println("</data>");
			
		} catch (Exception e) {
			throw new TransactException(14, e);
		}
	}

	private TreeSet<RowData> createRowData2(
			TreeMap<String, SalesInvReportSaloon.Saloon> posData) {

		// The map is walked in key order, but the output order comes from compareTo alone.
		TreeSet<RowData> sortedResults = new TreeSet<RowData>();
		for(String key : posData.keySet()) {
			SalesInvReportSaloon.Saloon posCdData = posData.get(key);
			RowData rowData = new RowData();
			rowData.setData(posCdData);
			sortedResults.add(rowData);
		}
		return sortedResults;
	}

	
	private void printDataRow(XMLPrintWriter xmlPrintWriter, RowData rowData) throws IOException {
		// Builds the whole row in one buffer with CRLF line ends and writes it with a single
		// println, so an extra line break follows the closing row tag; null numbers print as the
		// text null.
		StringBuffer sb = new StringBuffer();
		sb.append("<row>\r\n");
		sb.append("<r_pos_cd>" + rowData.posCd + "</r_pos_cd>\r\n");

		sb.append(
				"<r_company_no>" + rowData.companyNo + "</r_company_no>\r\n");
		sb.append("<r_department_no>" + rowData.departmentNo + "</r_department_no>\r\n");
		sb.append("<r_businessunit_no>" + rowData.businessunitNo + "</r_businessunit_no>\r\n");
		
		sb.append(
				"<r_total>" + rowData.total + "</r_total>\r\n");
		
		sb.append(
				"<r_amount_customer>" + rowData.cntCustomer + "</r_amount_customer>\r\n");
		sb.append(
				"<r_total_per_customer>" + rowData.totalPerCustomer + "</r_total_per_customer>\r\n");
		sb.append(
				"<r_rebate>" + rowData.r_rebate + "</r_rebate>\r\n");

		sb.append("</row>\r\n");
		xmlPrintWriter.println(sb.toString());
	}
	
	private void writeResultListToOutput(XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList)
			throws IOException {
		// descendingSet prints the largest total first.
		for (RowData row : resultList.descendingSet())
			printDataRow(xmlPrintWriter, row);
	}
	


	
	
}
