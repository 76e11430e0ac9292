package emds.epi.impl.persistence;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.modell.ProcessScenarioImpl;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The PersistenceService (service "PersistenceService"): stores each version of a scenario file in
 * the table ORC_SCENARIO (content, version number, deployed flag) and gives the deployed scenarios,
 * their versions and their elements.
 * <p>
 * The versions are numbered 1, 2, ... per scenario; the version tag of a version is its number. At
 * most one version of a scenario is deployed. The database is read and written in the unit of work
 * of the caller (one is opened when there is none), so a unit of work sees the versions it stored
 * itself. Read versions are kept in memory, as versions never change; a version that a unit of work
 * stored is forgotten when that unit of work rolls back.
 */
public class PersistenceServiceImpl implements PersistenceService, Service {
	private static Logger logger = Logger.getLogger("emds.epi");

	private static final String PREFIX = "emds.epi.impl.persistence.persistenceserviceimpl.";

	static final String SQL_SELECT_ALL_DEPLOYED = SQLStatementRepository.get(PREFIX + "SQL_SELECT_ALL_DEPLOYED");

	static final String SQL_SELECT_VERSIONS = SQLStatementRepository.get(PREFIX + "SQL_SELECT_VERSIONS");

	static final String SQL_SELECT_CONTENT = SQLStatementRepository.get(PREFIX + "SQL_SELECT_CONTENT");

	static final String SQL_INSERT = SQLStatementRepository.get(PREFIX + "SQL_INSERT");

	static final String SQL_UNDEPLOY = SQLStatementRepository.get(PREFIX + "SQL_UNDEPLOY");

	static final String SQL_DEPLOY = SQLStatementRepository.get(PREFIX + "SQL_DEPLOY");

	/**
	 * What storing a scenario file did: NEW, the scenario was not deployed (never, or undeployed)
	 * and is deployed now; CHANGED, another version was deployed and the new one is now; UNCHANGED,
	 * the file equals the deployed version and nothing was stored.
	 */
	public enum StoreResult {
		NEW, CHANGED, UNCHANGED
	}

	/**
	 * The outcome of {@link PersistenceServiceImpl#storeScenario(byte[])}.
	 */
	public static class StoredScenario {
		private final ProcessScenario scenario;

		private final StoreResult result;

		StoredScenario(ProcessScenario scenario, StoreResult result) {
			this.scenario = scenario;
			this.result = result;
		}

		/**
		 * @return the version of the scenario that is deployed now
		 */
		public ProcessScenario getScenario() {
			return scenario;
		}

		public StoreResult getResult() {
			return result;
		}
	}

