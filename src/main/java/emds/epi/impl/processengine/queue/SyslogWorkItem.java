/*
 * A queued item that writes one message to a named syslog client. It is created with priority 0
 * and the current time, and its recipient name is taken from the syslog name. process looks
 * through the component directory for the component named SyslogClient to learn its owning
 * application package, falling back to "syslog-client". It then resolves "<package>.SyslogClient"
 * as a SyslogClientAPI and logs the level, process ID, message ID and text. Errors propagated to
 * the initiator are only written to the local logger.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixvarex.syslog.SyslogClientAPI;
import ixvarex.syslog.SyslogLevel;

import sofxt.framework.api.ComponentDirectoryFactory;
import sofxt.framework.api.ComponentInstanceInfo;

public class SyslogWorkItem extends AbstractWorkItem {
  private static final long serialVersionUID = 1L;
  private final static Logger logger = LoggerFactory.getLogger("emds.runtime.event.syslog");
  private String syslogName;
  private SyslogLevel syslogLevel;
  /**
   * Passed unchanged to the syslog client together with MSGID.
   */
  private String PROCID;
  private String MSGID;
  private String message;
  /**
   * Supplied by the caller rather than derived from the process.
   */
  private QualityOfService qos;
  private Reference<ProcessModell> processModelRef;
  private int activity;

  public SyslogWorkItem(Reference<ProcessModell> processModelRef,
      int activity, String syslogName, SyslogLevel syslogLevel, String PROCID, String MSGID, String message,
      QualityOfService qos) {
    // Priority 0 and the construction time set this item's queue order; it is not tied to a token.
    super(0, System.currentTimeMillis(), EventSource.EVENT_ENGINE, new QName("urn:syslogClient", syslogName));
    this.processModelRef = processModelRef;
    this.activity = activity;
    this.syslogName = syslogName;
    this.message = message;
    this.syslogLevel = syslogLevel;
    this.PROCID = PROCID;
    this.MSGID = MSGID;
    this.qos = qos;
  }

  @Override
  public void process() throws EpiBaseException {
    super.process();
    SyslogClientAPI syslogclient = null;
    try {
      // Default package, used when no component named SyslogClient is found.
      String packageName = "syslog-client";
      // The first component named SyslogClient wins.
      for (ComponentInstanceInfo info : ComponentDirectoryFactory.getInstance().getComponentInstances()) {
        String name = info.getComponentName();
        if ("SyslogClient".equals(name)) {
          packageName = info.getOwningApplicationPackage();
          break;
        }
      }
      // With the default package this gives "syslog-client.SyslogClient".
      String serviceName = packageName + ".SyslogClient";
      // HINT: make sure syslog-client is up and running
      syslogclient = (SyslogClientAPI) ComponentDirectoryFactory.getInstance().getComponent(serviceName,
          SyslogClientAPI.class);
    } catch (Throwable t) {
      // Any failure while locating the client, including errors, is wrapped in a
      // TechnicalException.
      throw new TechnicalException("failed to get syslogClient", t, true);
    }
    // Outside the try block, so an exception thrown while logging propagates unwrapped.
    syslogclient.log(syslogName, syslogLevel, PROCID, MSGID, message);
  }

  public QualityOfService getQualityOfService() {
    return qos;
  }

  public boolean supportGlobalTransaction() {
    return false;
  }

  @Override
  public ScenarioContext getContext() {
    return EventHelper.createScenarioContext(this.getClass().getSimpleName(), processModelRef
        .getProcessScenarioID(),
        EventHelper.createElementContext(processModelRef), EventHelper.createElementContext(
            processModelRef,
            activity));
  }

  /**
   * Errors go only to the "emds.runtime.event.syslog" logger; nothing is reported to a process or
   * handler.
   */
  protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
    // TODO error must be also toqueued as traces!
    logger.error(description, e);
  }

  @Override
  public VariableContainer getVariablesLock() {
    // Touches no process variables, so no lock is held.
    return null;
  }

  public String getScenario() {
    return processModelRef.getProcessScenarioID();
  }

  public boolean wantCooperativeScheduling() {
    return false;
  }
}
