/*
 * Configures a solicit-response service interaction from the process model's scenario. configure
 * loads the referenced service provider, then the service declaration that the provider refers to,
 * and then the service operation. It keeps the operation's name, the declaration's public
 * interface name and the provider's public provider name. createWorkeItem returns null.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.ESB_SolicitResponse;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;

import javax.xml.namespace.QName;

/**
 * Process engine object for a solicit-response service interaction pattern.
 */
public class ActivitySolictResponse extends RecoverableActivity implements ProcessObject 
{
	private ESB_SolicitResponse solictResponse;
	/**
	 * Name of the loaded service operation.
	 */
	private String serviceOperation;
	/**
	 * Public interface name of the provider's service declaration.
	 */
	private QName serviceDeclaration;
	/**
	 * Public provider name of the loaded service provider.
	 */
	private QName serviceProvider;
	
	public ActivitySolictResponse () 
	{
	}

	@Override
	public Activity getActivity() 
	{
		return solictResponse;
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException 
	{
		// The superclass is configured before the flow object is cast and read.
		super.configure(configuration);
		solictResponse = (ESB_SolicitResponse) configuration;

		PersistenceService persistenceService = (PersistenceService)
		ServiceRegistry.getServiceInstance(
			"PersistenceService", PersistenceService.class);
		
		// The scenario is taken from the process model's scenario ID.
		ProcessScenarioReader processScenario =	persistenceService.getProcessScenarioReader(
				configuration.getProcessModell().getProcessScenarioID());
		
		ServiceProvider serviceProvider = (ServiceProvider)	processScenario.load(solictResponse.getServiceProvider());
		// The declaration reference comes from the loaded provider, so the provider must be loaded
		// first.
		ServiceDeclaration serviceDeclaration = (ServiceDeclaration) processScenario.load(serviceProvider.getServiceDeclaration());
		ServiceInterface serviceOperation = (ServiceInterface) processScenario.load(solictResponse.getServiceOperation());
		
		// Only names are kept; the loaded model objects are not held after configure.
		this.serviceOperation = serviceOperation.getName();
		this.serviceDeclaration = serviceDeclaration.getPublicInterfaceName();
		this.serviceProvider = serviceProvider.getPublicProviderName();
	}

	@Override
	public void unInstall() throws EpiBaseException 
	{
	}

	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) 
	{
		return null;
	}
}
