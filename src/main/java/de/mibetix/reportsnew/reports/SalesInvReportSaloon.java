package de.mibetix.reportsnew.reports;

import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.cus.ReportBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.TreeMap;

/**
 * Totals per salon: the signed invoice totals, discount payments and rebates of every salon with
 * invoices in the range. Reads with MainReports3's PosBuMapQuery, SIQuery and DiscountQuery, so
 * userLoginNm, posCd and the filter narrow the invoices as they do there.
 */
public class SalesInvReportSaloon extends MainReports3 {

	class Saloon extends MainReports3.Saloon {
		double gross;
		double discount;
		double rebate;
	}

	/**
	 * bus holds this report's Saloons and hides MainReports3's, which keeps the organisational
	 * numbers PosBuMapQuery reads for every business unit of the user.
	 */
	protected class ReportModel extends MainReports3.ReportModel {
		TreeMap<String, Saloon> bus = new TreeMap<String, Saloon>();

		/**
		 * A salon enters the model with its first invoice, so only salons with invoices that pass
		 * the narrowing are listed.
		 */
		private Saloon getSaloon(String posCd) {
			Saloon s = bus.get(posCd);
			if (s == null) {
				s = new Saloon();
				s.posCd = posCd;
				MainReports3.Saloon bu = super.bus.get(posCd);
				if (bu != null) {
					s.companyNo = bu.companyNo;
					s.departmentNo = bu.departmentNo;
					s.businessunitNo = bu.businessunitNo;
				}
				bus.put(posCd, s);
			}
			return s;
		}

		@Override
		public void addSI(String posCd, Integer siNo, SI si) {
			super.addSI(posCd, siNo, si);
			Saloon s = getSaloon(posCd);
			s.gross += si.gross;
			// one row per invoice: each invoice is one customer with its signed total
			s.addValues(siNo, si.ts, si.siType, si.cusgroupno, 0, null, 0, si.gross);
		}

		@Override
		public void addSIDiscount(String posCd, Integer siNo, double discount) {
			super.addSIDiscount(posCd, siNo, discount);
			getSaloon(posCd).discount += discount;
		}

		/**
		 * Only rebates of invoices SIQuery loaded count, which applies its narrowing.
		 */
		public void addSIRebate(String posCd, Integer siNo, double rebate) {
			if (sis.get(posCd) != null && sis.get(posCd).get(siNo) != null) {
				getSaloon(posCd).rebate += rebate;
			}
		}
	}

	private class RebateQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;
		private Date fromDt;
		private Date toDt;
		private Integer tenantNo;

		public RebateQuery(ReportModel m, Date from, Date to, Integer tenantNo) {
			this.m = m;
			this.fromDt = from;
			this.toDt = to;
			this.tenantNo = tenantNo;

			this.sql = "\t\tSELECT  \r\n";
			this.sql += " h.pos_cd, h.sales_inv_id, h.sales_inv_type, h.rebate ";
			this.sql += "\tfrom sales_invs h \r\n";
			this.sql += "\twhere h.tenant_no = ? AND h.rebate IS NOT NULL ";
			this.sql += " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";
		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {
			int pos = 1;
			String posCd = rs.getString(pos++);
			Integer siNo = rs.getInt(pos++);
			int type = rs.getInt(pos++);
			// Type 2 invoices negate their rebate as SIQuery negates their gross.
			double rebate = type == 2 ? -rs.getDouble(pos++) : rs.getDouble(pos++);

			m.addSIRebate(posCd, siNo, rebate);
		}

		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			ps.setInt(qp++, this.tenantNo);
			ps.setTimestamp(qp++, new java.sql.Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new java.sql.Timestamp(this.toDt.getTime()));
		}

		public void process() {
		}
	}

	protected ReportModel createModel(Connection connection, String posCd, Date fromDt, Date toDt, String userLoginNm,
			Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
		ReportModel m = new ReportModel();

		// The business units come first, so that each salon takes its numbers on its first invoice.
		super.readTable(connection, new PosBuMapQuery(m, posCd, userLoginNm, tenantNo, companyNo, filterSql));
		// DiscountQuery and RebateQuery look up the invoices SIQuery loaded.
		super.readTable(connection, new SIQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
		super.readTable(connection, new DiscountQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
		super.readTable(connection, new RebateQuery(m, fromDt, toDt, tenantNo));

		return m;
	}
}
