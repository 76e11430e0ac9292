// Stand-in for the worklist server's service interface (outside code that cannot be had).
package ixvarex.worklist.controller;

import emds.epi.decl.server.security.PrincipalReference;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.WorkListEntryType;

import java.util.List;
import java.util.Map;

/**
 * The worklist: installs entry types and takes the entries that processes submit for people.
 */
public interface WorkListService {

	void installResourceBundle(ResourceBundle bundle) throws WorkListException;


	void installWorklistEntryType(WorkListEntryType entryType) throws WorkListException;


	/**
	 * Removes the entry types of the group (scenario) with their resource bundles, permissions and
	 * escalation links.
	 */
	void cleanUpAllForGroup(String groupID) throws WorkListException;


	/**
	 * Returns the identifiers of the escalation rules registered for the entry type.
	 */
	List<String> obtainAllEscalationRules(String typeID) throws WorkListException;


	void registerEscalationRuleForWorklistType(String escalationRuleID, String typeID) throws WorkListException;


	List<HandlingPermission> obtainAllHandlingPermissions(String typeID) throws WorkListException;


	void addHandlingPermission(HandlingPermission permission) throws WorkListException;


	/**
	 * Submits an entry of the type for the credential and returns its identifier; the listener
	 * named by the callback info is called when the entry is finished.
	 */
	String createWorklistEntry(String credential, String typeID, String subject, int escalationPeriod, Map<String, Object> parameters, CallbackInfo info, String referenceID,
			PrincipalReference initiatingUser) throws WorkListException;
}
