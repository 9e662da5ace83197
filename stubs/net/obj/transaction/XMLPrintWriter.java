// Stand-in for the host framework's XMLPrintWriter: writes the report's XML to a Writer.
package net.obj.transaction;

import java.io.IOException;
import java.io.Writer;

public class XMLPrintWriter {
	private final Writer out;

	public XMLPrintWriter(Writer out) {
		this.out = out;
	}

	public void print(String text) throws IOException {
		out.write(String.valueOf(text));
		out.flush();
	}

	public void println(String text) throws IOException {
		print(text + System.lineSeparator());
	}

	/**
	 * Escapes the XML special characters; null gives an empty string.
	 */
	public static String quoteString(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
