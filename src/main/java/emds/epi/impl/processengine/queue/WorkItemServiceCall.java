/*
 * Hands a call to an external service to the ExternalServiceRegistry on behalf of an activity
 * waiting on a process token. process() runs superclass processing, resolves the service client
 * from the stored reference, and submits the operation with the token's local variables. It also
 * passes an EsbCallEOPHandler built from the activity and token reference, so the outcome is
 * routed through that handler rather than signalled by this item.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.esb.ExternalService;
import emds.epi.decl.server.esb.ExternalServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.Duration;
import emds.util.EventHelper;

public class WorkItemServiceCall
    extends WorkItemTask
{
    private static final long serialVersionUID = 1L;


    private Reference<? extends ScenarioElement> serviceRef;
    private String                               interfaceName;

    private boolean optimizeForMassData;

    public WorkItemServiceCall(int                         activity,
                               ProcessToken                token,
                               VariableContainer           localVars,
                               Reference<? extends ScenarioElement> serviceRef,
                               String                      operationName,
                               boolean                     userDefined,
                               int                         retries,
                               Duration                    errorDuration,
                               boolean                     optimizeForMassData)
    {
        // The event source is fixed to COMMUNICATION_ENGINE, and the service's qualified name
        // serves as the name argument. The token must be non-null.
        super(EventSource.COMMUNICATION_ENGINE,activity,token.getTokenReference(),localVars,serviceRef.getQualifiedName(),
              userDefined,retries,errorDuration);
        this.serviceRef = serviceRef;
        // The operation name is kept as interfaceName and becomes the first argument of submit.
        interfaceName   = operationName;
        this.optimizeForMassData = optimizeForMassData;
    }

    public boolean supportGlobalTransaction()
    {
        // This item never takes part in a global transaction.
        return false;
    }

    @Override
    public ScenarioContext getContext()
    {
        // The context pairs the service element with the activity node in the token's process
        // model.
        return EventHelper.createScenarioContext(getClass().getSimpleName(), serviceRef.getProcessScenarioID(), EventHelper.createElementContext(serviceRef), EventHelper.createElementContext(tokenRef.getProcessModell(), activity));
    }


    @Override
    public void process()
        throws EpiBaseException
    {
        super.process();

        ExternalServiceRegistry     serviceRegistry = (ExternalServiceRegistry)ServiceRegistry.getServiceInstance("ExternalServiceRegistry", ExternalServiceRegistry.class);
        ExternalService             service         = serviceRegistry.getServiceClient(serviceRef);
        // The handler keeps the activity and token reference so completion can be tied back to the
        // waiting activity.
        EndOfOperationHandler  callback        = new EsbCallEOPHandler(activity, tokenRef);

        // No result is handled here; unlike the channel-based items, this item queues no
        // ExecuteSignal itself.
        service.submit(interfaceName, localVars, callback, optimizeForMassData);
    }
}
