package emds.epi.impl.processengine.archive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.impl.baseservice.EnvironmentSettingsServiceImpl;
import emds.epi.impl.housekeeping.HouseKeepingServiceImpl;
import emds.epi.impl.processengine.core.MonitoredScenario;

/**
 * Runs orders of the scenario "monitored.xml" to their end and lets the housekeeping archive and
 * remove them, their messages included.
 */
public class ArchivedScenario {

	private static final String[] LEASES = { "Housekeeping.ProcessCleanup.SUCCESS.cleanup",
			"Housekeeping.ProcessCleanup.FAILURE.cleanup" };

	/**
	 * Puts the order of the customer into the channel of the scenario (deployed with log level 5)
	 * and, once its process has ended with no lease, runs the housekeeping and the message store's
	 * removal of what has expired.
	 *
	 * @return the archived process
	 */
	public static ProcessIdentifier archive(String scenario, String customer, int amount) throws Exception {
		// The current leases are kept to be restored, and both are set to zero so the ended
		// process has no lease left.
		Map<String, String> leases = new HashMap<>();
		Map<String, String> none = new HashMap<>();
		for (String lease : LEASES) {
			leases.put(lease, settings().getParameterValue(lease));
			none.put(lease, "0,SECOND");
		}
		settings().changeSettings(none);
		try {
			ProcessIdentifier process = MonitoredScenario.order(scenario, customer, amount);
			// With no lease the ended process is archived and removed in this run.
			ServiceRegistry.getServiceInstance("HouseKeeping", HouseKeepingServiceImpl.class).cleanupProcesses();
			MessageListFactory lists = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class)
					.getMessageListFactory();
			// The list is named after the customer, so calls for different customers use different
			// lists.
			QName list = new QName("archive-test", customer);
			lists.createMessageList(false, list);
			lists.free(false, list);
			return process;
		} finally {
			// Restored in finally, so a failing order does not leave the zero leases on the
			// server.
			settings().changeSettings(leases);
		}
	}

	static EnvironmentSettingsServiceImpl settings() {
		return ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsServiceImpl.class);
	}

	/** Runs the update on the server's database. */
	static void update(String sql, Object... parameters) throws Exception {
		RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		Connection connection = database.getConnection("default");
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				// JDBC parameters count from 1.
				statement.setObject(i + 1, parameters[i]);
			}
			statement.executeUpdate();
			// Committed before the connection is released, so the change is visible to the
			// server's own connections.
			connection.commit();
		} finally {
			// Released in finally, so a failing update does not keep the connection.
			database.releaseConnection(connection);
		}
	}
}
