package de.mibetix.reportsnew.definitions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;

import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.cus.ReportBase;
import de.mibetix.reportsnew.reports.MainReports3;

/**
 * The data sets a sales-invoice report reads, each named and defined by its SQL and parameters.
 */
public class DataSetDefinitionCreator {
	public static final String REQUEST = "request";
	public static final String BUSINESSUNITS = "businessunits";
	public static final String ITEM_GROUPS = "itemGroups";
	public static final String INVOICES = "salesInvs";
	public static final String DISCOUNTS = "discounts";
	public static final String WORK_RECORDS = "workRecords";
	public static final String POSITIONS = "salesInvPositions";
	public static final String EMPLOYEES = "employees";

	/**
	 * The queries MainReports3 builds its model from, for the same arguments and in the same
	 * choice: work records only for operatingEmployee, employees only with a mode. Only their SQL
	 * and parameters are used, so they get no model. The request data set holds the tenant, which
	 * their rows do not carry. ParseException is declared for the callers; the dates arrive parsed.
	 */
	public static LinkedHashMap<String, ReportBase.IQuery> createSalesInvDefinitions(String employeeMode, String userLogin, String posCd,
			final Integer tenantNo, Integer companyNo, Date fromDt, Date toDt, FilterSqlObject filterSql) throws ParseException {
		MainReports3 mr = new MainReports3();
		LinkedHashMap<String, ReportBase.IQuery> definitions = new LinkedHashMap<String, ReportBase.IQuery>();
		definitions.put(REQUEST, new ReportBase.IQuery() {
			public String getSql() {
				return "SELECT CAST(? AS INT) tenant_no";
			}

			public void setPreparedStatementParams(PreparedStatement ps) throws SQLException {
				ps.setInt(1, tenantNo);
			}

			public void processResult(ResultSet rs) {
			}

			public void process() {
			}
		});
		definitions.put(BUSINESSUNITS, mr.new PosBuMapQuery(null, posCd, userLogin, tenantNo, companyNo, filterSql));
		definitions.put(ITEM_GROUPS, mr.new ItemCategoryMapQuery(null, posCd, userLogin, tenantNo, companyNo, filterSql));
		definitions.put(INVOICES, mr.new SIQuery(null, posCd, fromDt, toDt, userLogin, tenantNo, companyNo, filterSql));
		definitions.put(DISCOUNTS, mr.new DiscountQuery(null, posCd, fromDt, toDt, userLogin, tenantNo, companyNo, filterSql));
		if ("operatingEmployee".equals(employeeMode)) {
			definitions.put(WORK_RECORDS, mr.new OPEQuery(null, posCd, fromDt, toDt, userLogin, tenantNo, companyNo, filterSql));
		}
		definitions.put(POSITIONS, mr.new SIPQuery(null, posCd, fromDt, toDt, userLogin, tenantNo, companyNo, filterSql));
		if (employeeMode != null) {
			definitions.put(EMPLOYEES, mr.new EmployeeQuery(null, posCd, fromDt, toDt, userLogin, tenantNo, companyNo, employeeMode, filterSql));
		}
		return definitions;
	}
}
