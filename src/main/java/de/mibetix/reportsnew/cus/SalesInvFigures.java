package de.mibetix.reportsnew.cus;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import de.mibetix.reportsnew.ReportUtils;
import net.obj.util.DateUtils;
import net.spa.tools.DoubleUtils;

/**
 * The sales figures of a salon, an employee, a category or a report group, collected row by row
 * from the invoice positions booked to it. An invoice counts as one customer; stockable 1 is a
 * product, anything else a service (DL); customer groups 1 to 3 are CG1 to CG3. Per-day,
 * per-customer and per-group values are 0 when their count is 0, and the WF values are the
 * per-day and per-customer values scaled by the work factor given to combineFigures.
 */
public class SalesInvFigures implements Serializable {

	/**
	 * The figures of all rows, or of the rows of one customer group.
	 */
	private static class Group implements Serializable {
		HashSet<Integer> invoices = new HashSet<Integer>();
		HashSet<String> laBioServices = new HashSet<String>();
		double services;
		double products;
		double cntDl;

		void add(boolean product, double gross, Integer siNo, double amount, String laBioItemCd) {
			invoices.add(siNo);
			if (product) {
				products += gross;
			} else {
				services += gross;
				cntDl += amount;
				laBioServices.add(laBioItemCd);
			}
		}
	}

	private Group all = new Group();
	private Group[] cg = { new Group(), new Group(), new Group() };
	private HashSet<Integer> serviceInvoices = new HashSet<Integer>();
	private HashSet<Integer> productInvoices = new HashSet<Integer>();
	private HashSet<Date> days = new HashSet<Date>();
	private double amountProducts;
	private double workFactor = 1.0;

	/**
	 * Adds one booked position share. gross and amount arrive signed; the gross is taken times
	 * factor. laBioItemCd names the service's item group within its invoice.
	 */
	public void addRowData(int siType, int stockable, int customerGroupNo, double gross, Integer siNo, double amount, Date day,
			double factor, String laBioItemCd) {
		boolean product = stockable == 1;
		all.add(product, gross * factor, siNo, amount, laBioItemCd);
		if (customerGroupNo >= 1 && customerGroupNo <= 3) {
			cg[customerGroupNo - 1].add(product, gross * factor, siNo, amount, laBioItemCd);
		}
		if (product) {
			productInvoices.add(siNo);
			amountProducts += amount;
		} else {
			serviceInvoices.add(siNo);
		}
		days.add(DateUtils.stripTime(day));
	}

	/**
	 * Sets the work factor the WF values are scaled by, once all rows are added.
	 */
	public void combineFigures(double workFactor) {
		this.workFactor = workFactor;
	}

	private static double round(double value) {
		return DoubleUtils.multiply(value, 1.0, 100L);
	}

	private static double per(double value, int count) {
		return count == 0 ? 0.0 : DoubleUtils.divide(value, count, 100L);
	}

	private double wf(double value) {
		return DoubleUtils.multiply(value, workFactor, 100L);
	}

	public int getCntCustomer() {
		return all.invoices.size();
	}

	public int getCntCG1() {
		return cg[0].invoices.size();
	}

	public int getCntCG2() {
		return cg[1].invoices.size();
	}

	public int getCntCG3() {
		return cg[2].invoices.size();
	}

	public int getCntCustomerServices() {
		return serviceInvoices.size();
	}

	public int getCntCustomerProducts() {
		return productInvoices.size();
	}

	public int getCntDay() {
		return days.size();
	}

	public double getCntDl() {
		return round(all.cntDl);
	}

	public double getCntDlCG1() {
		return round(cg[0].cntDl);
	}

	public double getCntDlCG2() {
		return round(cg[1].cntDl);
	}

	public double getCntDlCG3() {
		return round(cg[2].cntDl);
	}

	public int getCntDlLaBio() {
		return all.laBioServices.size();
	}

	public double getAmountProducts() {
		return round(amountProducts);
	}

	public double getTotalGrossPrice() {
		return round(all.services + all.products);
	}

