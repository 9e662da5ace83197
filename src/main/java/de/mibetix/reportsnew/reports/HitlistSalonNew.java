/*
 * Builds a salon hitlist report as XML for a date range and for the same range twelve months
 * earlier. printXml checks the request parameters, opens one connection and calls getData2 once
 * per period on that connection. getData2 loads sales-invoice datasets, turns them into
 * employee-level and pos_cd-level figures, and reads company and department numbers from
 * businessunits. createRowData2 sums employee figures per pos_cd into RowData and divides the rate
 * figures by the employee count, then the rows are written in descending order followed by
 * per-pos_cd summary rows. Fields set in printXml hold request state shared by both getData2
 * calls.
 */
package de.mibetix.reportsnew.reports;

import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.reportsnew.DataMap;
import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.ReportDataSet;
import de.mibetix.reportsnew.cus.CreateSalesInvReportData;
import de.mibetix.reportsnew.cus.EmployeeLevelSiFiguresData;
import de.mibetix.reportsnew.cus.HandleSalesInvRevenue;
import de.mibetix.reportsnew.cus.PosCdLevelSiFiguresData;
import de.mibetix.reportsnew.definitions.DataSetDefinitionCreator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.obj.util.DateUtils;
import net.obj.util.SqlUtils;
import net.rl.obj.json.transaction.IResponder;
import net.spa.tools.DoubleUtils;

public class HitlistSalonNew implements IReportTransaction {

	/**
	 * One row per pos_cd: absolute totals are summed from employee entries, rate figures are
	 * summed and then divided per employee in createCombinedValues.
	 */
	private class RowData implements Comparable<RowData> {
		Integer tenantNo;
		Integer companyNo;
		Integer departmentNo;
		String posCd;

		@Override
		public int compareTo( RowData o ) {
			// Sorts ascending by totalPerDayPerMa, so writeResultListToOutput walks the set
			// backwards to put the best salon first.
			if( this.totalPerDayPerMa > o.totalPerDayPerMa ) {
				return 1;
			} else if( this.totalPerDayPerMa < o.totalPerDayPerMa ) {
				return -1;
			}
			// equal figures: order by pos_cd so that the TreeSet keeps every salon
			if( this.posCd == null ) {
				// A null posCd sorts before any non-null one; two null posCds compare equal, so
				// the TreeSet keeps only the first of them.
				return o.posCd == null ? 0 : -1;
			}
			if( o.posCd == null ) {
				return 1;
			}
			// Example: two salons both at 120.5 per day per employee, with posCd "10" and "20",
			// order as "10" then "20" and both stay in the set.
			return this.posCd.compareTo( o.posCd );
		}

		double total = 0;
		double totalServices = 0;
		double totalProducts = 0;
		double totalG1Services = 0;
		double totalG2Services = 0;
		double totalG3Services = 0;

		int cntEmployees;

		double totalPerCustomer = 0;
		double cntCustomerPerDay = 0;
		double totalPerDay = 0;
		double totalServicesPerDay = 0;
		double totalProductsPerDay = 0;

		double totalPerCustomerPerMa = 0;
		double cntCustomerPerDayPerMa = 0;
		double totalPerDayPerMa = 0;
		double totalServicesPerDayPerMa = 0;
		double totalProductsPerDayPerMa = 0;

		/**
		 * With cntEmployees 0 the PerMa fields keep their initial 0, so such salons land at the
		 * low end of the ranking. Example: totalPerDay 900 and 3 employees gives totalPerDayPerMa
		 * 300, subject to how DoubleUtils.divide rounds with its third argument.
		 */
		public void createCombinedValues() {
			if( this.cntEmployees > 0 ) {
				double cntEmployeesAsDouble = this.cntEmployees;

				this.cntCustomerPerDayPerMa = DoubleUtils.divide( this.cntCustomerPerDay,
				        cntEmployeesAsDouble, 100 );
				this.totalPerCustomerPerMa = DoubleUtils.divide( this.totalPerCustomer,
				        cntEmployeesAsDouble, 100 );
				this.totalPerDayPerMa = DoubleUtils.divide( this.totalPerDay,
				        cntEmployeesAsDouble, 100 );
				this.totalServicesPerDayPerMa = DoubleUtils.divide( this.totalServicesPerDay,
				        cntEmployeesAsDouble, 100 );
				this.totalProductsPerDayPerMa = DoubleUtils.divide( this.totalProductsPerDay,
				        cntEmployeesAsDouble, 100 );
			}

		}

