package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;

/**
 * Hands out JDBC connections by name ("default", "monitor", "archive").
 */
public interface RuntimeDatabaseService {

	/**
	 * Each connection obtained here is to be given back through releaseConnection.
	 */
	public Connection getConnection(String name) throws EpiBaseException;


	/**
	 * Gives back a connection obtained from getConnection.
	 */
	public void releaseConnection(Connection connection);
}
