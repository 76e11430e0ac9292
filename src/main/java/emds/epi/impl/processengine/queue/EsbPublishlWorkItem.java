/*
 * Work item that publishes a service bus event for a process activity and can then continue the
 * token. process() logs the event and publishes it through the enterprise service registry with
 * cooperative scheduling disabled. A finally block turns scheduling back on even when publishing
 * throws. When wantProcessSignal is set, a locked ExecuteSignal is enqueued on the queue looked up
 * with a null name; it carries the event's service signal as "Signal" when one exists.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.esb.EsbHelper;
import emds.epi.impl.processengine.LocalVars;
import emds.util.Duration;
import emds.util.EventHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkItem which publishes a Service Bus event<br>
 */
public class EsbPublishlWorkItem extends WorkItemTask implements Serializable
{
    private static Logger logger = LoggerFactory.getLogger("emds.runtime");
	private static final long serialVersionUID = 1L;
    /**
     * Published as given; its service signal, if any, is forwarded to the token.
     */
    private ServiceEvent serviceEvent;
    /**
     * When false, process() only publishes and enqueues nothing, so the token is not resumed by
     * this item.
     */
    private boolean wantProcessSignal;

    @Override
    public ScenarioContext getContext()
    {
        return EventHelper.createScenarioContext(this.getClass().getSimpleName(), this.tokenRef.getProcessModell().getProcessScenarioID(), EventHelper.createElementContext(tokenRef.getProcessModell(), activity), null);
    }

    public String getDescription()
    {
        return "EsbPublishlWorkItem:";
    }

    public EsbPublishlWorkItem(ServiceEvent serviceEvent, int activity, TokenReference tokenReference, VariableContainer localVars, QName recipient, boolean optimizeForMassData, boolean userDefined, int retries,
            Duration errorDuration, boolean wantProcessSignal)
    {
        super(EventSource.SERVICE_BUS, activity, tokenReference, localVars, recipient, userDefined, retries, errorDuration);
        this.serviceEvent = serviceEvent;
        this.wantProcessSignal = wantProcessSignal;
    }

    @Override
    public void process() throws EpiBaseException
    {
        super.process();
        EsbHelper.logEventCall(logger, "EsbPublishlWorkItem", "", this.serviceEvent);
        // get the event registry
        EnterpriseServiceRegistry serviceRegistry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
        // Publish service
        try
        {
            // Disable cooperative scheduling while publishing
            RuntimeContext.obtainContext().disableCooperativeScheduling();
            // If publish throws, the finally block still re-enables scheduling and no continuation
            // is queued.
            serviceRegistry.publish(this.serviceEvent);
        }
        finally
        {
            // Re-enable cooperative scheduling
            RuntimeContext.obtainContext().enableCooperativeScheduling();
        }
        // Continue with local execution
        LocalVars result = new LocalVars();
        // With no service signal the continuation runs with an empty variable set.
        if (this.serviceEvent.getServiceSignal() != null)
        {
            result.setVariable("Signal", this.serviceEvent.getServiceSignal());
        }
        if (wantProcessSignal)
        {
            // Queue is looked up without the process's quality of service, unlike
            // EsbCallEOPHandler.
            WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
            wQueue.addWorkItem(new ExecuteSignal(tokenRef, result, activity).lockVariables());
        }
    }

    public boolean supportGlobalTransaction()
    {
        // Returns false, as EsbCallWorkItem does.
        return false;
    }

}
