package de.mibetix.reportsnew;

import net.obj.transaction.XMLPrintWriter;

public class ReportUtils {
	/**
	 * Appends the value as an element; a null value gives an empty element.
	 */
	public static void addTag(StringBuffer sb, String name, Object value) {
		sb.append("<").append(name).append(">");
		if (value != null) {
			sb.append(XMLPrintWriter.quoteString(value.toString()));
		}
		sb.append("</").append(name).append(">");
	}
}
