// Stand-in for the host framework's IResponder: the host hands a report its properties and its
// database connection through it.
package net.rl.obj.json.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

public interface IResponder {
	String getProperty(String name);

	Boolean getProperty(String name, Boolean defaultValue);

	Integer getIntProperty(String name, int defaultValue);

	Connection openConnection() throws ClassNotFoundException, SQLException, NamingException;
}
