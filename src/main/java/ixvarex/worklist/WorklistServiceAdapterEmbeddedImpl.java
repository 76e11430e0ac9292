/*
 * Connects process deployment to a WorkListService that it looks up in the ServiceRegistry on each
 * call. Deploying a scenario installs a resource bundle and an entry type for each human
 * interaction it contains. Undeploying cleans up everything held for the scenario's id.
 * Redeploying captures the handling permissions and escalation registrations, undeploys, deploys,
 * and then adds the captured data back. Submitting an entry forwards to the worklist service,
 * using the interaction's qualified name as the type id. Start events are dispatched to listeners
 * kept in a concurrent map keyed by entry identifier.
 */
package ixvarex.worklist;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListItemStartListener;
import ixvarex.worklist.controller.WorkListService;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ResourceBundle;

public class WorklistServiceAdapterEmbeddedImpl extends ManagedServiceBase implements WorklistServiceAdapter {

  private static final long serialVersionUID = -5776946436905877509L;

  /**
   * Holds at most one listener per entry identifier; registering again under the same identifier
   * replaces the earlier one. ConcurrentHashMap rejects null keys and values, so a null identifier
   * or listener makes put, get or remove throw NullPointerException.
   */
  private ConcurrentHashMap<String, WorkListItemStartListener> hookMap = new ConcurrentHashMap<>();


  public void loadConfiguration(ConfigurationElement element) throws Exception {
  // intentionally left blank
  }


  /**
   * Looked up on every call rather than cached, so each operation uses whichever WorkListService
   * is registered at that moment; onUnDeploy skips its cleanup when this yields null.
   */
  private WorkListService getWorklistService() {
    return (WorkListService) ServiceRegistry.getServiceInstance("WorkListService", WorkListService.class);
  }


  /**
   * Types are installed one interaction at a time, and a null element list means there is nothing
   * to deploy. The first failure ends the loop and is rethrown as ConfigurationException, and
   * interactions installed before it remain installed.
   */
  public void onDeploy(ProcessScenario pScenario, DeploymentManager manager) throws EpiBaseException {
    WorkListService worklistService = getWorklistService();
    List<Reference<HumanInteraction>> result = pScenario.getAllElements(HumanInteraction.class);
    if (result == null) {
      return;
    }

    for (Reference<HumanInteraction> entry : result) {
      HumanInteraction formular = (HumanInteraction) pScenario.load(entry);
      try {
        ResourceBundle bundle = ModellHelper.makeResourceBundle(formular);
        // The bundle is installed before the entry type, and only when the interaction yields one.
        if (bundle != null) {
          worklistService.installResourceBundle(bundle);
        }
        worklistService.installWorklistEntryType(ModellHelper.convertModell(pScenario, formular));
      }
      catch (Exception e) {
        throw new ConfigurationException("Failed to deploy human interaction", e);
      }
    }
  }


  public void build(String unqiueID, DeploymentManager manager) throws EpiBaseException {
    PersistenceService persitenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    ProcessScenario pScenario = persitenceService.getProcessScenario(unqiueID);

    List<Reference<HumanInteraction>> result = pScenario.getAllElements(HumanInteraction.class);
    if (result == null) {
      return;
    }

    // collects URL replacers for externally hosted forms; the list is not used any further
    List<URLReplacer> listOfURLS = new ArrayList<>();
    for (Reference<HumanInteraction> entry : result) {
      HumanInteraction formular = (HumanInteraction) pScenario.load(entry);
      if (formular.getFormularType() == 1) {
        URLReplacer uriReplacer = new URLReplacer(entry.getQualifiedName().toString(), formular.getExternalURL(), formular.getQueryPath(), formular.getQueryParameter());
        listOfURLS.add(uriReplacer);
      }
    }

  }


  /**
   * Any WorkListException from the cleanup is rethrown as ConfigurationException, so deployment
   * code sees a single failure type.
   */
  public void onUnDeploy(String unqiueID, DeploymentManager manager) throws EpiBaseException {
    WorkListService worklistService = getWorklistService();
    try {
      if (worklistService != null) {
        worklistService.cleanUpAllForGroup(unqiueID);
      }
    }
    catch (WorkListException e) {
      throw new ConfigurationException("Failed to undeploy human interaction", e);
    }
  }


