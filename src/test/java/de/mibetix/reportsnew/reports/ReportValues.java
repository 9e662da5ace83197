package de.mibetix.reportsnew.reports;

import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The values of the named elements of a report's XML in document order, joined by spaces; a "|"
 * marks the start of the comparison period.
 */
class ReportValues {
	static String of(String xml, String tags) {
		Matcher m = Pattern.compile("<(" + tags + ")>([^<]*)</\\1>|<(?i:compareperiod)>").matcher(xml);
		StringJoiner values = new StringJoiner(" ");
		while (m.find()) {
			values.add(m.group(1) == null ? "|" : m.group(2));
		}
		return values.toString();
	}
}
