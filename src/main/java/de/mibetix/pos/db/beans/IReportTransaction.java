package de.mibetix.pos.db.beans;

import java.io.IOException;
import java.util.LinkedHashMap;

import net.obj.transaction.TransactException;
import net.obj.transaction.XMLPrintWriter;
import net.rl.obj.json.transaction.IResponder;

/**
 * A report the transaction server runs: it creates the report, then calls printXml with the
 * responder, the writer for the XML rows and the parameters.
 */
public interface IReportTransaction {
	String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException;

	void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters)
			throws TransactException, IOException;
}
