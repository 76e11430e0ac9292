/*
 * Recovers, skips and inspects process tokens through the process engine's RecoveryManager, and
 * converts token variables to and from a displayable form. A caller's token identifier, which may
 * be only a prefix, is first resolved to a full one by matching it against the process's recovery
 * list, then turned into a TokenReference. The recover and skip operations each open a runtime
 * context, set its quality of service from the token's volatility, convert the edited Value maps
 * back into variable containers, call the manager and commit, rolling back on any failure.
 * Variables are shown as Value pairs of text and type name; getLocalVariables and adjustVariables
 * drop keys beginning with "_" or "{".
 */
package emds.epi.impl.processengine;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.RecoveryManager;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.ProcessRecoveryIF;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.decl.server.processengine.monitor.data.Value;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Base64Binary;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SQLStatementRepository;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

public class ProcessRecoveryIFImpl implements ProcessRecoveryIF {
	/**
	 * The statement text is looked up by key when the class loads; SELECT_TOKEN takes the external
	 * process identifier as its only parameter, and its first column is read as the token
	 * identifier.
	 */
	static final String SELECT_TOKEN = SQLStatementRepository.get("emds.epi.impl.processengine.processrecoveryifimpl.SELECT_TOKEN");
	static final String SELECT_EVENT_ID = SQLStatementRepository.get("emds.epi.impl.processengine.processrecoveryifimpl.SELECT_EVENT_ID");

	/**
	 * The recovery list is scanned in the order the manager returns it, and the first identifier
	 * that starts with the given text wins. With entries "1.2.3" and "1.2.4", an argument of "1.2"
	 * yields "1.2.3", and an empty argument yields the first entry. A null list or no match raises
	 * a TechnicalException.
	 */
	@Override
	public String getAbsoluteTokenIdentifier(final ProcessIdentifier processIdentifier, final String tokenIDentifier) throws EpiBaseException {
		final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		final RecoveryManager manager = engine.getRecoveryManager();

		final ProcessReference process = engine.createProcessReferenceFromExtID(processIdentifier.getProcessIdentifier());
		final List<TokenRecoveryData> recData = manager.getRecoveryList(process);
		if (recData == null) {
			final EpiBaseException ex = new TechnicalException(LocalizedStringRepository.get("exception.recover_for_this_process_isn't_possible"), false);

			throw ex;
		}

		for (final TokenRecoveryData tokenData : recData) {
			// return the first absolute token identifier that starts with the given relative identifier
			if (tokenData.getTokenIdentifier().startsWith(tokenIDentifier)) {
				return tokenData.getTokenIdentifier();
			}
		}

		final EpiBaseException ex = new TechnicalException(LocalizedStringRepository.get("exception.recovery_for_this_token_isn't_possible_{0}", new Object[] { tokenIDentifier }),
				false);

		throw ex;
	}

	/**
	 * The token's local variables come from the RecoveryManager and its process variables from the
	 * token itself, both in display form. On success the context is only closed and is not
	 * committed; on an EpiBaseException it is rolled back first.
	 */
	@Override
	public LocalVariablesResult getLocalVariables(final ProcessIdentifier processIdentifier, final String tokenIDentifier) throws EpiBaseException {
		final RuntimeContextHandle contextHandler = RuntimeContext.createContext(false);
		try {
			final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
			final RecoveryManager manager = engine.getRecoveryManager();
			final TokenReference processToken = getTokenReference(processIdentifier, getAbsoluteTokenIdentifier(processIdentifier, tokenIDentifier));
			VariableContainer localContainer = manager.getLocalVariables(processToken);
			final Map<String, Value> localVars = convertVariableContainerToValueMap(localContainer);
			final VariableContainer processContainer = processToken.getToken();
			final Map<String, Value> processVars = convertVariableContainerToValueMap(processContainer);

			// Matching keys are gathered first and removed in a second loop, because removing from
			// a HashMap while iterating its keySet fails with a ConcurrentModificationException.
			final List<String> removableLocalVars = new ArrayList<String>();
			final Set<String> localKeys = localVars.keySet();
			for (String key : localKeys) {
				if (key.startsWith("_") || key.startsWith("{")) {
					removableLocalVars.add(key);
				}

			}

			for (String var : removableLocalVars) {
				localVars.remove(var);
			}

			// The same two-step filter is applied to the process variables.
			final List<String> removableProcessVars = new ArrayList<String>();
			final Set<String> processKeys = processVars.keySet();
			for (String key : processKeys) {
				if (key.startsWith("_") || key.startsWith("{")) {
					removableProcessVars.add(key);
				}

			}

			for (String var : removableProcessVars) {
				processVars.remove(var);
			}

			final LocalVariablesResult vars = new LocalVariablesResult(localVars, processVars);

			return vars;
		} catch (final EpiBaseException e) {
			contextHandler.rollback();
			throw e;
		} finally {
			contextHandler.close();
		}
	}

