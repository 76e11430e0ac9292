package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.h2.api.ErrorCode;

/**
 * Hands out identifiers that stay unique across restarts, drawn from database sequences, one
 * sequence per strategy and category, named <code>ORC_&lt;strategy&gt;_&lt;category&gt;</code>
 * (upper case, every character other than a letter, digit or '_' becomes '_'). A sequence the
 * schema lacks is created on its first use.
 * <ul>
 * <li>"SEQUENCE": each identifier is the next value of the sequence.</li>
 * <li>"HILO": each value of the sequence reserves a block of identifiers (parameter "blocksize",
 * default 100) that are handed out from memory.</li>
 * <li>"LOCALIDENT": like HILO; the string identifiers name this node:
 * <code>&lt;prefix&gt;&lt;node id&gt;_&lt;number&gt;</code> (e.g. "V:node1_4711").</li>
 * </ul>
 * Sequences are not transactional, so the values are drawn through a connection of the service's
 * own, whatever unit of work the caller is in.
 */
public class IdentityServiceImpl implements IdentityService, Service {

	private static final String DATABASE_SERVICE = "DatabaseService";

	private final Map<String, IdentifierStrategy> strategies = new HashMap<String, IdentifierStrategy>();

	private Connection connection;

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// A value that is not an integer makes parseInt throw, and the configuration fails to
		// load.
		int blockSize = Integer.parseInt(ConfigurationUtil.getParameterValue(configurationElement, "blocksize", "100"));
		// SEQUENCE is a block strategy with blocks of 1: sequence value v gives exactly the
		// identifier v, so every identifier costs a database call.
		strategies.put("SEQUENCE", new BlockStrategy("SEQUENCE", 1, false));
		strategies.put("HILO", new BlockStrategy("HILO", blockSize, false));
		strategies.put("LOCALIDENT", new BlockStrategy("LOCALIDENT", blockSize, true));
	}

	@Override
	public IdentifierStrategy getStrategy(String name) {
		// Null for an unknown name, and for every name before loadConfiguration has run.
		return strategies.get(name);
	}

	@Override
	public synchronized void releaseService() {
		if (connection != null) {
			ServiceRegistry.getServiceInstance(DATABASE_SERVICE, RuntimeDatabaseService.class).releaseConnection(connection);
			connection = null;
		}
	}

	/**
	 * Returns the next value of the sequence, creating the sequence when it does not exist.
	 */
	private synchronized long nextValue(String sequence) throws EpiBaseException {
		try {
			// Opened on the first draw and kept until releaseService. Auto-commit lets each drawn
			// value stand on its own, whatever the caller's unit of work does.
			if (connection == null) {
				connection = ServiceRegistry.getServiceInstance(DATABASE_SERVICE, RuntimeDatabaseService.class)
						.getConnection("identity");
				connection.setAutoCommit(true);
			}
			Statement statement = connection.createStatement();
			ResultSet result = null;
			try {
				try {
					// The sequence name holds only letters, digits and '_' (see sequenceName), so
					// it can be put into the SQL text as it is.
					result = statement.executeQuery("select next value for " + sequence);
				} catch (SQLException e) {
					// Only H2's "sequence not found" leads to creating the sequence; any other SQL
					// error ends as a TechnicalException.
					if (e.getErrorCode() != ErrorCode.SEQUENCE_NOT_FOUND_1) {
						throw e;
					}
					// "if not exists" keeps this from failing when another connection has created
					// the sequence in the meantime.
					statement.execute("create sequence if not exists " + sequence);
					result = statement.executeQuery("select next value for " + sequence);
				}
				result.next();
				return result.getLong(1);
			} finally {
				ResourceHelper.close(result);
				ResourceHelper.close(statement);
			}
		} catch (SQLException e) {
			throw new TechnicalException("Failed to draw an identifier from the sequence " + sequence, e, true);
		}
	}

	/**
	 * Identifiers in blocks: each value v of the sequence of a category stands for the block
	 * v * blockSize ... v * blockSize + blockSize - 1.
	 */
	private class BlockStrategy implements IdentifierStrategy {

		private final String name;

		private final int blockSize;

		private final boolean nodeQualified;

		/** Per category: the next identifier and the end of its block. */
		private final Map<String, long[]> blocks = new HashMap<String, long[]>();

		BlockStrategy(String name, int blockSize, boolean nodeQualified) {
			this.name = name;
			this.blockSize = blockSize;
			this.nodeQualified = nodeQualified;
		}

		@Override
		public synchronized long getLongIdentifier(String category) throws EpiBaseException {
			long[] block = blocks.get(category);
			// The block is used up when next reaches end. With blockSize 100 and sequence value 7
			// the block is {700, 800}: 700 to 799 are handed out, then a new value is drawn.
			if (block == null || block[0] >= block[1]) {
				long start = nextValue(sequenceName(category)) * blockSize;
				block = new long[] { start, start + blockSize };
				blocks.put(category, block);
			}
			// Returns the current identifier, then advances it.
			return block[0]++;
		}

		@Override
		public String getStringIdentifier(String category, String prefix) throws EpiBaseException {
			long identifier = getLongIdentifier(category);
			if (nodeQualified) {
				return prefix + BaseNodeData.getNodeId() + "_" + identifier;
			}
			return prefix + identifier;
		}

		private String sequenceName(String category) {
			// Locale.ROOT keeps the upper case independent of the default locale. Categories such
			// as "a-b" and "a.b" both map to ORC_HILO_A_B and share its values, so their
			// identifiers still never collide.
			return "ORC_" + name + "_" + category.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
		}
	}
}