		/**
		 * Absolute totals are added unchanged, while per-customer and per-day figures are scaled
		 * by workfactor first. Example: totalPerDay 400 with workfactor 0.5 adds 200.
		 */
		public void addData( PosEmployeeSalesInvsData posSalesInvData, double workfactor ) {
			this.total += posSalesInvData.total;
			this.totalServices += posSalesInvData.totalServices;
			this.totalProducts += posSalesInvData.totalProducts;
			this.totalG1Services += posSalesInvData.totalG1Services;
			this.totalG2Services += posSalesInvData.totalG2Services;
			this.totalG3Services += posSalesInvData.totalG3Services;

			this.totalPerCustomer += DoubleUtils.multiply( posSalesInvData.totalPerCustomer,
			        workfactor, 100 );
			this.cntCustomerPerDay += DoubleUtils.multiply( posSalesInvData.cntCustomerPerDay,
			        workfactor, 100 );
			this.totalPerDay += DoubleUtils.multiply( posSalesInvData.totalPerDay, workfactor, 100 );
			this.totalServicesPerDay += DoubleUtils.multiply( posSalesInvData.totalServicesPerDay,
			        workfactor, 100 );
			this.totalProductsPerDay += DoubleUtils.multiply( posSalesInvData.totalProductsPerDay,
			        workfactor, 100 );
		}

		/**
		 * Same accumulation from the Kennzahlen figures; the per-day and per-customer values are
		 * added exactly as the getters return them, with no weighting applied here.
		 */
		public void addData( EmployeeLevelSiFiguresData posSalesInvData ) {
			this.total += posSalesInvData.getKennzahlen().getTotalGrossPrice();
			this.totalServices += posSalesInvData.getKennzahlen().getTotalServicesGrossPrice();
			this.totalProducts += posSalesInvData.getKennzahlen().getTotalProductsGrossPrice();
			this.totalG1Services += posSalesInvData.getKennzahlen().getTotalCG1ServicesGrossPrice();
			this.totalG2Services += posSalesInvData.getKennzahlen().getTotalCG2ServicesGrossPrice();
			this.totalG3Services += posSalesInvData.getKennzahlen().getTotalCG3ServicesGrossPrice();

			this.totalPerCustomer += posSalesInvData.getKennzahlen().getTotalGrossPriceWFPerCustomer();
			this.cntCustomerPerDay += posSalesInvData.getKennzahlen().getCustomerWFPerDay();
			this.totalPerDay += posSalesInvData.getKennzahlen().getTotalGrossPriceWFPerDay();
			this.totalServicesPerDay += posSalesInvData.getKennzahlen()
			        .getTotalServiceGrossPriceWFPerDay();
			this.totalProductsPerDay += posSalesInvData.getKennzahlen()
			        .getTotalProductGrossPriceWFPerDay();
		}

	}

	SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd" );
	public static final int VIEW_MODE_SALON = 1;
	public static final int VIEW_MODE_EMPLOYEE = 2;

	/**
	 * Produces nothing; this report only writes its output through printXml.
	 */
	@Override
	public String createXml( final IResponder response, final LinkedHashMap<String, Object> parameters )
	        throws TransactException {
		return null;
	}

	boolean isPlanet;

	private String employeeMode;

	private Integer tenantNo;

	private String userLoginNm;

