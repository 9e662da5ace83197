package de.mibetix.reportsnew.cus;

/**
 * The figures of one employee at one salon. Without an employees row the work factor stays 0.
 */
public class EmployeeLevelSiFiguresData {
	Integer tenantNo;
	String posCd;
	double workFactor;
	SalesInvFigures kennzahlen = new SalesInvFigures();

	EmployeeLevelSiFiguresData(Integer tenantNo, String posCd) {
		this.tenantNo = tenantNo;
		this.posCd = posCd;
	}

	/**
	 * The figures, combined with the employee's work factor.
	 */
	public SalesInvFigures getKennzahlen() {
		return kennzahlen;
	}

	public String getPosCd() {
		return posCd;
	}

	public Integer getTenantNo() {
		return tenantNo;
	}
}
