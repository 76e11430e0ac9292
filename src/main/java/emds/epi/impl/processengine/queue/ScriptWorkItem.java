package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.ScriptionService.ScriptService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.util.Duration;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

/**
 * WorkItem that processes a given script with the orchestra script engine.
 * 
 */
public class ScriptWorkItem extends WorkItemTask {
  /**
   * Every instance uses the fixed recipient "urn:emds" "script".
   */
  private static final long serialVersionUID = 1L;
  private QName scriptIdentifier;

  /**
   * Default constructor.
   * 
   * @param scriptIdentifier
   *          identifier of the script that gets executed
   * @param activity
   *          the activity number
   * @param tokenReference
   *          the TokenReference
   * @param localVars
   *          the local vars for this token
   */
  public ScriptWorkItem(QName scriptIdentifier, int activity, TokenReference tokenReference,
      VariableContainer localVars, boolean userDefined, int retries, Duration errorDuration) {
    super(EventSource.SCRIPT_ENGINE, activity, tokenReference, localVars, new QName("urn:emds", "script"),
        userDefined, retries, errorDuration);
    this.scriptIdentifier = scriptIdentifier;
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.event.Event#supportGlobalTransaction()
   */
  public boolean supportGlobalTransaction() {
    // Opts out of global transactions.
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.event.Event#getContext()
   */
  @Override
  public ScenarioContext getContext() {
    return EventHelper.createScenarioContext(this.getClass().getSimpleName(), tokenRef.getProcessModell()
        .getProcessScenarioID(), EventHelper.createElementContext(tokenRef.getProcessModell(), activity), null);
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.common.Describable#getDescription()
   */
  public String getDescription() {
    return "ScriptWorkItem: \n" + "  scriptIdentifier : " + scriptIdentifier;
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.impl.processengine.queue.WorkItemTask#process()
   */
  @Override
  public void process() throws EpiBaseException {
    super.process();
    ScriptService scriptService =
    (ScriptService) ServiceRegistry.getServiceInstance("ScriptService", ScriptService.class);
    // result variables are immediately propagated into process instance.
    VariableContainer result = scriptService.executeScript(scriptIdentifier, this.localVars);
    WorkQueueClient wQueue =
        ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class))
            .lookupQueue(null);
    // Queuing a signal resumes the token at this activity with the script's result variables.
    wQueue.addWorkItem(new ExecuteSignal(tokenRef, result, activity).lockVariables());
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.processengine.VariableLock#getVariablesLock()
   */
  @Override
  public VariableContainer getVariablesLock() {
    // Locks no variables.
    return null;
  }
}
