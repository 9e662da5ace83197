package de.mibetix.reportsnew.reports;

import de.mibetix.reportsnew.FilterSqlObject;
import de.mibetix.reportsnew.cus.ReportBase;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import net.obj.util.DateUtils;
import net.spa.tools.DoubleUtils;

/**
 * Revenue per customer of a salon in a period (t1) and a comparison period (t2). The invoices of
 * the range covering both periods are read once, by MainReports3's SIQuery, and each is booked by
 * its day to total_t1 and/or total_t2 of the customer number on the invoice.
 */
public class CustomerRevenueReport extends MainReports3 {

	class CustomerData implements Serializable {
		double total_t1;
		double total_t2;
	}

	protected class ReportModel extends MainReports3.ReportModel {
		Date t1FromDt;
		Date t1ToDt;
		Date t2FromDt;
		Date t2ToDt;

		/**
		 * The customer number of each invoice, keyed posCd;invoice id, from CustomerQuery. Invoices
		 * without a customer number are not in it.
		 */
		HashMap<String, Integer> customerNos = new HashMap<String, Integer>();

		TreeMap<Integer, CustomerData> customerData = new TreeMap<Integer, CustomerData>();

		/**
		 * When set, only invoices of this customer group are booked.
		 */
		Integer customerGroupNo;

		public ReportModel(Date t1FromDt, Date t1ToDt, Date t2FromDt, Date t2ToDt) {
			this.t1FromDt = t1FromDt;
			this.t1ToDt = t1ToDt;
			this.t2FromDt = t2FromDt;
			this.t2ToDt = t2ToDt;
		}

		/**
		 * The invoice's gross, signed by SIQuery, goes to its customer.
		 */
		@Override
		public void addSI(String posCd, Integer siNo, SI si) {
			super.addSI(posCd, siNo, si);
			Integer customerNo = customerNo(posCd, siNo, si.ts, si.cusgroupno);
			if (customerNo != null) {
				book(customerData, customerNo, si.ts, si.gross);
			}
		}

		/**
		 * The customer of the invoice, or null when it has none, its day lies in neither period or
		 * its customer group is not the one asked for; such an invoice is booked nowhere.
		 */
		Integer customerNo(String posCd, Integer siNo, Date ts, int cusgroupno) {
			Date day = DateUtils.stripTime(ts);
			if ((customerGroupNo == null || customerGroupNo == cusgroupno) && (in(day, t1FromDt, t1ToDt) || in(day, t2FromDt, t2ToDt))) {
				return customerNos.get(posCd + ";" + siNo);
			}
			return null;
		}

		/**
		 * Adds value to the customer's total of each period the day of ts lies in, both bounds
		 * included; the totals are kept to the cent.
		 */
		void book(TreeMap<Integer, CustomerData> data, Integer customerNo, Date ts, double value) {
			CustomerData cd = data.get(customerNo);
			if (cd == null) {
				cd = new CustomerData();
				data.put(customerNo, cd);
			}
			Date day = DateUtils.stripTime(ts);
			if (in(day, t1FromDt, t1ToDt)) {
				cd.total_t1 = DoubleUtils.multiply(cd.total_t1 + value, 1.0, 100L);
			}
			if (in(day, t2FromDt, t2ToDt)) {
				cd.total_t2 = DoubleUtils.multiply(cd.total_t2 + value, 1.0, 100L);
			}
		}

		private boolean in(Date day, Date from, Date to) {
			return !day.before(from) && !day.after(to);
		}
	}

	/**
	 * fromDt..toDt is the range covering both periods; a null customerGroupNo takes every group.
	 */
	public ReportModel createModel(Connection c, String posCd, Date fromDt, Date toDt, Date t1FromDt, Date t1ToDt,
			Date t2FromDt, Date t2ToDt, String userLoginNm, Integer tenantNo, Integer companyNo, FilterSqlObject filterSql,
			Integer customerGroupNo) {
		ReportModel m = new ReportModel(t1FromDt, t1ToDt, t2FromDt, t2ToDt);
		m.customerGroupNo = customerGroupNo;
		readInvoices(c, m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql);
		return m;
	}

	/**
	 * Reads the customer numbers first, so that addSI can book each invoice as SIQuery hands it
	 * over.
	 */
	protected void readInvoices(Connection c, ReportModel m, String posCd, Date fromDt, Date toDt, String userLoginNm,
			Integer tenantNo, Integer companyNo, FilterSqlObject filterSql) {
		System.err.println("CustomerQuery");
		super.readTable(c, new CustomerQuery(m, posCd, fromDt, toDt, tenantNo));
		System.err.println("SIQuery");
		super.readTable(c, new SIQuery(m, posCd, fromDt, toDt, userLoginNm, tenantNo, companyNo, filterSql));
	}

	/**
	 * The customer numbers of the invoices in the range. SIQuery decides which invoices count;
	 * this only names their customers.
	 */
	private class CustomerQuery
	  implements ReportBase.IQuery {
		private ReportModel m;

		private String sql;
		private Date fromDt;
		private Date toDt;
		private String posCd;
		private Integer tenantNo;

		public CustomerQuery(ReportModel m, String posCd, Date from, Date to, Integer tenantNo) {
			this.m = m;
			this.fromDt = from;
			this.toDt = to;
			this.posCd = posCd;
			this.tenantNo = tenantNo;

			this.sql = "\t\tSELECT h.pos_cd, h.sales_inv_id, h.customer_no \r\n";
			this.sql += "\tfrom sales_invs h \r\n";
			this.sql += "\twhere h.tenant_no = ? AND h.customer_no IS NOT NULL ";
			if (posCd != null) {
				this.sql += "  \t\tAND h.pos_cd = ? ";
			}
			this.sql += " \t\tAND cast(h.sales_inv_ts AS DATE) >= cast(? as Date) AND cast(h.sales_inv_ts AS DATE) <= cast(? as Date) ";
		}

		public String getSql() {
			return sql;
		}

		public void processResult(ResultSet rs)
		  throws SQLException {
			m.customerNos.put(rs.getString(1) + ";" + rs.getInt(2), rs.getInt(3));
		}

		public void setPreparedStatementParams(PreparedStatement ps)
		  throws SQLException {
			int qp = 1;
			ps.setInt(qp++, this.tenantNo);
			if (this.posCd != null) {
				ps.setString(qp++, this.posCd);
			}
			ps.setTimestamp(qp++, new java.sql.Timestamp(this.fromDt.getTime()));
			ps.setTimestamp(qp++, new java.sql.Timestamp(this.toDt.getTime()));
		}

		public void process() {
		}
	}
}
