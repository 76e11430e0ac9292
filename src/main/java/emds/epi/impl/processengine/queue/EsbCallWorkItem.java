/*
 * Work item that performs one service bus call for a process activity. process() starts a fresh
 * LocalVars from the item's local variables and obtains a client proxy from the enterprise service
 * registry for the declared service and port. For the anonymous port it adds a dynamic endpoint.
 * It then publishes an info event, logs the call and submits the operation. The call's outcome
 * does not come back through process(); the EsbCallEOPHandler passed to the proxy enqueues the
 * token's continuation on completion or failure.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.ClientProxy;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.EventActionEsb;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.service.DynamicEndpoint;
import emds.epi.decl.service.DynamicOrchestraEndpoint;
import emds.epi.impl.esb.EsbHelper;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.Duration;
import emds.util.EventHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkItem which performs the Service Bus call<br>
 */
public class EsbCallWorkItem extends WorkItemTask implements Serializable
{
    /**
     * Shared runtime logger, used only for EsbHelper's call logging.
     */
    private static Logger logger = LoggerFactory.getLogger("emds.runtime");
	private static final long serialVersionUID = 1L;

    private Reference<ServiceDeclaration> serviceDeclaration;
    private boolean optimizeForMassData;
    private String portName;
    private String serviceOperation;
    /**
     * Passed unchanged to submitMethod.
     */
    private OrchestraLink initiator;

    @Override
    public ScenarioContext getContext()
    {
        return EventHelper.createScenarioContext(this.getClass().getSimpleName(), this.tokenRef.getProcessModell().getProcessScenarioID(), EventHelper.createElementContext(tokenRef.getProcessModell(), activity), null);
    }

    public EsbCallWorkItem(Reference<ServiceDeclaration> serviceDeclaration, String serviceOperation, String portName, int activity, TokenReference tokenReference, VariableContainer localVars, QName recipient,
            boolean optimizeForMassData, boolean userDefined, int retries, Duration errorDuration, OrchestraLink initiator)
    {
        // Activity, token, variables, recipient, retry count and error duration are held by
        // WorkItemTask; this class reads tokenRef, activity, localVars and eventSource from it.
        super(EventSource.SERVICE_BUS, activity, tokenReference, localVars, recipient, userDefined, retries, errorDuration);
        this.optimizeForMassData = optimizeForMassData;
        this.serviceDeclaration = serviceDeclaration;
        this.serviceOperation = serviceOperation;
        this.portName = portName;
        this.initiator = initiator;
    }

    @Override
    public void process() throws EpiBaseException
    {
        super.process();
        EnterpriseServiceRegistry serviceRegistry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
        ClientProxy proxy = null;
        LocalVars result = new LocalVars();
        // The ctrl_endpoint set below goes into this new container, not into the item's localVars.
        result.append(this.localVars);
        // analyze the binding parameters and obtain the proxy
        proxy = serviceRegistry.getProxy(this.serviceDeclaration, this.portName);
        // Anonymous port without an explicit endpoint: address the service by name and namespace
        if ("Anonymous".equals(proxy.getPortName()) && result.getVariable("ctrl_endpoint") == null)
        {
            // A missing or empty name or namespace becomes "*": Service.Name "Orders" with no
            // namespace gives DynamicOrchestraEndpoint("*", "Orders"), namespace first.
            String serviceName = (String) result.getVariable("Service.Name");
            String serveceNamespace = (String) result.getVariable("Service.Namespace");
            if (serviceName == null || serviceName.length() == 0)
            {
                serviceName = "*";
            }
            if (serveceNamespace == null || serveceNamespace.length() == 0)
            {
                serveceNamespace = "*";
            }
            result.setVariable("ctrl_endpoint", new DynamicOrchestraEndpoint(serveceNamespace, serviceName));
        }
        // Info event naming the proxy port, published before the call is submitted.
        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, this.eventSource, EventActionEsb.SERVICE_CALL, this.tokenRef, activity, "Calling service implementation by proxy " + proxy.getPortName().toString(), null);
        // Call with variables
        EsbHelper.logServiceCall(logger, "EsbCallWorkItem", "", this.serviceDeclaration.getQualifiedName(), this.serviceOperation, "Proxy: " + proxy.getPortName(), result);
        // Endpoint is whatever ctrl_endpoint holds, which can be null for a named port with no
        // endpoint variable; a non-null value must be a DynamicEndpoint or the cast fails.
        proxy.submitMethod(this.serviceOperation, result, new EsbCallEOPHandler(activity, this.tokenRef), this.optimizeForMassData, (DynamicEndpoint)result.getVariable("ctrl_endpoint"), this.initiator);
    }

    public boolean supportGlobalTransaction()
    {
        // Returns false, unlike DistributeProcessOverCluster.
        return false;
    }

}
