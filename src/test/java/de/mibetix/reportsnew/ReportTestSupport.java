package de.mibetix.reportsnew;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.atomic.AtomicInteger;

import net.obj.transaction.ReportHost;

/**
 * Runs reports through the host example on a fresh H2 database made from the schema, the example
 * data and any further scripts under src/test/resources.
 */
public class ReportTestSupport {
	private static final AtomicInteger DATABASES = new AtomicInteger();

	public static String url(String... scripts) {
		StringBuilder init = new StringBuilder("RUNSCRIPT FROM 'src/main/resources/schema.sql'\\;RUNSCRIPT FROM 'src/test/resources/data.sql'");
		for (String script : scripts) {
			init.append("\\;RUNSCRIPT FROM 'src/test/resources/").append(script).append("'");
		}
		return "jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";MODE=MSSQLServer;INIT=" + init;
	}

	/**
	 * The report's XML, as the host example writes it for these arguments.
	 */
	public static String run(String url, String... args) throws Exception {
		StringWriter out = new StringWriter();
		ReportHost.run(url, out, args);
		return out.toString();
	}

	public static Connection connect(String url) throws Exception {
		return DriverManager.getConnection(url);
	}
}
