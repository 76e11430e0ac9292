package emds.epi.impl.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.esb.ClientProxy;
import emds.epi.decl.server.esb.ExternalService;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.service.DynamicEndpoint;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.MessageUtils;

import javax.xml.namespace.QName;

/**
 * Calls an operation of a service provided by a process of a deployed scenario: the request
 * becomes an external event from the sender "{ns}Provider#Operation&lt;id&gt;" (the name the
 * provider's start event listens to, MessageStaticTriggerHandler), and the provider's response
 * goes to the caller's EndOfOperationHandler (ResponseExternalEvent, ServiceOperationChannel).
 * The service is a service provider, or a service declaration: then the call goes to the first
 * provider of the declaration (by qualified name) that the port (the provider's public name) and
 * the endpoint choose.
 */
public class ServiceClient implements ClientProxy, ExternalService {

	/** The port name of a service addressed by name only. */
	public static final String ANONYMOUS = "Anonymous";

	private final Reference<? extends ScenarioElement> service;

	private final String portName;

	/**
	 * @param service  a service provider or a service declaration
	 * @param portName the public name of the provider, or null for any
	 */
	public ServiceClient(Reference<? extends ScenarioElement> service, String portName) {
		this.service = service;
		this.portName = portName;
	}

	public String getPortName() {
		// A null or an empty port both mean any port.
		return portName == null || portName.length() == 0 ? ANONYMOUS : portName;
	}

	public void submit(String interfaceName, VariableContainer request, EndOfOperationHandler handler,
			boolean optimizeForMassData) throws EpiBaseException {
		// With no endpoint and no initiator, the provider is chosen by port only.
		submitMethod(interfaceName, request, handler, optimizeForMassData, null, null);
	}

	public void submitMethod(String operation, VariableContainer request, EndOfOperationHandler handler,
			boolean optimizeForMassData, DynamicEndpoint endpoint, OrchestraLink initiator) throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		// Only the type name "ServiceProvider" is called directly. Any other reference is taken as
		// a service declaration and resolved to a provider.
		Reference<? extends ScenarioElement> provider = "ServiceProvider".equals(service.getTypeName()) ? service
				: findProvider(persistenceService, endpoint);
		// the operation's id in the provider's scenario
		String operationId = operation;
		ProcessScenarioReader reader = persistenceService.getProcessScenarioReader(provider.getProcessScenarioID());
		// Without an interface of that name, the operation name itself serves as the id.
		for (Reference<ServiceInterface> reference : reader.getElements(ServiceInterface.class)) {
			ServiceInterface serviceInterface = reader.load(reference);
			if (serviceInterface.getName().equals(operation)) {
				operationId = reference.getID();
				break;
			}
		}
		QName providerName = provider.getQualifiedName();
		// For example, provider {ns}Shop and operation id 17 give {ns}Shop#Operation17.
		QName sender = new QName(providerName.getNamespaceURI(), providerName.getLocalPart() + "#Operation" + operationId);

		RuntimeContext context = RuntimeContext.obtainContext();
		QualityOfService qos = context.getQualityOfService();
		FiredEvent event = new FiredEvent(sender, qos, null);
		event.getEventProperties().getProperties().putAll(
				(qos == QualityOfService.PERSISTENT ? MessageUtils.makePersistent(request) : request).getProperties());
		if (initiator != null) {
			event.setOwnerElement(initiator);
		}
		// The response is routed back to this node and its handler.
		event.setResponse(BaseNodeData.getNodeId(), handler);
		ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class).lookupQueue(null, qos)
				.addWorkItem(new ExternalEvent(context.getPriority(), sender, event, qos));
	}

	/**
	 * @return the first provider (by qualified name) of the service declaration in the deployed
	 *         scenarios that the port and the endpoint choose
	 */
	private Reference<ServiceProvider> findProvider(PersistenceService persistenceService, DynamicEndpoint endpoint)
			throws EpiBaseException {
		Reference<ServiceProvider> found = null;
		for (ScenarioInfo scenario : persistenceService.getScenarios()) {
			ProcessScenarioReader reader = persistenceService.getProcessScenarioReader(scenario.getScenarioIdentifier());
			for (Reference<ServiceProvider> reference : reader.getElements(ServiceProvider.class)) {
				ServiceProvider provider = reader.load(reference);
				if (service.equals(provider.getServiceDeclaration())
						&& (ANONYMOUS.equals(getPortName()) || portName.equals(provider.getPublicProviderName().getLocalPart()))
						&& (endpoint == null || endpoint.matches(provider.getPublicProviderName()))
						&& (found == null || reference.toString().compareTo(found.toString()) < 0)) {
					found = reference;
				}
			}
		}
		if (found == null) {
			// The exception is marked repeatable.
			throw new TechnicalException("No deployed provider of the service " + service + " for port " + getPortName()
					+ (endpoint != null ? " and endpoint " + endpoint : ""), true);
		}
		return found;
	}
}
