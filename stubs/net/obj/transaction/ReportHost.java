// Stand-in for the transaction server (the host) that runs the reports: not the host itself, only
// enough of it to run one report from the command line. It answers the report's properties and
// opens its connections to the JDBC URL in the system property db.url, writes the report's XML to
// standard output, and turns the arguments into the report's parameters.
package net.obj.transaction;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Properties;

import de.mibetix.pos.db.beans.IReportTransaction;
import net.rl.obj.json.transaction.IResponder;

public class ReportHost implements IResponder {
	private final String url;
	private final Properties properties;

	public ReportHost(String url, Properties properties) {
		this.url = url;
		this.properties = properties;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public Boolean getProperty(String name, Boolean defaultValue) {
		String value = properties.getProperty(name);
		return value == null ? defaultValue : Boolean.valueOf(value);
	}

	public Integer getIntProperty(String name, int defaultValue) {
		String value = properties.getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public Connection openConnection() throws SQLException {
		return DriverManager.getConnection(url);
	}

	/**
	 * A yyyy-MM-dd value becomes a Date, a key ending in _NO an Integer, true or false a Boolean,
	 * anything else stays a String.
	 */
	public static Object parameterValue(String key, String value) throws ParseException {
		if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return new SimpleDateFormat("yyyy-MM-dd").parse(value);
		} else if (key.endsWith("_NO")) {
			return Integer.valueOf(value);
		} else if (value.equals("true") || value.equals("false")) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	/**
	 * Runs one report on the database at url and writes its XML to out. Arguments: the report class
	 * (its simple name for the reports package), then properties as name=value (tenant-no,
	 * is-planet, pos-cd) and parameters as @NAME=value.
	 */
	public static void run(String url, Writer out, String... args) throws Exception {
		String className = args[0].contains(".") ? args[0] : "de.mibetix.reportsnew.reports." + args[0];
		Properties properties = new Properties();
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
		for (int i = 1; i < args.length; i++) {
			String key = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(args[i].indexOf('=') + 1);
			if (key.startsWith("@")) {
				parameters.put(key, parameterValue(key, value));
			} else {
				properties.setProperty(key, value);
			}
		}
		IReportTransaction report = (IReportTransaction) Class.forName(className).getDeclaredConstructor().newInstance();
		report.printXml(new ReportHost(url, properties), new XMLPrintWriter(out), parameters);
	}

	public static void main(String[] args) throws Exception {
		try {
			run(System.getProperty("db.url"), new OutputStreamWriter(System.out), args);
		} catch (TransactException e) {
			System.err.println("TransactException " + e.getCode() + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