	public double getTotalServicesGrossPrice() {
		return round(all.services);
	}

	public double getTotalProductsGrossPrice() {
		return round(all.products);
	}

	public double getTotalCG1GrossPrice() {
		return round(cg[0].services + cg[0].products);
	}

	public double getTotalCG2GrossPrice() {
		return round(cg[1].services + cg[1].products);
	}

	public double getTotalCG3GrossPrice() {
		return round(cg[2].services + cg[2].products);
	}

	public double getTotalCG1ServicesGrossPrice() {
		return round(cg[0].services);
	}

	public double getTotalCG2ServicesGrossPrice() {
		return round(cg[1].services);
	}

	public double getTotalCG3ServicesGrossPrice() {
		return round(cg[2].services);
	}

	public double getTotalCG1ProductsGrossPrice() {
		return round(cg[0].products);
	}

	public double getTotalCG2ProductsGrossPrice() {
		return round(cg[1].products);
	}

	public double getTotalCG3ProductsGrossPrice() {
		return round(cg[2].products);
	}

	public double getTotalGrossPricePerDay() {
		return per(all.services + all.products, getCntDay());
	}

	public double getTotalServicesGrossPricePerDay() {
		return per(all.services, getCntDay());
	}

	public double getTotalProductsGrossPricePerDay() {
		return per(all.products, getCntDay());
	}

	public double getCustomerPerDay() {
		return per(getCntCustomer(), getCntDay());
	}

	public double getTotalGrossPricePerCustomer() {
		return per(all.services + all.products, getCntCustomer());
	}

	public double getTotalServicesGrossPricePerCustomer() {
		return per(all.services, getCntCustomer());
	}

	public double getTotalProductsGrossPricePerCustomer() {
		return per(all.products, getCntCustomer());
	}

	public double getServicePerCustomer() {
		return per(all.cntDl, getCntCustomer());
	}

	public double getServicePerCG1() {
		return per(cg[0].cntDl, getCntCG1());
	}

	public double getServicePerCG2() {
		return per(cg[1].cntDl, getCntCG2());
	}

	public double getServicePerCG3() {
		return per(cg[2].cntDl, getCntCG3());
	}

	public double getServicesLaBioPerCustomer() {
		return per(getCntDlLaBio(), getCntCustomer());
	}

	public double getServicesCG1LaBioPerCG1() {
		return per(cg[0].laBioServices.size(), getCntCG1());
	}

	public double getServicesCG2LaBioPerCG2() {
		return per(cg[1].laBioServices.size(), getCntCG2());
	}

	public double getServicesCG3LaBioPerCG3() {
		return per(cg[2].laBioServices.size(), getCntCG3());
	}

	public double getTotalGrossPricePerCG1() {
		return per(cg[0].services + cg[0].products, getCntCG1());
	}

	public double getTotalGrossPricePerCG2() {
		return per(cg[1].services + cg[1].products, getCntCG2());
	}

	public double getTotalGrossPricePerCG3() {
		return per(cg[2].services + cg[2].products, getCntCG3());
	}

	public double getTotalGrossPriceWFPerDay() {
		return wf(getTotalGrossPricePerDay());
	}

	public double getTotalServiceGrossPriceWFPerDay() {
		return wf(getTotalServicesGrossPricePerDay());
	}

	public double getTotalProductGrossPriceWFPerDay() {
		return wf(getTotalProductsGrossPricePerDay());
	}

	public double getCustomerWFPerDay() {
		return wf(getCustomerPerDay());
	}

	public double getTotalGrossPriceWFPerCustomer() {
		return wf(getTotalGrossPricePerCustomer());
	}

	/**
	 * One element per figure, named after its getter without "get", in name order.
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		Method[] getters = getClass().getDeclaredMethods();
		Arrays.sort(getters, Comparator.comparing(Method::getName));
		for (Method getter : getters) {
			if (getter.getName().startsWith("get")) {
				try {
					ReportUtils.addTag(sb, getter.getName().substring(3), getter.invoke(this));
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