	/** the read versions, by "scenario id/version" */
	private final Map<String, ProcessScenarioImpl> versions = new ConcurrentHashMap<String, ProcessScenarioImpl>();

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
		// Only the versions in memory are dropped; the stored versions stay in the database.
		versions.clear();
	}

	/**
	 * Stores a scenario file as the deployed version of its scenario (see {@link StoreResult}).
	 *
	 * @param content the scenario file
	 * @throws ConfigurationException when the content is no valid scenario file
	 */
	public StoredScenario storeScenario(final byte[] content) throws EpiBaseException {
		// Parsed before any database work, so content that is no valid scenario file fails without
		// a unit of work; the identifier comes from the file itself.
		final ProcessScenarioImpl read = new ProcessScenarioImpl(content, null);
		final String identifier = read.getUnqiueID();
		return execute(new Work<StoredScenario>() {
			public StoredScenario run(Connection connection) throws SQLException, EpiBaseException {
				int[] numbers = versionNumbers(connection, identifier);
				int last = numbers[0];
				// the deployed version is the last one, or there is none
				int deployed = numbers[1];
				// Only the last version is compared, byte by byte. Example with versions 1 to 3
				// stored and 3 deployed: the bytes of 3 give UNCHANGED. After markUndeployed the
				// same bytes redeploy 3 and give NEW. Any other bytes store 4. Content equal to an
				// older version is stored again as a new version.
				if (last > 0 && Arrays.equals(content, readContent(connection, identifier, last))) {
					if (deployed == last) {
						return new StoredScenario(version(connection, identifier, last), StoreResult.UNCHANGED);
					}
					update(connection, SQL_DEPLOY, identifier, last);
					return new StoredScenario(version(connection, identifier, last), StoreResult.NEW);
				}
				// Version 0 binds only the identifier, so every version of the scenario is
				// undeployed before the insert. No SQL_DEPLOY follows, so the inserted row itself
				// is the deployed one.
				update(connection, SQL_UNDEPLOY, identifier, 0);
				PreparedStatement statement = connection.prepareStatement(SQL_INSERT);
				try {
					// Parameters are the identifier, version number, scenario name, content and
					// time of storing.
					statement.setString(1, identifier);
					statement.setInt(2, last + 1);
					statement.setString(3, read.getName());
					statement.setBytes(4, content);
					statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
					statement.executeUpdate();
				}
				finally {
					ResourceHelper.close(statement);
				}
				final String key = identifier + "/" + (last + 1);
				// version() below keeps the new version in memory under this key. If the unit of
				// work rolls back, the row is gone and the number last + 1 will later be given to
				// different content, so the entry has to go as well.
				RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
					@Override
					public void rollback() {
						versions.remove(key);
					}
				});
				logger.info("Stored version " + (last + 1) + " of scenario " + identifier);
				// CHANGED only when another version was deployed; a first store, or one after an
				// undeploy, gives NEW.
				return new StoredScenario(version(connection, identifier, last + 1), deployed > 0 ? StoreResult.CHANGED
						: StoreResult.NEW);
			}
		});
	}

	/**
	 * Marks the scenario as no longer deployed; its versions stay stored.
	 */
	public void markUndeployed(final String scenarioIdentifier) throws EpiBaseException {
		execute(new Work<Object>() {
			public Object run(Connection connection) throws SQLException {
				update(connection, SQL_UNDEPLOY, scenarioIdentifier, 0);
				return null;
			}
		});
	}

	public <T extends ScenarioElement> PersistenceProvider<T> getPersistenceProvider(Class<T> type) {
		return new Provider<T>(type);
	}

	/**
	 * @return the deployed version of the scenario, else (after an undeploy) its last version
	 * @throws ConfigurationException when no version of the scenario is stored
	 */
	public ProcessScenario getProcessScenario(String scenarioIdentifier) throws EpiBaseException {
		// Unlike getScenarioInfo, an unknown scenario is an error here.
		ProcessScenarioImpl scenario = find(scenarioIdentifier, DEPLOYED_OR_LAST);
		if (scenario == null) {
			throw new ConfigurationException("Unknown scenario " + scenarioIdentifier);
		}
		return scenario;
	}

	public ProcessScenarioReader getProcessScenarioReader(String scenarioIdentifier) throws EpiBaseException {
		return getProcessScenario(scenarioIdentifier);
	}

	public List<ScenarioInfo> getScenarios() throws EpiBaseException {
		return execute(new Work<List<ScenarioInfo>>() {
			public List<ScenarioInfo> run(Connection connection) throws SQLException, EpiBaseException {
				List<String[]> deployed = new ArrayList<String[]>();
				PreparedStatement statement = connection.prepareStatement(SQL_SELECT_ALL_DEPLOYED);
				try {
					ResultSet result = statement.executeQuery();
					while (result.next()) {
						// All rows are collected and the statement closed before version() runs
						// its own queries on the same connection.
						deployed.add(new String[] { result.getString(1), String.valueOf(result.getInt(2)) });
					}
				}
				finally {
					ResourceHelper.close(statement);
				}
				List<ScenarioInfo> scenarios = new ArrayList<ScenarioInfo>();
				for (String[] entry : deployed) {
					scenarios.add(version(connection, entry[0], Integer.parseInt(entry[1])));
				}
				return scenarios;
			}
		});
	}

	/**
	 * @return the description of the deployed version of the scenario, else (after an undeploy) of
	 *         its last version; null when no version is stored
	 */
	public ScenarioInfo getScenarioInfo(String scenarioIdentifier) throws EpiBaseException {
		return find(scenarioIdentifier, DEPLOYED_OR_LAST);
	}

	public List<ScenarioInfo> getScenarioHistory(final String scenarioIdentifier) throws EpiBaseException {
		return execute(new Work<List<ScenarioInfo>>() {
			public List<ScenarioInfo> run(Connection connection) throws SQLException, EpiBaseException {
				List<ScenarioInfo> history = new ArrayList<ScenarioInfo>();
				int last = versionNumbers(connection, scenarioIdentifier)[0];
				// This depends on the numbering without gaps; every version is read and kept in
				// memory.
				for (int version = 1; version <= last; version++) {
					history.add(version(connection, scenarioIdentifier, version));
				}
				return history;
			}
		});
	}

	/** which version {@link #find(String, int)} gives */
	private static final int DEPLOYED = 0;

	private static final int DEPLOYED_OR_LAST = 1;

	private static final int LAST = 2;

	/**
	 * @param which DEPLOYED, DEPLOYED_OR_LAST or LAST
	 * @return the version, or null when there is none
	 */
	private ProcessScenarioImpl find(final String scenarioIdentifier, final int which) throws EpiBaseException {
		return execute(new Work<ProcessScenarioImpl>() {
			public ProcessScenarioImpl run(Connection connection) throws SQLException, EpiBaseException {
				int[] numbers = versionNumbers(connection, scenarioIdentifier);
				// Example with versions 1 to 3 and 2 deployed: DEPLOYED and DEPLOYED_OR_LAST give
				// 2, and LAST gives 3. With none deployed, DEPLOYED gives null and the others give
				// 3. With none stored, all give null.
				if (which != LAST && numbers[1] > 0) {
					return version(connection, scenarioIdentifier, numbers[1]);
				}
				if (which == DEPLOYED || numbers[0] == 0) {
					return null;
				}
				return version(connection, scenarioIdentifier, numbers[0]);
			}
		});
	}

	/**
	 * @return the number of the last stored version and that of the deployed version, 0 for none
	 *         (the versions of a scenario are numbered 1 to the last one without gaps)
	 */
	private static int[] versionNumbers(Connection connection, String scenarioIdentifier) throws SQLException {
		int[] numbers = new int[2];
		PreparedStatement statement = connection.prepareStatement(SQL_SELECT_VERSIONS);
		try {
			statement.setString(1, scenarioIdentifier);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				// The last row read sets numbers[0], so it is the last version only if the rows
				// come in ascending order of version. A row whose deployed column is 1 copies its
				// number, and with no rows both stay 0.
				numbers[0] = result.getInt(1);
				if (result.getInt(2) == 1) {
					numbers[1] = numbers[0];
				}
			}
		}
		finally {
			ResourceHelper.close(statement);
		}
		return numbers;
	}

	/**
	 * @return the read version, from memory or else from the database
	 */
	private ProcessScenarioImpl version(Connection connection, String scenarioIdentifier, int version)
			throws SQLException, EpiBaseException {
		String key = scenarioIdentifier + "/" + version;
		// Two callers may both miss and read the same version; the later put replaces an equal
		// object. Entries leave only on rollback of the storing unit of work and in
		// releaseService.
		ProcessScenarioImpl scenario = versions.get(key);
		if (scenario == null) {
			// The version tag is the number as a string, e.g. "3".
			scenario = new ProcessScenarioImpl(readContent(connection, scenarioIdentifier, version), String.valueOf(version));
			versions.put(key, scenario);
		}
		return scenario;
	}

	/**
	 * @param version a version tag
	 * @return the version
	 * @throws ConfigurationException when it is not stored
	 */
	private ProcessScenarioImpl version(final String scenarioIdentifier, final String version) throws EpiBaseException {
		return execute(new Work<ProcessScenarioImpl>() {
			public ProcessScenarioImpl run(Connection connection) throws SQLException, EpiBaseException {
				return version(connection, scenarioIdentifier, Integer.parseInt(version));
			}
		});
	}

	private static byte[] readContent(Connection connection, String scenarioIdentifier, int version)
			throws SQLException, EpiBaseException {
		PreparedStatement statement = connection.prepareStatement(SQL_SELECT_CONTENT);
		try {
			statement.setString(1, scenarioIdentifier);
			statement.setInt(2, version);
			ResultSet result = statement.executeQuery();
			if (!result.next()) {
				throw new ConfigurationException("Version " + version + " of scenario " + scenarioIdentifier + " is not stored");
			}
			return result.getBytes(1);
		}
		finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Runs an update with the scenario identifier and, for a version greater 0, the version as
	 * parameters.
	 */
	private static void update(Connection connection, String sql, String scenarioIdentifier, int version)
			throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			statement.setString(1, scenarioIdentifier);
			// SQL_UNDEPLOY is called with 0 and takes only the identifier; SQL_DEPLOY takes
			// identifier and version.
			if (version > 0) {
				statement.setInt(2, version);
			}
			statement.executeUpdate();
		}
		finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Database work on the connection of the unit of work.
	 */
	private interface Work<R> {
		R run(Connection connection) throws SQLException, EpiBaseException;
	}

	/**
	 * Runs the work in the caller's unit of work, or in a new one when there is none.
	 */
	private static <R> R execute(Work<R> work) throws EpiBaseException {
		// Joins the caller's unit of work or opens one; the work uses that unit's connection.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			R result = work.run(RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class));
			handle.commit();
			return result;
		}
		catch (SQLException e) {
			// SQLException and EpiBaseException roll back. A RuntimeException from the work skips
			// both commit and rollback, and the handle is only closed.
			handle.rollback();
			throw new TechnicalException(e, true);
		}
		catch (EpiBaseException e) {
			handle.rollback();
			throw e;
		}
		finally {
			handle.close();
		}
	}

	/**
	 * The elements of one type in the stored versions.
	 */
	private class Provider<T extends ScenarioElement> implements PersistenceProvider<T> {
		private final Class<T> type;

		Provider(Class<T> type) {
			this.type = type;
		}

		private T load(ProcessScenario scenario, Reference<? extends ScenarioElement> reference) {
			// type.cast throws ClassCastException when the referenced element is not of this
			// provider's type; a null scenario gives null.
			return scenario != null ? type.cast(scenario.load(reference)) : null;
		}

		public T loadElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException {
			return load(getProcessScenario(reference.getProcessScenarioID()), reference);
		}

		/**
		 * @param version the version tag; null for the deployed version
		 */
		public T loadElementByID(final Reference<? extends ScenarioElement> reference, final String version)
				throws EpiBaseException {
			// A null tag means the version getProcessScenario gives: the deployed one, else the
			// last.
			if (version == null) {
				return loadElementByID(reference);
			}
			return load(version(reference.getProcessScenarioID(), version), reference);
		}

		public T loadLastElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException {
			return load(find(reference.getProcessScenarioID(), LAST), reference);
		}

		public List<T> loadScenarioElements(String scenarioIdentifier, String version) throws EpiBaseException {
			ProcessScenario scenario = version != null ? version(scenarioIdentifier, version)
					: getProcessScenario(scenarioIdentifier);
			List<T> result = new ArrayList<T>();
			for (Reference<T> reference : scenario.getAllElements(type)) {
				result.add(load(scenario, reference));
			}
			return result;
		}

		public List<ScenarioElementInfo<T>> listDeployedScenarioElementsWithInfo(String scenarioIdentifier)
				throws EpiBaseException {
			List<ScenarioElementInfo<T>> result = new ArrayList<ScenarioElementInfo<T>>();
			// Only the deployed version counts. After an undeploy the list is empty, unlike the
			// loaders above, which fall back to the last version.
			ProcessScenarioImpl scenario = find(scenarioIdentifier, DEPLOYED);
			if (scenario == null) {
				return result;
			}
			for (final Reference<T> reference : scenario.getElements(type)) {
				final String name = scenario.load(reference).getName();
				result.add(new ScenarioElementInfo<T>() {
					public Reference<T> getReference() {
						return reference;
					}

					public String getName() {
						return name;
					}
				});
			}
			return result;
		}
	}
}
