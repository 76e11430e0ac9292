/*
 * Adapts process deployment and entry submission to a WorkListService reached through a
 * web-service proxy, which loadConfiguration builds once from the endpoint, user and password
 * children. Deploying installs a resource bundle and an entry type for each human interaction.
 * Undeploying cleans up the scenario's group, and redeploying simply undeploys and then deploys.
 * Start events go to listeners kept locally in a concurrent map keyed by entry identifier.
 */
package ixvarex.worklist;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.webservice.factory.WSServiceAnalyzer;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListItemStartListener;
import ixvarex.worklist.controller.WorkListService;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ResourceBundle;

public class WorklistServiceAdapterRemoteImpl extends ManagedServiceBase implements WorklistServiceAdapter {

  private static final long serialVersionUID = -5776946436905877509L;

  private ConcurrentHashMap<String, WorkListItemStartListener> hookMap = new ConcurrentHashMap<>();

  /**
   * Null until loadConfiguration succeeds; onUnDeploy tests it for null, while every other method
   * calls it directly.
   */
  private WorkListService remoteService = null;


  public void loadConfiguration(ConfigurationElement element) throws Exception {

    String endPoint = element.getChildContent("endpoint");
    String userName = element.getChildContent("user");
    String password = element.getChildContent("password");
    // new URL throws MalformedURLException for endpoint text that is not a URL; the field is
    // assigned only after the proxy has been created.
    remoteService = (WorkListService) WSServiceAnalyzer.createProxy(new URL(endPoint), WorkListService.class, userName, password);
  }


  private WorkListService getWorklistService() {
    return remoteService;
  }


  /**
   * A null element list means nothing to deploy; the first failing interaction ends the loop with
   * a ConfigurationException, and interactions installed before it remain installed.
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


  /**
   * Skips the cleanup entirely while remoteService is null, so undeploying before configuration
   * does nothing.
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
   * Nothing is read before the cleanup or restored after onDeploy, so after redeploy the worklist
   * holds only what onDeploy installs for this scenario.
   */
  public void onReDeploy(ProcessScenario pScenarioToUpdate, DeploymentManager manager) throws EpiBaseException {
    onUnDeploy(pScenarioToUpdate.getUnqiueID(), manager);
    onDeploy(pScenarioToUpdate, manager);
  }


  @Override
  public String submitWorklistEntry(Reference<HumanInteraction> entryToInvoke, String credential, int threshold, Map<String, Object> workBasketParameters, CallbackInfo info, String processID,
      String processName, PrincipalReference initiatingUser) throws WorkListException {
    WorkListService worklistService = getWorklistService();
    // processName fills the item name slot and processID fills the reference id slot of
    // createWorklistEntry.
    return worklistService.createWorklistEntry(credential, entryToInvoke.getQualifiedName().toString(), processName, threshold, workBasketParameters, info, processID, initiatingUser);
  }


  public void releaseService() {
    // intentionally left blank

  }


  @Override
  public void onStart(String entryIdentifier, Map<String, Object> resultParameters, PrincipalReference initiatingUser) throws WorkListException {
    // No listener for the identifier means the event is dropped silently.
    WorkListItemStartListener hook = hookMap.get(entryIdentifier);
    if (hook != null) {
      hook.onStart(entryIdentifier, resultParameters, initiatingUser);
    }
  }


  @Override
  public void registerCallback(String identifier, WorkListItemStartListener startListener) {
    // Replaces any listener already registered under this identifier.
    hookMap.put(identifier, startListener);
  }


  @Override
  public void removeCallback(String identifier) {
    hookMap.remove(identifier);
  }
}
