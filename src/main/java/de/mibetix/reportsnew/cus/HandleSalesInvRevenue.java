package de.mibetix.reportsnew.cus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import de.mibetix.reportsnew.DataMap;
import de.mibetix.reportsnew.definitions.DataSetDefinitionCreator;

/**
 * Distributes each invoice position to employees by the rules of MainReports3's ReportModel,
 * once per employee mode: to the operators of its work records (operatingEmployee) and to its
 * own employee (consultingEmployee). Each mode's shares are added as a data set named after the
 * mode, a row per share, in which a discount that is not negative is taken off the invoice's
 * positions in proportion to their gross, as in the model.
 */
public class HandleSalesInvRevenue {
	public static final String OPERATING_EMPLOYEE = "operatingEmployee";
	public static final String CONSULTING_EMPLOYEE = "consultingEmployee";

	public HashMap<String, DataMap> handleDataSets(HashMap<String, DataMap> maps) {
		HashMap<String, DataMap.Row> invoices = new HashMap<String, DataMap.Row>();
		for (DataMap.Row si : maps.get(DataSetDefinitionCreator.INVOICES)) {
			invoices.put(si.get("pos_cd") + ";" + si.getInt("sales_inv_id"), si);
		}
		// the operators of each position, in the order of their work records
		HashMap<String, ArrayList<Integer>> operators = new HashMap<String, ArrayList<Integer>>();
		DataMap workRecords = maps.get(DataSetDefinitionCreator.WORK_RECORDS);
		if (workRecords != null) {
			for (DataMap.Row wr : workRecords) {
				String key = wr.get("poscd") + ";" + wr.getInt("salesinvid") + ";" + wr.getInt("salesinvpositionid");
				operators.computeIfAbsent(key, k -> new ArrayList<Integer>()).add(wr.getInt("employeeno"));
			}
		}
		// item -> category;report group per company and department, and pos_cd -> its department
		HashMap<String, String> itemGroups = new HashMap<String, String>();
		for (DataMap.Row ig : maps.get(DataSetDefinitionCreator.ITEM_GROUPS)) {
			itemGroups.put(ig.getInt("company_no") + ";" + ig.getInt("department_no") + ";" + ig.get("item_cd"),
					ig.get("item_report_category_cd") + ";" + ig.get("item_report_group_cd"));
		}
		HashMap<String, String> departments = new HashMap<String, String>();
		for (DataMap.Row bu : maps.get(DataSetDefinitionCreator.BUSINESSUNITS)) {
			departments.put((String) bu.get("pos_cd_hint"), bu.getInt("company_no") + ";" + bu.getInt("department_no"));
		}

		// each invoice's signed position gross and its discount, direction 1 counting as negative
		HashMap<String, Double> siGross = new HashMap<String, Double>();
		for (DataMap.Row p : maps.get(DataSetDefinitionCreator.POSITIONS)) {
			siGross.merge(p.get("poscd") + ";" + p.getInt("salesinvid"),
					(p.getInt("salesinvtype") == 2 ? -1 : 1) * p.getDouble("position_gross_price"), Double::sum);
		}
		HashMap<String, Double> discounts = new HashMap<String, Double>();
		for (DataMap.Row d : maps.get(DataSetDefinitionCreator.DISCOUNTS)) {
			discounts.merge(d.get("poscd") + ";" + d.getInt("salesinvid"),
					d.getInt("payment_direction") == 1 ? -d.getDouble("payment") : d.getDouble("payment"), Double::sum);
		}

		DataMap operating = new DataMap();
		DataMap consulting = new DataMap();
		for (DataMap.Row p : maps.get(DataSetDefinitionCreator.POSITIONS)) {
			String posCd = (String) p.get("poscd");
			int siNo = p.getInt("salesinvid");
			DataMap.Row si = invoices.get(posCd + ";" + siNo);
			double total = siGross.get(posCd + ";" + siNo);
			double discount = discounts.getOrDefault(posCd + ";" + siNo, 0.0);
			double factor = discount < 0 || total == 0 ? 1.0 : (total - discount) / total;
			// type 2 invoices are credits: gross and amount turn negative
			int sign = p.getInt("salesinvtype") == 2 ? -1 : 1;
			double gross = sign * p.getDouble("position_gross_price") * factor;
			double amount = sign * p.getDouble("amount");
			String itemCd = (String) p.get("itemcd");
			String itemGroup = itemGroups.get(departments.get(posCd) + ";" + itemCd);

			DataMap.Row share = new DataMap.Row();
			share.put("poscd", posCd);
			share.put("salesinvid", siNo);
			share.put("ts", si.get("sales_inv_ts"));
			// a missing or zero customer group counts as group 1
			share.put("customergroupno", si.getInt("customer_group_no") == 0 ? 1 : si.getInt("customer_group_no"));
			share.put("stockable", p.getInt("stockable"));
			share.put("labioitemcd", siNo + ";" + (itemGroup == null ? itemCd : itemGroup));

			ArrayList<Integer> ops = operators.get(posCd + ";" + siNo + ";" + p.getInt("salesinvpositionid"));
			if (ops != null) {
				// every operator but the last gets the rounded part, the last the rest; each gets
				// the rounded part of the amount
				double part = round(gross / ops.size());
				double amountPart = round(amount / ops.size());
				double rest = gross;
				for (int i = 0; i < ops.size() - 1; i++) {
					addShare(operating, share, ops.get(i), amountPart, part);
					rest -= part;
				}
				addShare(operating, share, ops.get(ops.size() - 1), amountPart, rest);
			}
			if (p.get("employeeno") != null) {
				addShare(consulting, share, p.getInt("employeeno"), amount, gross);
			}
		}
		maps.put(OPERATING_EMPLOYEE, operating);
		maps.put(CONSULTING_EMPLOYEE, consulting);
		return maps;
	}

	private static void addShare(DataMap shares, DataMap.Row position, Integer employeeNo, double amount, double gross) {
		DataMap.Row share = new DataMap.Row();
		share.putAll(position);
		share.put("employeeno", employeeNo);
		share.put("amount", amount);
		share.put("gross", gross);
		shares.add(share);
	}

	private static double round(double value) {
		return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