  /**
   * Order matters here. Permissions and escalation mappings are read from the worklist service
   * before onUnDeploy, so the restore step works from the state that existed before cleanup.
   * onDeploy then reinstalls the types, and the captured data is added back.
   */
  public void onReDeploy(ProcessScenario pScenarioToUpdate, DeploymentManager manager) throws EpiBaseException {
    WorkListService worklistService = getWorklistService();

    List<HandlingPermission> availablePermissions = getHandlingPermissionsOfTypes(pScenarioToUpdate);
    Map<String, List<String>> esclationMapping = getListOfTypeEscalations(pScenarioToUpdate);

    onUnDeploy(pScenarioToUpdate.getUnqiueID(), manager);
    onDeploy(pScenarioToUpdate, manager);
    try {
      // Restoring happens after onDeploy so each permission and escalation refers to a type that
      // has just been installed again; a failure partway leaves the remaining entries unrestored.
      for (HandlingPermission permission : availablePermissions) {
        worklistService.addHandlingPermission(permission);
      }
      for (Map.Entry<String, List<String>> entry : esclationMapping.entrySet()) {
        for (String escalationID : entry.getValue()) {
          worklistService.registerEscalationRuleForWorklistType(escalationID, entry.getKey());
        }
      }
    }
    catch (WorkListException e) {
      throw new ConfigurationException("Failed to undeploy human interaction", e);
    }
  }


  /**
   * This method obtains all escalation rules associated with registered types in the process scenario.
   * 
   * @param scenario
   *          Process scenario to be looked at
   * @return Map containing a list of Worklisttype IDs and escalation IDs associated with this types
   * @throws ConfigurationException
   */
  private Map<String, List<String>> getListOfTypeEscalations(ProcessScenario scenario) throws ConfigurationException {
    WorkListService worklistService = getWorklistService();
    List<Reference<HumanInteraction>> resultElements = scenario.getAllElements(HumanInteraction.class);
    Map<String, List<String>> result = new HashMap<>();
    if (resultElements == null) {
      return result;
    }
    try {
      for (Reference<HumanInteraction> entry : resultElements) {
        List<String> escalations = worklistService.obtainAllEscalationRules(entry.getQualifiedName().toString());
        // Types whose escalation list is null or empty get no map key, so the restore loop skips
        // them; for example, type A with [e1, e2] and type B with [] give {A=[e1, e2]}.
        if (escalations != null && escalations.size() > 0) {
          result.put(entry.getQualifiedName().toString(), escalations);
        }
      }
      return result;
    }
    catch (WorkListException e) {
      throw new ConfigurationException("Failed to undeploy human interaction", e);
    }
  }


  /**
   * This method obtains a list of all permissions for worklist types in a given process scenario.
   * 
   * @param scenario
   *          Scenario which should be looked at
   * @return List of worklist permissions
   * @throws ConfigurationException
   */
  private List<HandlingPermission> getHandlingPermissionsOfTypes(ProcessScenario scenario) throws ConfigurationException {
    WorkListService worklistService = getWorklistService();
    List<Reference<HumanInteraction>> resultElements = scenario.getAllElements(HumanInteraction.class);
    List<HandlingPermission> result = new ArrayList<>();
    if (resultElements == null) {
      return result;
    }

    try {
      for (Reference<HumanInteraction> entry : resultElements) {
        // Permissions of every interaction are appended into one flat list in element order; a
        // null result for an interaction adds nothing.
        List<HandlingPermission> entryPermission = worklistService.obtainAllHandlingPermissions(entry.getQualifiedName().toString());
        if (entryPermission != null) {
          result.addAll(entryPermission);
        }
      }
      return result;
    }
    catch (WorkListException e) {
      throw new ConfigurationException("Failed to undeploy human interaction", e);
    }
  }


  @Override
  public String submitWorklistEntry(Reference<HumanInteraction> entryToInoke, String credential, int escalationPeriod, Map<String, Object> parameters, CallbackInfo info, String referenceID, String itemName,
      PrincipalReference initiatingUser) throws WorkListException {
    WorkListService worklistService = getWorklistService();
    // The interaction's qualified name is passed as the entry type id, the same string onDeploy
    // and the redeploy helpers use for that interaction. The credential goes first.
    return worklistService.createWorklistEntry(credential, entryToInoke.getQualifiedName().toString(), itemName, escalationPeriod, parameters, info, referenceID, initiatingUser);
  }


  public  void  releaseService() {
    // intentionally left blank
  }


  @Override
  public void onStart(String entryIdentifier, Map<String, Object> resultParameters, PrincipalReference userReference) throws WorkListException {
    // When no listener is registered for the identifier, the event is dropped without error.
    WorkListItemStartListener hook = hookMap.get(entryIdentifier);
    if (hook != null) {
      hook.onStart(entryIdentifier, resultParameters, userReference);
    }
  }


  @Override
  public void registerCallback(String identifier, WorkListItemStartListener startListener) {
    hookMap.put(identifier, startListener);
  }


  @Override
  public void removeCallback(String identifier) {
    hookMap.remove(identifier);
  }
}
