// Stand-in for the worklist server's administration interface (outside code that cannot be had).
package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.Service;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.HandlingPermissionWorklist;
import ixvarex.worklist.monitor.ItemWorklist;
import ixvarex.worklist.monitor.TypeWorklist;

import java.util.List;

/**
 * Administration of the worklist: handling permissions, escalation rules, types and active items.
 * A service of the server, configured from its element of the server configuration.
 */
public interface WorkListAdministrationService extends Service {

	List<HandlingPermissionWorklist> getPermissionsForCredential(String credential) throws WorkListException;


	List<HandlingPermissionWorklist> getPermissionsForType(String typeID) throws WorkListException;


	List<HandlingPermissionWorklist> getAllHandlingPermissions() throws WorkListException;


	void createHandlingPermission(HandlingPermissionWorklist permission) throws WorkListException;


	void deleteHandlingPermission(String permissionID) throws WorkListException;


	void updatePermission(HandlingPermissionWorklist permission) throws WorkListException;


	List<EscalationRuleWorklist> getAllEscalationRules() throws WorkListException;


	List<EscalationRuleWorklist> getEscalationRulesForType(String typeID) throws WorkListException;


	List<String> getTypeIDsForEscalation(String escalationID) throws WorkListException;


	void createEscalationRule(EscalationRuleWorklist rule) throws WorkListException;


	void deleteEscalationRule(String escalationID) throws WorkListException;


	void updateEscalationRule(EscalationRuleWorklist rule) throws Exception;


	void registerEscalationRuleForWorklistType(String escalationRuleID, String typeID) throws WorkListException;


	void removeEscalationRuleForWorklistType(String escalationRuleID, String typeID) throws WorkListException;


	List<TypeWorklist> getAllTypes() throws WorkListException;


	/**
	 * Returns the types; stateOnly asks for their state only, which in this stand-in is the type
	 * itself.
	 */
	List<TypeWorklist> getAllTypes(boolean stateOnly) throws WorkListException;


	List<String> getAllowedCredentials(String typeID) throws WorkListException;


	List<ItemWorklist> getAllActiveItems() throws WorkListException;


	void abortItem(String itemID) throws WorkListException;


	void delegateItem(String itemID, String targetCredential) throws WorkListException;
}