	/**
	 * The manager's list is passed through unchanged, including a null result, which
	 * getAbsoluteTokenIdentifier instead treats as not recoverable.
	 */
	@Override
	public List<TokenRecoveryData> getRecoveryList(final ProcessIdentifier processID) throws EpiBaseException {
		final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		final RecoveryManager manager = engine.getRecoveryManager();
		final ProcessReference processReference = getProcessReference(processID);
		final List<TokenRecoveryData> recoveryList = manager.getRecoveryList(processReference);

		return recoveryList;
	}

	/**
	 * Recovers one token with variable values the caller may have edited. Both maps in vars are
	 * converted back through convertValueMapToVariableContainer, so unlisted types drop out and
	 * binary values become empty. Any exception, checked or not, triggers a rollback and is
	 * rethrown wrapped in a TechnicalException.
	 */
	@Override
	public void recoverProcessToken(final ProcessIdentifier processIdentifier, final String tokenIdentifier, final LocalVariablesResult vars) throws EpiBaseException {
		final RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
			final RecoveryManager manager = engine.getRecoveryManager();

			final TokenReference processToken = getTokenReference(processIdentifier, getAbsoluteTokenIdentifier(processIdentifier, tokenIdentifier));

			// Set QoS of recovery
			RuntimeContext.obtainContext().setQualityOfService(processToken.isVolatile() ? QualityOfService.VOLATILE : QualityOfService.PERSISTENT);

			final VariableContainer processVars = convertValueMapToVariableContainer(vars.getProcessVars());
			final VariableContainer localVars = convertValueMapToVariableContainer(vars.getLocalVars());

			manager.recoverProcessToken(processToken, processVars, localVars);
			handle.commit();
		} catch (final Exception e) {
			handle.rollback();
			throw new TechnicalException(e, true);
		} finally {
			handle.close();
		}
	}

	/**
	 * Reads the token identifier for a process directly from the "monitor" database with
	 * SELECT_TOKEN. If several rows come back, the last one read is kept; with no rows the result
	 * is null. The result set, statement and connection are released in finally, whether or not
	 * the query succeeds.
	 */
	public String getTokenForProcess(final ProcessIdentifier processID) throws TechnicalException {
		final RuntimeContextHandle handle = RuntimeContext.createContext(false);
		final RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		Connection connection = null;
		ResultSet resSet = null;
		String tokenID = null;
		PreparedStatement tokenStatement = null;

		try {

			connection = service.getConnection("monitor");
			tokenStatement = connection.prepareStatement(SELECT_TOKEN);
			tokenStatement.setString(1, processID.getProcessIdentifier());

			resSet = tokenStatement.executeQuery();

			while (resSet.next()) {
				tokenID = resSet.getString(1);
			}


			handle.commit();
		} catch (final Exception e) {
			LogHelper.logError("ProcessMonitoringImpl: getProcessTokenInfo: ", e);
			handle.rollback();
			throw new TechnicalException(e, true);
		}

		finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(tokenStatement);
			service.releaseConnection(connection);
			handle.close();
		}

		return tokenID;
	}

	/**
	 * Recovers without caller input. The token comes from getTokenForProcess, and the token's
	 * current process variables and the manager's stored local variables are handed back
	 * unchanged, so the token resumes with the state it already holds.
	 */
	@Override
	public void recoverProcess(final ProcessIdentifier processIdentifier) throws EpiBaseException {
		final RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
			final RecoveryManager manager = engine.getRecoveryManager();
			String tokenID = getTokenForProcess(processIdentifier);
			final TokenReference processToken = getTokenReference(processIdentifier, getAbsoluteTokenIdentifier(processIdentifier, tokenID));

			// Set QoS of recovery
			RuntimeContext.obtainContext().setQualityOfService(processToken.isVolatile() ? QualityOfService.VOLATILE : QualityOfService.PERSISTENT);

			final VariableContainer processVars = processToken.getToken();
			final VariableContainer localVars = manager.getLocalVariables(processToken);

			manager.recoverProcessToken(processToken, processVars, localVars);
			handle.commit();
		} catch (final Exception e) {
			LogHelper.logError("ProcessMonitoringImpl: getProcessTokenInfo: ", e);
			handle.rollback();
			throw new TechnicalException(e, true);
		}

		finally {
			handle.close();
		}

	}

	/**
	 * Processes are recovered one after another, each in its own committed context. The first
	 * failure stops the loop, leaving earlier processes recovered and later ones untouched.
	 */
	public void recoverProcesses(final List<ProcessIdentifier> processIDs) throws EpiBaseException {
		for (final ProcessIdentifier process : processIDs) {
			recoverProcess(process);
		}
	}

	/**
	 * The complete list of process IDs is fetched from the ProcessMonitoring service before any
	 * recovery starts.
	 */
	@Override
	public void recoverAllProcesses(final ScenarioIdentifier scenarioID) throws EpiBaseException {

		final ProcessMonitoring monitoringService = (ProcessMonitoring) ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);

		// get all process IDs of the scenario in process state 10
		final List<ProcessIdentifier> processIDs = monitoringService.getAllProcessIDSForProcessState(scenarioID, 10, Integer.MAX_VALUE);

		// Recover each process individually
		recoverProcesses(processIDs);
	}

	/**
	 * Mirrors recoverProcessToken but calls the manager's skipProcessToken instead. Failures are
	 * rethrown with a localized skip-failure message that keeps the cause.
	 */
	@Override
	public void skipProcessToken(final ProcessIdentifier processIdentifier, final String tokenIdentifier, final LocalVariablesResult vars) throws EpiBaseException {
		final RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
			final RecoveryManager manager = engine.getRecoveryManager();
			final TokenReference processToken = getTokenReference(processIdentifier, getAbsoluteTokenIdentifier(processIdentifier, tokenIdentifier));

			// Set QoS of recovery
			RuntimeContext.obtainContext().setQualityOfService(processToken.isVolatile() ? QualityOfService.VOLATILE : QualityOfService.PERSISTENT);

			final VariableContainer processVars = convertValueMapToVariableContainer(vars.getProcessVars());
			final VariableContainer localVars = convertValueMapToVariableContainer(vars.getLocalVars());

			manager.skipProcessToken(processToken, processVars, localVars);
			handle.commit();
		} catch (final Exception e) {
			handle.rollback();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_skip_process_token"), e, true);
		} finally {
			handle.close();
		}
	}

	/**
	 * Both lifecycle hooks are empty. The class keeps no state beyond its SQL constants, and every
	 * method fetches the engine from ServiceRegistry on each call.
	 */
	public void loadConfiguration(final ConfigurationElement configurationElement) throws Exception {

	}

	public void releaseService() {

	}

	public ProcessReference getProcessReference(final ProcessIdentifier processID) throws EpiBaseException {

		final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		return engine.createProcessReferenceFromExtID(processID.getProcessIdentifier());
	}

	/**
	 * The token identifier is used as given; every caller in this class first resolves it through
	 * getAbsoluteTokenIdentifier.
	 */
	public TokenReference getTokenReference(final ProcessIdentifier processIdentifier, final String tokenIentifier) throws EpiBaseException {
		final ProcessEngine engine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);

		return engine.createTokenReferenceFromExtID(processIdentifier.getProcessIdentifier(), tokenIentifier);
	}

	/**
	 * Turns each property into a Value of text and type name. Null becomes ("null", "undefined"),
	 * a Message becomes its message ID typed "Message", and Base64Binary content is replaced by a
	 * placeholder, so binary data is not carried over. Anything else uses String.valueOf and the
	 * runtime simple class name: an Integer 42 becomes ("42", "Integer"). Because values are boxed
	 * objects, primitive names such as "int" never come out of this method.
	 */
	public static Map<String, Value> convertVariableContainerToValueMap(final VariableContainer container) {
		final Map<String, Object> props = container.getProperties();
		final Set<String> set = props.keySet();
		final Map<String, Value> retValues = new HashMap<String, Value>();
		for (final String x : set) {
			final Object obj = props.get(x);

			if (obj == null) {
				retValues.put(x, new Value("null", "undefined"));
				continue;
			}

			if (obj instanceof Message) {
				retValues.put(x, new Value(((Message) obj).getMessageID(), "Message"));
				continue;
			} else if (obj instanceof Base64Binary) {
				retValues.put(x, new Value("<binary content>", "binary"));
				continue;
			}

			retValues.put(x, new Value(String.valueOf(obj), obj.getClass().getSimpleName()));

		}

		return retValues;

	}

	/**
	 * Performs the display conversion of one container with the same "_"/"{" key filter that
	 * getLocalVariables applies inline.
	 */
	public static Map<String, Value> adjustVariables(final VariableContainer variables) {
		final Map<String, Value> vars = convertVariableContainerToValueMap(variables);
		final List<String> removableLocalVars = new ArrayList<String>();
		final Set<String> localKeys = vars.keySet();
		for (String key : localKeys) {
			if (key.startsWith("_") || key.startsWith("{")) {
				removableLocalVars.add(key);
			}

		}
		for (String var : removableLocalVars) {
			vars.remove(var);
		}
		return vars;
	}

	/**
	 * Reverses the display conversion, using the type name. A type that is not listed is left out
	 * of the map, and "undefined" comes back as null. A "binary"
	 * variable comes back as an empty Base64Binary, not its original content.
	 */
	public static VariableContainer convertValueMapToVariableContainer(final Map<String, Value> valueMap) throws EpiBaseException {
		final Set<String> set = valueMap.keySet();
		final Map<String, Object> variablesMap = new HashMap<String, Object>();
		for (final String x : set) {
			final Value val = valueMap.get(x);
			// Type names are compared exactly and case-sensitively, and each branch parses the
			// text with the matching SimpleTypes cast, so "Integer" with text "42" becomes Integer
			// 42. "double" and "Double" share one branch that yields a Double.
			if (val.getType().equals("String")) {
				variablesMap.put(x, val.getValue());
				continue;
			} else if (val.getType().equals("BigInteger")) {
				final BigInteger value = SimpleTypes.castINTEGER(val.getValue());
				variablesMap.put(x, value);
				continue;
			} else if (val.getType().equals("int")) {
				final int value = SimpleTypes.castINT(val.getValue());
				variablesMap.put(x, Integer.valueOf(value));
				continue;
			} else if (val.getType().equals("Integer")) {
				final Integer value = SimpleTypes.castInt(val.getValue());
				variablesMap.put(x, value);
				continue;
			} else if (val.getType().equals("BigDecimal")) {
				final BigDecimal value = SimpleTypes.castDECIMAL(val.getValue());
				variablesMap.put(x, value);
				continue;
			} else if (val.getType().equals("long")) {
				final long value = SimpleTypes.castLONG(val.getValue());
				variablesMap.put(x, Long.valueOf(value));
				continue;
			} else if (val.getType().equals("Long")) {
				final Long value = SimpleTypes.castLong(val.getValue());
				variablesMap.put(x, value);
				continue;
			} else if (val.getType().equals("undefined")) {
				variablesMap.put(x, null);
				continue;
			} else if (val.getType().equals("double") || val.getType().equals("Double")) {
				final double value = SimpleTypes.castDOUBLE(val.getValue());
				variablesMap.put(x, Double.valueOf(value));
				continue;
			} else if (val.getType().equals("float")) {
				final float value = SimpleTypes.castFLOAT(val.getValue());
				variablesMap.put(x, Float.valueOf(value));
				continue;
			} else if (val.getType().equals("Float")) {
				final Float value = SimpleTypes.castFloat(val.getValue());
				variablesMap.put(x, value);
				continue;
			} else if (val.getType().equals("XMLGregorianCalendar")) {
				final XMLGregorianCalendar value = SimpleTypes.castDatetime(val.getValue());
				variablesMap.put(x, value);
				continue;
			} else if (val.getType().equals("boolean")) {
				final boolean value = SimpleTypes.castBOOLEAN(val.getValue());
				variablesMap.put(x, Boolean.valueOf(value));
				continue;
			} else if (val.getType().equals("Boolean")) {
				final boolean value = SimpleTypes.castBoolean(val.getValue());
				variablesMap.put(x, Boolean.valueOf(value));
				continue;
			} else if (val.getType().equals("Message")) {
				// A Message value holds only its ID, so the Message object is fetched again from
				// the MessageStore by that reference.
				final MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
				final Message value = messageStore.getMessageByReference(val.getValue());
				variablesMap.put(x, value);
				continue;
			} else if (val.getType().equals("binary")) {
				variablesMap.put(x, new Base64Binary());
			}
		}

		// The result is a LocalVars container even when the map holds process variables.
		final VariableContainer container = new LocalVars(variablesMap);
		return container;
	}
}
