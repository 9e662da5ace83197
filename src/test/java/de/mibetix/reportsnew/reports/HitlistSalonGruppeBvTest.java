package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;
import net.obj.transaction.TransactException;

class HitlistSalonGruppeBvTest {

	private static String run(String... params) throws Exception {
		String[] args = new String[params.length + 4];
		args[0] = "HitlistSalonGruppeBv";
		args[1] = "tenant-no=2010";
		args[2] = "@DATE=2020-03-01";
		args[3] = "@TODATE=2020-03-31";
		System.arraycopy(params, 0, args, 4, params.length);
		// one line per row: pos, company, department, unit, total, customers, per customer, discount + rebate
		return ReportTestSupport.run(ReportTestSupport.url("salongruppe.sql"), args).replaceAll("\r?\n", "")
				.replaceAll("<row>", "\n").replaceAll("</row>|</?data>|<r_\\w+>", "").replaceAll("</r_\\w+>", " ").trim();
	}

	@Test
	void ranksBothYearsByTotal() throws Exception {
		// P3 is not picked; P1: 60 + 10 - 5 (type 2) over 3 invoices; P2: 50 + 30, discount 5 and rebate 2.5
		assertEquals("<sumBuRevenueSalon>\n"
				+ "P2 1 1 2 80.0 2 40.0 7.5 \n"
				+ "P1 1 1 1 65.0 3 21.67 0.0 </sumBuRevenueSalon><sumPrevYearBuRevenueSalon>\n"
				+ "P1 1 1 1 45.0 1 45.0 0.0 \n"
				+ "P2 1 1 2 20.0 1 20.0 0.0 </sumPrevYearBuRevenueSalon>",
				run("@BUSINESSUNIT_FILTER=1;1;1,1;1;2"));
	}

	@Test
	void userNarrowsTheSalonsAndFilterIsRequired() throws Exception {
		// anna sees only P1: P2's invoices, and with them its rebate, stay out
		assertEquals("<sumBuRevenueSalon>\n"
				+ "P1 1 1 1 65.0 3 21.67 0.0 </sumBuRevenueSalon><sumPrevYearBuRevenueSalon>\n"
				+ "P1 1 1 1 45.0 1 45.0 0.0 </sumPrevYearBuRevenueSalon>",
				run("@BUSINESSUNIT_FILTER=1;1;1,1;1;2", "@USER_LOGIN_NM=anna"));
		assertEquals(14, assertThrows(TransactException.class, () -> run()).getCode());
	}
}
