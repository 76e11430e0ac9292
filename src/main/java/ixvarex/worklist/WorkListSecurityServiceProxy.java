/*
 * Implements the worklist administration interface by forwarding each call unchanged to a
 * web-service proxy. loadConfiguration builds that proxy from the endpoint, user and password
 * children of the configuration element. The single field remoteService is the only state. It
 * stays null until loadConfiguration has run, so an administration call made before then fails
 * with a NullPointerException rather than a WorkListException. Arguments, results and exceptions
 * pass straight through, so what happens on empty lists, null ids or duplicates is decided by the
 * remote side.
 */
package ixvarex.worklist;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.webservice.factory.WSServiceAnalyzer;

import java.net.URL;
import java.util.List;

import ixvarex.worklist.controller.WorkListAdministrationService;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.HandlingPermissionWorklist;
import ixvarex.worklist.monitor.ItemWorklist;
import ixvarex.worklist.monitor.TypeWorklist;

public class WorkListSecurityServiceProxy implements WorkListAdministrationService {

  /**
   * Assigned only by loadConfiguration and read by every forwarding method; nothing resets it, so
   * after a successful configuration all calls go to the same remote endpoint.
   */
  private WorkListAdministrationService remoteService = null;
  
   /**
    * Does nothing, so remoteService is left in place after release.
    */
   public  void  releaseService() {
   
   }


  /**
   * The endpoint text must parse as a URL; otherwise new URL throws MalformedURLException, which
   * propagates out of this method.
   */
  public void loadConfiguration(ConfigurationElement element) throws Exception {
    EnvironmentSettingsService settings = (EnvironmentSettingsService) ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
    String endPoint = element.getChildContent("endpoint");
    String userName = element.getChildContent("user");
    String password = element.getChildContent("password");
    // The field is assigned only after createProxy returns, so if the URL or proxy creation fails,
    // any proxy set by an earlier call stays in use.
    remoteService = (WorkListAdministrationService) WSServiceAnalyzer.createProxy(new URL(endPoint), WorkListAdministrationService.class, userName, password);
  }


  @Override
  public List<HandlingPermissionWorklist> getPermissionsForCredential(String cred) throws WorkListException {
    return remoteService.getPermissionsForCredential(cred);
  }


  @Override
  public List<HandlingPermissionWorklist> getPermissionsForType(String type) throws WorkListException {
    return remoteService.getPermissionsForType(type);
  }


  @Override
  public List<HandlingPermissionWorklist> getAllHandlingPermissions() throws WorkListException {
    return remoteService.getAllHandlingPermissions();
  }


  @Override
  public void createHandlingPermission(HandlingPermissionWorklist perm) throws WorkListException {
    remoteService.createHandlingPermission(perm);
  }


  @Override
  public void deleteHandlingPermission(String id) throws WorkListException {
    remoteService.deleteHandlingPermission(id);
  }


  @Override
  public List<EscalationRuleWorklist> getAllEscalationRules() throws WorkListException {
    return remoteService.getAllEscalationRules();
  }


  @Override
  public List<EscalationRuleWorklist> getEscalationRulesForType(String typeID) throws WorkListException {
    return remoteService.getEscalationRulesForType(typeID);
  }


  @Override
  public List<String> getTypeIDsForEscalation(String escalationID) throws WorkListException {
    return remoteService.getTypeIDsForEscalation(escalationID);
  }


  @Override
  public void createEscalationRule(EscalationRuleWorklist rule) throws WorkListException {
    remoteService.createEscalationRule(rule);
  }


  @Override
  public void deleteEscalationRule(String identifier) throws WorkListException {
    remoteService.deleteEscalationRule(identifier);
  }


  /**
   * The arguments go to the remote side in the same order they arrive, rule id first and type id
   * second, and removeEscalationRuleForWorklistType below keeps that order too.
   */
  @Override
  public void registerEscalationRuleForWorklistType(String escalationRuleID, String typeID) throws WorkListException {
    remoteService.registerEscalationRuleForWorklistType(escalationRuleID, typeID);
  }


  /**
   * This overload and getAllTypes(boolean) are separate remote operations; this class does not
   * pick a default value for stateOnly.
   */
  @Override
  public List<TypeWorklist> getAllTypes() throws WorkListException {
    return remoteService.getAllTypes();
  }


  @Override
  public void updatePermission(HandlingPermissionWorklist wPerm) throws WorkListException {
    remoteService.updatePermission(wPerm);
  }


  /**
   * Unlike the other mutators, this one declares Exception, so callers must be ready for any
   * checked exception from the remote call, not only WorkListException.
   */
  @Override
  public void updateEscalationRule(EscalationRuleWorklist rule) throws Exception {
    remoteService.updateEscalationRule(rule);
  }


  @Override
  public void removeEscalationRuleForWorklistType(String escalationRuleID, String typeID) throws WorkListException {
    remoteService.removeEscalationRuleForWorklistType(escalationRuleID, typeID);
  }


  @Override
  public List<ItemWorklist> getAllActiveItems() throws WorkListException {
    return remoteService.getAllActiveItems();
  }


  @Override
  public void abortItem(String itemID) throws WorkListException {
    remoteService.abortItem(itemID);
  }


  @Override
  public void delegateItem(String itemID, String targetCredential) throws WorkListException {
    remoteService.delegateItem(itemID, targetCredential);
  }


  @Override
  public List<String> getAllowedCredentials(String typeID) throws WorkListException {
    return remoteService.getAllowedCredentials(typeID);
  }


  @Override
  public List<TypeWorklist> getAllTypes(boolean stateOnly) throws WorkListException {
    return remoteService.getAllTypes(stateOnly);
  }

}
