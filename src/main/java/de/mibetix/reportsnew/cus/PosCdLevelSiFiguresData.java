package de.mibetix.reportsnew.cus;

import de.mibetix.reportsnew.ReportUtils;

/**
 * The figures of one salon: the sum of its employees' shares, with the count of its employees and
 * of those with a work factor above 0.
 */
public class PosCdLevelSiFiguresData {
	String posCd;
	int cntEmployees;
	int cntEmployeesWF;
	SalesInvFigures kennzahlen = new SalesInvFigures();

	PosCdLevelSiFiguresData(String posCd) {
		this.posCd = posCd;
	}

	public Integer getCntEmployeesWF() {
		return cntEmployeesWF;
	}

	/**
	 * A salon's figures are combined with the work factor 1.0.
	 */
	public void combineFigures() {
		kennzahlen.combineFigures(1.0);
	}

	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<posCdSiData>");
		ReportUtils.addTag(sb, "posCd", posCd);
		ReportUtils.addTag(sb, "cntEmployees", cntEmployees);
		ReportUtils.addTag(sb, "cntEmployeesWF", cntEmployeesWF);
		sb.append(kennzahlen.toXml());
		sb.append("</posCdSiData>");
		return sb.toString();
	}
}
