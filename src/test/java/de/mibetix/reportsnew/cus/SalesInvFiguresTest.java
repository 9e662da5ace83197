/*
 * Feeds SalesInvFigures rows directly and checks the figures it derives: customer counts per
 * group, service and product counts, days, gross sums, and per-customer, per-day and work-factor
 * ratios. Each test adds all rows, calls combineFigures once, and only then reads the getters.
 */
package de.mibetix.reportsnew.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class SalesInvFiguresTest {
	private static final int PRODUCT = 1;
	private static final int SERVICE = 0;

	private static Date at(String timestamp) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(timestamp);
	}

	@Test
	public void servicesProductsGroupsInvoicesAndDays() throws Exception {
		SalesInvFigures k = new SalesInvFigures();
		k.addRowData(1, SERVICE, 1, 40.0, 1, 1, at("2020-03-02 10:00"), 1, "1;HAIR;CUTS");
		k.addRowData(1, SERVICE, 1, 10.0, 1, 1, at("2020-03-02 10:00"), 1, "1;HAIR;CUTS");
		k.addRowData(1, PRODUCT, 1, 20.0, 1, 2, at("2020-03-02 10:00"), 1, "1;CARE;SHAMPOO");
		k.addRowData(1, SERVICE, 2, 30.0, 2, 1, at("2020-03-02 16:00"), 1, "2;HAIR;COLOR");
		k.addRowData(1, PRODUCT, 3, -5.0, 3, -1, at("2020-03-03 09:00"), 1, "3;CARE;SHAMPOO");
		k.combineFigures(1.0);

		// Invoices 1, 2 and 3 make three customers, one in each customer group.
		assertEquals(3, k.getCntCustomer());
		assertEquals(1, k.getCntCG1());
		assertEquals(1, k.getCntCG2());
		assertEquals(1, k.getCntCG3());
		// Services appear on invoices 1 and 2, products on invoices 1 and 3.
		assertEquals(2, k.getCntCustomerServices());
		assertEquals(2, k.getCntCustomerProducts());
		assertEquals(2, k.getCntDay());
		// 95 = 40 + 10 + 20 + 30 − 5. The services make 80 and the products 15 (20 − 5).
		assertEquals(95.0, k.getTotalGrossPrice());
		assertEquals(80.0, k.getTotalServicesGrossPrice());
		assertEquals(15.0, k.getTotalProductsGrossPrice());
		assertEquals(50.0, k.getTotalCG1ServicesGrossPrice());
		assertEquals(-5.0, k.getTotalCG3ProductsGrossPrice());
		// The product quantities 2 and −1 net to 1.
		assertEquals(1.0, k.getAmountProducts());
		assertEquals(3.0, k.getCntDl());
		assertEquals(2.0, k.getCntDlCG1());
		// two cuts in one invoice are one service the Biosthetique way
		assertEquals(2, k.getCntDlLaBio());
		// 2 services / 3 customers = 0.67, rounded to two places.
		assertEquals(0.67, k.getServicesLaBioPerCustomer());
		assertEquals(1.0, k.getServicesCG1LaBioPerCG1());
		// Invoice 1 is the only customer-group-1 customer: its 2 services give 2.0, and its 40 +
		// 10 + 20 give 70.0.
		assertEquals(2.0, k.getServicePerCG1());
		assertEquals(70.0, k.getTotalGrossPricePerCG1());
	}

	@Test
	public void perDayPerCustomerAndWorkFactor() throws Exception {
		// With no rows every count is zero, yet the ratios come out as 0.0.
		SalesInvFigures empty = new SalesInvFigures();
		empty.combineFigures(1.0);
		assertEquals(0.0, empty.getTotalGrossPricePerDay());
		assertEquals(0.0, empty.getTotalGrossPricePerCustomer());
		assertEquals(0.0, empty.getServicePerCG2());

		SalesInvFigures k = new SalesInvFigures();
		k.addRowData(1, SERVICE, 1, 300.0, 1, 1, at("2020-03-02 10:00"), 1, "1;A;B");
		k.addRowData(1, PRODUCT, 2, 100.0, 2, 1, at("2020-03-03 10:00"), 1, "2;C;D");
		// 400 over 2 days and 2 customers gives 200 each. With work factor 0.5 the weighted
		// figures are half the unweighted ones: 100, services 300/2 × 0.5 = 75, products 100/2 ×
		// 0.5 = 25.
		k.combineFigures(0.5);
		assertEquals(200.0, k.getTotalGrossPricePerDay());
		assertEquals(200.0, k.getTotalGrossPricePerCustomer());
		assertEquals(1.0, k.getCustomerPerDay());
		assertEquals(100.0, k.getTotalGrossPriceWFPerDay());
		assertEquals(75.0, k.getTotalServiceGrossPriceWFPerDay());
		assertEquals(25.0, k.getTotalProductGrossPriceWFPerDay());
		assertEquals(100.0, k.getTotalGrossPriceWFPerCustomer());
		assertEquals(0.5, k.getCustomerWFPerDay());
	}
}
