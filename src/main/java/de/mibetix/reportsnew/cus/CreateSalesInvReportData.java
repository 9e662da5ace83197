/*
 * Books the per-employee share rows of one employee mode into employee figures and salon figures.
 * setEmployeeMode chooses which share data set handleDataSets reads. handleDataSets first lists
 * every business unit's salon. It then adds each share to both its employee and its salon. Next it
 * sets each employee's work factor from the employees data set. Last it applies those factors and
 * counts employees per salon. Both maps are built from string keys and are returned live by their
 * getters.
 */
package de.mibetix.reportsnew.cus;

import java.util.Date;
import java.util.HashMap;

import de.mibetix.reportsnew.DataMap;
import de.mibetix.reportsnew.definitions.DataSetDefinitionCreator;
import net.obj.util.DateUtils;

/**
 * Books the shares of the employee mode (from HandleSalesInvRevenue) to their employees and
 * salons, as MainReports3's model does: every business unit's salon is listed, employees are
 * combined with their work factor and counted per salon.
 */
public class CreateSalesInvReportData {
	private String employeeMode;
	private HashMap<String, EmployeeLevelSiFiguresData> employeeData = new HashMap<String, EmployeeLevelSiFiguresData>();
	private HashMap<String, PosCdLevelSiFiguresData> posCdData = new HashMap<String, PosCdLevelSiFiguresData>();

	public void setEmployeeMode(String employeeMode) {
		this.employeeMode = employeeMode;
	}

	public void handleDataSets(HashMap<String, DataMap> maps) {
		// The tenant comes from the first request row; a null tenant_no reads as 0 through getInt.
		Integer tenantNo = maps.get(DataSetDefinitionCreator.REQUEST).get(0).getInt("tenant_no");
		// Each salon is created up front, so a salon without shares still appears with empty
		// figures.
		for (DataMap.Row bu : maps.get(DataSetDefinitionCreator.BUSINESSUNITS)) {
			posCd(tenantNo, (String) bu.get("pos_cd_hint"));
		}
		DataMap shares = maps.get(employeeMode);
		if (shares != null) {
			for (DataMap.Row share : shares) {
				String posCd = (String) share.get("poscd");
				// For tenant 5, salon "A1" and employee 7, the key is "5;A1;7", so one employee at
				// two salons gets two entries.
				String key = tenantNo + ";" + posCd + ";" + share.getInt("employeeno");
				EmployeeLevelSiFiguresData employee = employeeData.get(key);
				if (employee == null) {
					employee = new EmployeeLevelSiFiguresData(tenantNo, posCd);
					employeeData.put(key, employee);
				}
				addShare(employee.kennzahlen, share);
				addShare(posCd(tenantNo, posCd).kennzahlen, share);
			}
		}
		DataMap employees = maps.get(DataSetDefinitionCreator.EMPLOYEES);
		if (employees != null) {
			for (DataMap.Row row : employees) {
				EmployeeLevelSiFiguresData employee = employeeData.get(tenantNo + ";" + row.get("poscd") + ";" + row.getInt("employeeno"));
				if (employee != null) {
					// A null work factor means 1.0. An employee without an employees row keeps 0
					// and is left out of cntEmployeesWF.
					employee.workFactor = row.get("workfactor") == null ? 1.0 : row.getDouble("workfactor");
				}
			}
		}
		// This runs after the work factors are set, since combineFigures fixes the factor that the
		// WF values are scaled by.
		for (EmployeeLevelSiFiguresData employee : employeeData.values()) {
			employee.kennzahlen.combineFigures(employee.workFactor);
			PosCdLevelSiFiguresData pos = posCd(tenantNo, employee.posCd);
			pos.cntEmployees++;
			if (employee.workFactor > 0.0d) {
				pos.cntEmployeesWF++;
			}
		}
	}

	private PosCdLevelSiFiguresData posCd(Integer tenantNo, String posCd) {
		String key = tenantNo + ";" + posCd;
		PosCdLevelSiFiguresData pos = posCdData.get(key);
		if (pos == null) {
			pos = new PosCdLevelSiFiguresData(posCd);
			posCdData.put(key, pos);
		}
		return pos;
	}

	private static void addShare(SalesInvFigures figures, DataMap.Row share) {
		// Gross arrives already signed and discounted, so the factor here is 1.0.
		figures.addRowData(1, share.getInt("stockable"), share.getInt("customergroupno"), share.getDouble("gross"), share.getInt("salesinvid"),
				share.getDouble("amount"), DateUtils.stripTime((Date) share.get("ts")), 1.0, (String) share.get("labioitemcd"));
	}

	/**
	 * Keyed tenantNo;posCd;employeeNo.
	 */
	public HashMap<String, EmployeeLevelSiFiguresData> getEmployeeData() {
		return employeeData;
	}

	/**
	 * Keyed tenantNo;posCd.
	 */
	public HashMap<String, PosCdLevelSiFiguresData> getPosCdData() {
		return posCdData;
	}
}
