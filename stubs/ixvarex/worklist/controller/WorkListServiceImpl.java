// Stand-in for the worklist server (outside code that cannot be had): an in-memory worklist, registered as the service "WorkListService".
package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ClassLoaderHelper;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.HandlingPermissionWorklist;
import ixvarex.worklist.monitor.ItemWorklist;
import ixvarex.worklist.monitor.TypeWorklist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Worklist that keeps its entry types, resource bundles and entries in memory. Processes submit
 * entries through {@link #createWorklistEntry}; a person lists them, starts one and completes it,
 * and the worklist calls back the listener named by the entry's {@link CallbackInfo}. A person can
 * also start a process from an entry type that starts processes; the worklist then calls the
 * start listener registered as the service "WorklistServiceAdapter". The administration keeps the
 * handling permissions and escalation rules of the types, and lists, aborts and delegates entries.
 * <p>
 * Configuration: one child element &lt;listener class="..."/&gt; per
 * {@link WorkListItemStateListener}, found by its identifier.
 */
public class WorkListServiceImpl implements WorkListService, WorkListAdministrationService, Service {

	private static final Logger logger = Logger.getLogger("ixvarex.worklist");

	private static final String ELEMENT_LISTENER = "listener";

	private final Map<String, WorkListItemStateListener> stateListeners = new ConcurrentHashMap<>();

	private final Map<String, WorkListEntryType> entryTypes = new LinkedHashMap<>();

	private final Map<String, ResourceBundle> resourceBundles = new LinkedHashMap<>();

	private final Map<String, List<HandlingPermission>> permissions = new HashMap<>();

	private final Map<String, List<String>> escalationRules = new HashMap<>();

	private final Map<String, EscalationRule> escalationRuleDefinitions = new LinkedHashMap<>();

	private final Map<String, Entry> entries = new LinkedHashMap<>();

	private long lastEntryNumber = 0;


	@Override
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		for (ConfigurationElement listenerElement : element.getChildElements(ELEMENT_LISTENER)) {
			WorkListItemStateListener listener = ClassLoaderHelper.loadTypedClassFromConfiguration(listenerElement, WorkListItemStateListener.class);
			stateListeners.put(listener.getIdentifier(), listener);
		}
	}


	@Override
	public void releaseService() {
		for (WorkListItemStateListener listener : stateListeners.values()) {
			listener.releaseService();
		}
		stateListeners.clear();
	}


	@Override
	public synchronized void installResourceBundle(ResourceBundle bundle) {
		resourceBundles.put(bundle.getName(), bundle);
	}


	@Override
	public synchronized void installWorklistEntryType(WorkListEntryType entryType) {
		entryTypes.put(entryType.getIdentifier(), entryType);
		logger.info("Installed worklist entry type " + entryType);
	}


	@Override
	public synchronized void cleanUpAllForGroup(String groupID) {
		List<String> typeIDs = new ArrayList<>();
		for (WorkListEntryType type : entryTypes.values()) {
			if (groupID.equals(type.getGroupID())) {
				typeIDs.add(type.getIdentifier());
			}
		}
		for (String typeID : typeIDs) {
			entryTypes.remove(typeID);
			resourceBundles.remove(typeID);
			permissions.remove(typeID);
			escalationRules.remove(typeID);
		}
	}


	@Override
	public synchronized List<String> obtainAllEscalationRules(String typeID) {
		return new ArrayList<>(escalationRules.getOrDefault(typeID, new ArrayList<>()));
	}


	@Override
	public synchronized void registerEscalationRuleForWorklistType(String escalationRuleID, String typeID) throws WorkListException {
		requireType(typeID);
		requireEscalationRule(escalationRuleID);
		List<String> rules = escalationRules.computeIfAbsent(typeID, id -> new ArrayList<>());
		if (!rules.contains(escalationRuleID)) {
			rules.add(escalationRuleID);
		}
	}


	@Override
	public synchronized void removeEscalationRuleForWorklistType(String escalationRuleID, String typeID) {
		escalationRules.getOrDefault(typeID, new ArrayList<>()).remove(escalationRuleID);
	}


	@Override
	public synchronized List<HandlingPermission> obtainAllHandlingPermissions(String typeID) {
		return new ArrayList<>(permissions.getOrDefault(typeID, new ArrayList<>()));
	}


	@Override
	public synchronized void addHandlingPermission(HandlingPermission permission) throws WorkListException {
		requireType(permission.getTypeID());
		permissions.computeIfAbsent(permission.getTypeID(), id -> new ArrayList<>()).add(permission);
	}


	@Override
	public synchronized String createWorklistEntry(String credential, String typeID, String subject, int escalationPeriod, Map<String, Object> parameters, CallbackInfo info,
			String referenceID, PrincipalReference initiatingUser) throws WorkListException {
		requireType(typeID);
		String identifier = "WL" + (++lastEntryNumber);
		Entry entry = new Entry(identifier, typeID, credential, subject, escalationPeriod, parameters, info, referenceID, initiatingUser);
		entries.put(identifier, entry);
		logger.info("New worklist entry " + entry);
		return identifier;
	}


	public synchronized List<WorkListEntryType> getEntryTypes() {
		return new ArrayList<>(entryTypes.values());
	}


	public synchronized List<ResourceBundle> getResourceBundles() {
		return new ArrayList<>(resourceBundles.values());
	}


	/**
	 * Returns the open entries, oldest first.
	 */
	public synchronized List<Entry> getEntries() {
		return new ArrayList<>(entries.values());
	}


	/**
	 * Starts a process from an entry type that starts processes, with the parameters the person
	 * entered.
	 */
	public void startProcess(String typeID, Map<String, Object> parameters, PrincipalReference user) throws WorkListException {
		WorkListEntryType type;
		synchronized (this) {
			type = requireType(typeID);
		}
		if (!type.isStartsProcess()) {
			throw new WorkListException("Worklist entry type " + typeID + " does not start a process");
		}
		WorkListItemStartListener startListener = ServiceRegistry.getServiceInstance("WorklistServiceAdapter", WorkListItemStartListener.class);
		if (startListener == null) {
			throw new WorkListException("No worklist adapter is registered to start processes");
		}
		runInContext(() -> startListener.onStart(typeID, parameters, user));
	}


	/**
	 * The person takes the entry to work on it.
	 */
	public synchronized void startEntry(String entryID, PrincipalReference user) throws WorkListException {
		Entry entry = requireEntry(entryID);
		if (entry.startedBy != null) {
			throw new WorkListException("Worklist entry " + entryID + " was started by " + entry.startedBy.getPrincipalIdentifier() + " already");
		}
		entry.startedBy = user;
	}


	/**
	 * The person who started the entry completes it with a result; the entry's listener is called
	 * and the entry leaves the list.
	 */
	public void completeEntry(String entryID, int resultCode, String resultLabel, Map<String, Object> resultParameters) throws WorkListException {
		Entry entry;
		synchronized (this) {
			entry = requireEntry(entryID);
		}
		if (entry.startedBy == null) {
			throw new WorkListException("Worklist entry " + entryID + " has not been started");
		}
		WorkListItemStateListener listener = requireListener(entry.info);
		Map<String, String> resultProperties = new HashMap<>();
		resultProperties.put("CREDENTIAL_ID", entry.startedBy.getPrincipalIdentifier());
		runInContext(() -> listener.onSuccess(entryID, resultParameters, entry.info, resultCode, resultLabel, resultProperties));
		synchronized (this) {
			entries.remove(entryID);
		}
	}


	/**
	 * Aborts the entry; the entry's listener is told of the failure and the entry leaves the list.
	 */
	public void abortEntry(String entryID, String description) throws WorkListException {
		Entry entry;
		synchronized (this) {
			entry = requireEntry(entryID);
		}
		requireListener(entry.info).onFailure(entryID, description, null, entry.info);
		synchronized (this) {
			entries.remove(entryID);
		}
	}


	@Override
	public synchronized List<HandlingPermissionWorklist> getPermissionsForCredential(String credential) {
		List<HandlingPermissionWorklist> result = new ArrayList<>();
		for (HandlingPermissionWorklist permission : getAllHandlingPermissions()) {
			if (credential.equals(((HandlingPermission) permission).getCredential())) {
				result.add(permission);
			}
		}
		return result;
	}


	@Override
	public synchronized List<HandlingPermissionWorklist> getPermissionsForType(String typeID) {
		return new ArrayList<>(obtainAllHandlingPermissions(typeID));
	}


	@Override
	public synchronized List<HandlingPermissionWorklist> getAllHandlingPermissions() {
		List<HandlingPermissionWorklist> result = new ArrayList<>();
		for (List<HandlingPermission> typePermissions : permissions.values()) {
			result.addAll(typePermissions);
		}
		return result;
	}


	@Override
	public synchronized void createHandlingPermission(HandlingPermissionWorklist permission) throws WorkListException {
		addHandlingPermission((HandlingPermission) permission);
	}


	@Override
	public synchronized void deleteHandlingPermission(String permissionID) {
		for (List<HandlingPermission> typePermissions : permissions.values()) {
			typePermissions.removeIf(permission -> permission.getIdentifier().equals(permissionID));
		}
	}


	@Override
	public synchronized void updatePermission(HandlingPermissionWorklist permission) throws WorkListException {
		deleteHandlingPermission(((HandlingPermission) permission).getIdentifier());
		createHandlingPermission(permission);
	}


	@Override
	public synchronized List<EscalationRuleWorklist> getAllEscalationRules() {
		return new ArrayList<>(escalationRuleDefinitions.values());
	}


	@Override
	public synchronized List<EscalationRuleWorklist> getEscalationRulesForType(String typeID) {
		List<EscalationRuleWorklist> result = new ArrayList<>();
		for (String escalationID : obtainAllEscalationRules(typeID)) {
			result.add(escalationRuleDefinitions.get(escalationID));
		}
		return result;
	}


	@Override
	public synchronized List<String> getTypeIDsForEscalation(String escalationID) {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, List<String>> typeRules : escalationRules.entrySet()) {
			if (typeRules.getValue().contains(escalationID)) {
				result.add(typeRules.getKey());
			}
		}
		return result;
	}


	@Override
	public synchronized void createEscalationRule(EscalationRuleWorklist rule) {
		escalationRuleDefinitions.put(((EscalationRule) rule).getIdentifier(), (EscalationRule) rule);
	}


	@Override
	public synchronized void deleteEscalationRule(String escalationID) {
		escalationRuleDefinitions.remove(escalationID);
		for (List<String> rules : escalationRules.values()) {
			rules.remove(escalationID);
		}
	}


	@Override
	public synchronized void updateEscalationRule(EscalationRuleWorklist rule) throws WorkListException {
		requireEscalationRule(((EscalationRule) rule).getIdentifier());
		createEscalationRule(rule);
	}


	@Override
	public synchronized List<TypeWorklist> getAllTypes() {
		return new ArrayList<>(entryTypes.values());
	}


	@Override
	public synchronized List<TypeWorklist> getAllTypes(boolean stateOnly) {
		return getAllTypes();
	}


	@Override
	public synchronized List<String> getAllowedCredentials(String typeID) {
		List<String> result = new ArrayList<>();
		for (HandlingPermission permission : obtainAllHandlingPermissions(typeID)) {
			result.add(permission.getCredential());
		}
		return result;
	}


	@Override
	public synchronized List<ItemWorklist> getAllActiveItems() {
		return new ArrayList<>(entries.values());
	}


	@Override
	public void abortItem(String itemID) throws WorkListException {
		abortEntry(itemID, "Aborted by the administration");
	}


	@Override
	public synchronized void delegateItem(String itemID, String targetCredential) throws WorkListException {
		requireEntry(itemID).credential = targetCredential;
	}


	private WorkListEntryType requireType(String typeID) throws WorkListException {
		WorkListEntryType type = entryTypes.get(typeID);
		if (type == null) {
			throw new WorkListException("Unknown worklist entry type " + typeID);
		}
		return type;
	}


	private Entry requireEntry(String entryID) throws WorkListException {
		Entry entry = entries.get(entryID);
		if (entry == null) {
			throw new WorkListException("Unknown worklist entry " + entryID);
		}
		return entry;
	}


	private EscalationRule requireEscalationRule(String escalationID) throws WorkListException {
		EscalationRule rule = escalationRuleDefinitions.get(escalationID);
		if (rule == null) {
			throw new WorkListException("Unknown escalation rule " + escalationID);
		}
		return rule;
	}


	private WorkListItemStateListener requireListener(CallbackInfo info) throws WorkListException {
		WorkListItemStateListener listener = stateListeners.get(info.getCallbackIdentifier());
		if (listener == null) {
			throw new WorkListException("No worklist listener " + info.getCallbackIdentifier() + " is configured");
		}
		return listener;
	}


	/**
	 * Runs a callback into the process engine in a unit of work of its own.
	 */
	private static void runInContext(ContextExec callback) throws WorkListException {
		try {
			RuntimeContext.execute(callback);
		}
		catch (WorkListException e) {
			throw e;
		}
		catch (Exception e) {
			throw new WorkListException("Worklist callback failed: " + e.getMessage(), e, true);
		}
	}

	/**
	 * An entry submitted to the worklist.
	 */
	public static final class Entry implements ItemWorklist {

		private static final long serialVersionUID = 1L;

		private final String identifier;
		private final String typeID;
		private String credential;
		private final String subject;
		private final int escalationPeriod;
		private final Map<String, Object> parameters;
		private final CallbackInfo info;
		private final String referenceID;
		private final PrincipalReference initiatingUser;
		private PrincipalReference startedBy;


		Entry(String identifier, String typeID, String credential, String subject, int escalationPeriod, Map<String, Object> parameters, CallbackInfo info, String referenceID,
				PrincipalReference initiatingUser) {
			this.identifier = identifier;
			this.typeID = typeID;
			this.credential = credential;
			this.subject = subject;
			this.escalationPeriod = escalationPeriod;
			this.parameters = parameters;
			this.info = info;
			this.referenceID = referenceID;
			this.initiatingUser = initiatingUser;
		}


		public String getIdentifier() {
			return identifier;
		}


		public String getTypeID() {
			return typeID;
		}


		public String getSubject() {
			return subject;
		}


		public Map<String, Object> getParameters() {
			return parameters;
		}


		@Override
		public String toString() {
			return identifier + " [" + typeID + "] '" + subject + "' for " + credential + ", reference " + referenceID + ", escalation " + escalationPeriod + ", parameters "
					+ parameters + (initiatingUser != null ? ", initiated by " + initiatingUser.getPrincipalIdentifier() : "")
					+ (startedBy != null ? ", started by " + startedBy.getPrincipalIdentifier() : "");
		}
	}
}