	@Override
	public void printXml( IResponder response, XMLPrintWriter xmlPrintWriter,
	        LinkedHashMap<String, Object> parameters ) throws TransactException, IOException {
		this.isPlanet = response.getProperty( "is-planet", false );

		if( parameters.get( "@DATE" ) == null ) {
			throw new TransactException( 14,
			        "no DATE" );

		}

		// A present but non-Date value is rejected here rather than failing later in a cast.
		if( !(parameters.get( "@DATE" ) instanceof Date) ) {
			throw new TransactException( 14,
			        "DATE not of Type Date" );
		}
		// Time of day is stripped so the range covers whole days.
		Date dt = DateUtils.stripTime( (Date) parameters.get( "@DATE" ) );
		Date todt = null;
		if( parameters.get( "@TODATE" ) == null ) {
			todt = dt; // kein Enddatum angegeben, also ermittle nur einen Tag

		} else {
			if( !(parameters.get( "@TODATE" ) instanceof Date) ) {
				throw new TransactException( 14,
				        "TODATE not of Type Date" );
			}
			todt = DateUtils.stripTime( (Date) parameters.get( "@TODATE" ) );

		}
		// The comparison period is the same range shifted back twelve months. For example, a March
		// range is compared with March of the year before.
		Date dtBefore = DateUtils.addMonths( dt, -12 );
		Date todtBefore = DateUtils.addMonths( todt, -12 );

		String posCd = (String) parameters.get( "@POS_CD" );
		posCd = null; // pos_cd filter is not applied
		// A missing key and a key mapped to null are both rejected by the check below.
		if( parameters.containsKey( "@EMPLOYEE_MODE" ) ) {
			this.employeeMode = (String) parameters.get( "@EMPLOYEE_MODE" );
		} else {
			this.employeeMode = null; // EMPLOYEE_MODE not set
		}
		if( this.employeeMode == null ) {
			throw new TransactException( 14,
			        "no employeeMode" ); // EMPLOYEE_MODE not set
		}

		// "-" is used only when the key is absent; a key present with a null value leaves
		// userLoginNm null.
		this.userLoginNm = "-";
		if( parameters.containsKey( "@USER_LOGIN_NM" ) ) {

			this.userLoginNm = (String) parameters.get( "@USER_LOGIN_NM" );
		}

		// Because posCd is always null at this point, this filter must be supplied, or getData2
		// throws code 14.
		final Object cdbuFilter = parameters.get( "@BUSINESSUNIT_FILTER" );

		Connection c = null;
		try {
			c = response.openConnection();
			// Tenant 1 is used when the responder has no tenant-no property.
			this.tenantNo = response.getIntProperty( "tenant-no", 1 );
			xmlPrintWriter.println( "<period>" );
			// Output order is fixed: the requested period inside period, then the earlier period
			// inside compareperiod, both on the same connection and writer.
			this.getData2( xmlPrintWriter, c, this.tenantNo, posCd, this.userLoginNm,
			        this.employeeMode, dt, todt, this.isPlanet, cdbuFilter );
			xmlPrintWriter.println( "</period>" );
			xmlPrintWriter.println( "<compareperiod>" );
			this.getData2( xmlPrintWriter, c, this.tenantNo, posCd, this.userLoginNm,
			        this.employeeMode, dtBefore, todtBefore, this.isPlanet, cdbuFilter );
			xmlPrintWriter.println( "</compareperiod>" );
		} catch( ClassNotFoundException e ) {
			throw new TransactException( 14, e );
		} catch( SQLException e ) {
			throw new TransactException( 14, e );
		} catch( NamingException e ) {
			throw new TransactException( 14, e );
		} finally {
			if( c != null ) {
				try {
					// A failed close is only printed, so it does not replace an exception already
					// thrown from the try block.
					c.close();
				} catch( SQLException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes one period: data holds the ranked salon rows and sumdata holds the pos_cd-level
	 * figures. At least one of posCd or cdbuFilter must be non-null.
	 */
	public void getData2( XMLPrintWriter xmlPrintWriter, Connection connection,
	        Integer tenantNo, String posCd, String userLogin, String employeeMode, Date fromDt,
	        Date toDt, boolean isPlanet, Object cdbuFilter ) throws TransactException {

		if( posCd == null && cdbuFilter == null ) {
			throw new TransactException( 14,
			        "Missing posCd or cdbuFilter" );
		}

		final ReportDataSet rds = new ReportDataSet();
		// The filter is built for the table alias "h".
		final FilterSqlObject filterSqlObject = FilterSqlObject.getFilterSql( "h", cdbuFilter );

		HashMap<String, DataMap> maps = new HashMap<String, DataMap>();
		try {
			// On ParseException the stack trace is printed and the empty map created above is
			// passed on.
			maps = rds.call( connection, DataSetDefinitionCreator
			        .createSalesInvDefinitions( employeeMode, userLogin, posCd, tenantNo, null,
			                fromDt, toDt, filterSqlObject ) );
		} catch( ParseException e1 ) {
			e1.printStackTrace();
		}

		final HandleSalesInvRevenue hRev = new HandleSalesInvRevenue();
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			// The revenue handler must transform the maps before CreateSalesInvReportData reads
			// them. The employee mode must be set before handleDataSets.
			maps = hRev.handleDataSets( maps );
			final CreateSalesInvReportData cds = new CreateSalesInvReportData();
			cds.setEmployeeMode( employeeMode );
			cds.handleDataSets( maps );

			// Business units are looked up for the whole tenant and keyed by pos_cd, independent
			// of the date range.
			final String sql = this.getSqlBusinessunits();
			ps = connection.prepareStatement( sql );
			this.setPreparedStatementParamsBusinessunits( ps, tenantNo );
			r = ps.executeQuery();
			final HashMap<String, BusinessunitData> posBusinessunitData = this
			        .handleResultBusinessunit( r );

			// The lookup statement is closed before output starts; the finally block calls close
			// again on the same objects.
			SqlUtils.close( r );
			SqlUtils.close( ps );

			final TreeSet<RowData> resultList = this.createRowData2(
			        cds.getEmployeeData(), cds.getPosCdData(), posBusinessunitData );
			xmlPrintWriter.println( "<data>" );
			this.writeResultListToOutput( xmlPrintWriter, resultList );
			xmlPrintWriter.println( "</data>" );
			xmlPrintWriter.println( "<sumdata>" );
			// Summary rows follow HashMap iteration order, not the ranking.
			this.writeResultListToOutput( xmlPrintWriter, cds.getPosCdData() );

			xmlPrintWriter.println( "</sumdata>" );
		} catch( Exception e ) {
			throw new TransactException( 14, e );
		} finally {
			SqlUtils.close( r );
			SqlUtils.close( ps );
		}
	}

	/**
	 * Two passes. The first merges employee entries into one RowData per pos_cd. The second
	 * attaches employee counts and business unit data, computes the ratios and inserts each row
	 * into the sorted set.
	 */
	private TreeSet<RowData> createRowData2(
	        final HashMap<String, EmployeeLevelSiFiguresData> posEmployeeSalesInvsData,
	        final HashMap<String, PosCdLevelSiFiguresData> posData,
	        HashMap<String, BusinessunitData> posBusinessunitData ) {
		LinkedHashMap<String, RowData> resultList = new LinkedHashMap<String, RowData>();

		for( String key : posEmployeeSalesInvsData.keySet() ) {
			EmployeeLevelSiFiguresData posSalesInvData = posEmployeeSalesInvsData
			        .get( key );

			// Grouping uses posCd alone as the key, so every employee entry with the same pos_cd
			// adds into one row.
			String resultKey = posSalesInvData.getPosCd();
			RowData rowData = resultList.get( resultKey );
			if( rowData == null ) {
				rowData = new RowData();
				rowData.tenantNo = posSalesInvData.getTenantNo();
				rowData.posCd = posSalesInvData.getPosCd();
				resultList.put( resultKey, rowData );
			}
			rowData.addData( posSalesInvData );

		}

		TreeSet<RowData> sortedResults = new TreeSet<RowData>();

		for( String key : resultList.keySet() ) {
			RowData rowData = resultList.get( key );
			// pos_cd-level figures are keyed as tenant and pos_cd joined by a semicolon, for
			// example tenant 1 and pos_cd "0815" give "1;0815".
			final String posKey = rowData.tenantNo.intValue() + ";" + rowData.posCd;

			int employeeCnt = 0;
			// posData needs an entry for each such key; a missing one throws NullPointerException
			// on the next line, which getData2 wraps as code 14.
			PosCdLevelSiFiguresData posCdData = posData.get( posKey );
			Integer empCnt = posCdData.getCntEmployeesWF();
			// A null weighted employee count is treated as 0, which leaves every PerMa figure at
			// 0.
			if( (empCnt != null) ) {
				employeeCnt = empCnt;
			}
			rowData.cntEmployees = employeeCnt;
			System.err.println( "posKey " + posKey + " " + employeeCnt );
			BusinessunitData buData = posBusinessunitData.get( rowData.posCd );
			// Without a matching business unit, companyNo and departmentNo stay null and are
			// printed as "null".
			if( buData != null ) {
				rowData.companyNo = buData.companyNo;
				rowData.departmentNo = buData.departmentNo;
			}
			// Must run after cntEmployees is set and before the add. The TreeSet places the row by
			// totalPerDayPerMa at insertion, so a later change would not reorder it.
			rowData.createCombinedValues();
			sortedResults.add( rowData );

		}

		return sortedResults;
	}

	private void setPreparedStatementParamsBusinessunits( PreparedStatement ps, Integer tenantNo )
	        throws SQLException {
		int qp = 1;
		ps.setInt( qp++, tenantNo );
	}

	private void writeResultListToOutput( XMLPrintWriter xmlPrintWriter,
	        HashMap<String, PosCdLevelSiFiguresData> posCdData )
	        throws IOException {

		// combineFigures runs on each entry before it is serialized. The call modifies the objects
		// held in cds.
		for( String key : posCdData.keySet() ) {
			PosCdLevelSiFiguresData p = posCdData.get( key );
			p.combineFigures();
			this.printSumDataRow( xmlPrintWriter, p );

		}

	}

	private void printDataRow( XMLPrintWriter xmlPrintWriter, RowData rowData ) throws IOException {
		xmlPrintWriter.println( "<row>" );
		// Field values are concatenated straight into the element text.
		xmlPrintWriter.println( "<pos_cd>" + rowData.posCd + "</pos_cd>" );
		xmlPrintWriter.println( "<company_no>" + rowData.companyNo + "</company_no>" );
		xmlPrintWriter.println( "<department_no>" + rowData.departmentNo + "</department_no>" );
		xmlPrintWriter.println( "<r_total>" + rowData.total + "</r_total>" );
		xmlPrintWriter.println( "<total_services>" + rowData.totalServices + "</total_services>" );
		xmlPrintWriter.println( "<r_total_products>" + rowData.totalProducts
		        + "</r_total_products>" );
		xmlPrintWriter.println( "<r_total_g1_services>" + rowData.totalG1Services
		        + "</r_total_g1_services>" );
		xmlPrintWriter.println( "<r_total_g2_services>" + rowData.totalG2Services
		        + "</r_total_g2_services>" );
		xmlPrintWriter.println( "<r_total_g3_services>" + rowData.totalG3Services
		        + "</r_total_g3_services>" );
		xmlPrintWriter.println( "<total_per_customer_per_ma>" + rowData.totalPerCustomerPerMa
		        + "</total_per_customer_per_ma>" );
		xmlPrintWriter.println( "<cnt_customer_per_day_per_ma>" + rowData.cntCustomerPerDayPerMa
		        + "</cnt_customer_per_day_per_ma>" );
		xmlPrintWriter.println( "<total_per_day_per_ma>" + rowData.totalPerDayPerMa
		        + "</total_per_day_per_ma>" );
		xmlPrintWriter.println( "<total_services_per_day_per_ma>"
		        + rowData.totalServicesPerDayPerMa + "</total_services_per_day_per_ma>" );
		xmlPrintWriter.println( "<total_products_per_day_per_ma>"
		        + rowData.totalProductsPerDayPerMa + "</total_products_per_day_per_ma>" );
		xmlPrintWriter.println( "<cnt_employees>" + rowData.cntEmployees + "</cnt_employees>" );
		xmlPrintWriter.println( "</row>" );

	}

	private void writeResultListToOutput( XMLPrintWriter xmlPrintWriter, TreeSet<RowData> resultList )
	        throws IOException {
		System.err.println( "writeResultListToOutput resultList.size() + " + resultList.size() );
		// The descending view yields the highest figure per day per employee first.
		for( RowData row : resultList.descendingSet() ) {
			this.printDataRow( xmlPrintWriter, row );

		}

	}

	private void printSumDataRow(
	        XMLPrintWriter xmlPrintWriter,
	        PosCdLevelSiFiguresData rowData )
	        throws IOException {
		// Each pos_cd entry serializes itself; its XML layout is set by toXml, not by this class.
		xmlPrintWriter.println( rowData.toXml() );
	}

	private HashMap<String, BusinessunitData> handleResultBusinessunit( ResultSet r )
	        throws SQLException {
		HashMap<String, BusinessunitData> posBusinessunitData = new HashMap<String, BusinessunitData>();
		// A repeated pos_cd overwrites the earlier row. Per standard JDBC, getInt returns 0 for a
		// SQL NULL column.
		while( r.next() ) {
			final String posCd = r.getString( "pos_cd" );
			BusinessunitData resultRowData = new BusinessunitData();
			posBusinessunitData.put( posCd, resultRowData );
			resultRowData.posCd = posCd;
			resultRowData.companyNo = r.getInt( "company_no" );
			resultRowData.departmentNo = r.getInt( "department_no" );
			resultRowData.businessunitNo = r.getInt( "businessunit_no" );
		}
		return posBusinessunitData;
	}

	/**
	 * Plain holder of one employee's figures for one pos_cd, read only by the first addData
	 * overload.
	 */
	private class PosEmployeeSalesInvsData {
		String key;
		Integer employeeNo;
		String posCd;
		int cntCustomer = 0;
		double total = 0;
		double totalServices = 0;
		double totalProducts = 0;
		double totalG1Services = 0;
		double totalG2Services = 0;
		double totalG3Services = 0;
		int cntDays = 0;
		double totalPerCustomer = 0;
		double cntCustomerPerDay = 0;
		double totalPerDay = 0;
		double totalServicesPerDay = 0;
		double totalProductsPerDay = 0;
	}

	/**
	 * One business unit row, keyed in handleResultBusinessunit by its pos_cd.
	 */
	private class BusinessunitData {
		Integer companyNo;
		Integer departmentNo;
		Integer businessunitNo;
		String posCd;
	}

	/**
	 * pos_cd_hint is aliased to pos_cd so handleResultBusinessunit can read it under that name.
	 * The single placeholder is bound to the tenant number in
	 * setPreparedStatementParamsBusinessunits.
	 */
	private String getSqlBusinessunits() {
		String sql = "\t\tSELECT  \r\n";
		sql += " company_no company_no ";
		sql += " ,department_no department_no ";
		sql += " ,businessunit_no businessunit_no ";
		sql += " ,pos_cd_hint pos_cd ";
		sql += " FROM businessunits ";
		sql += " WHERE tenant_no = ? ";
		return sql;
	}

}
