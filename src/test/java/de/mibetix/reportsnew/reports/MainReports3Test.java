/*
 * Tests MainReports3 and BVReport directly, without the report runner. Two tests call each class's
 * main with H2 connection settings passed as system properties, capture standard error, and expect
 * the last printed line to be a positive integer. The third builds a model with createModel for
 * salon P1 on a single day. It checks how one position is split over its operating employees.
 */
package de.mibetix.reportsnew.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import de.mibetix.reportsnew.ReportTestSupport;

public class MainReports3Test {

	/**
	 * The last line a model's main prints to standard error: its serialized size.
	 */
	private static String lastLineOfMain(Runnable main) {
		// Both properties are cleared in the finally block so they do not leak into later tests.
		System.setProperty("db.driver", "org.h2.Driver");
		System.setProperty("db.url", ReportTestSupport.url());
		// The original stream is kept so it can be restored even if main throws; otherwise later
		// output would land in this buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush writes each println straight into the buffer.
		System.setErr(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setErr(err);
			System.clearProperty("db.driver");
			System.clearProperty("db.url");
		}
		// trim removes the trailing break and \R splits on any line ending. If main prints
		// nothing, the single empty line makes parseInt fail.
		String[] lines = out.toString().trim().split("\\R");
		return lines[lines.length - 1];
	}

	@Test
	public void mainPrintsTheModelSize() {
		assertTrue(Integer.parseInt(lastLineOfMain(() -> MainReports3.main(new String[0]))) > 0);
	}

	@Test
	public void bvReportMainPrintsTheModelSize() {
		assertTrue(Integer.parseInt(lastLineOfMain(() -> BVReport.main(new String[0]))) > 0);
	}

	@Test
	public void positionIsSplitOverItsOperatingEmployees() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		try (Connection c = ReportTestSupport.connect(ReportTestSupport.url())) {
			// The from and to dates are the same day, 2020-03-03; the model covers tenant 2010 in
			// operating-employee mode.
			MainReports3.ReportModel m = new MainReports3().createModel(c, "P1", day.parse("2020-03-03"), day.parse("2020-03-03"), null, 2010,
					null, "operatingEmployee", null);
			// invoice 2's colour, 10.00, has three operators; invoice 3 is Ben's returned shampoo
			assertEquals(3.33, m.emps.get("P1").get(1).k.getTotalGrossPrice());
			assertEquals(3.33, m.emps.get("P1").get(2).k.getTotalServicesGrossPrice());
			assertEquals(3.34, m.emps.get("P1").get(3).k.getTotalGrossPrice());
			// The returned shampoo shows up as -5.0 in the products total of the second employee
			// entry.
			assertEquals(-5.0, m.emps.get("P1").get(2).k.getTotalProductsGrossPrice());
			// The salon total is the 10.00 colour less the 5.00 return.
			assertEquals(5.0, m.bus.get("P1").k.getTotalGrossPrice());
			assertEquals(3, m.bus.get("P1").countEmployees);
			assertEquals(0.5, m.emps.get("P1").get(2).workfactor);
		}
	}
}
