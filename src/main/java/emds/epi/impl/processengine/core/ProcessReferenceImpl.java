/*
 * Serializable handle to a process instance, keyed by its external identifier string together with
 * its quality of service. One constructor copies the identifier, QoS, priority, start time and
 * session identifier from a live ProcessInstanceImpl. The other constructor uses only an
 * identifier and a QoS, with priority 0, the reference time set to creation time and no session
 * identifier. getProcessInstance resolves the handle through the engine on demand. Equality needs
 * both the same QoS and the same identifier, while the hash uses only the identifier, which stays
 * consistent with equals.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;

import java.io.Serializable;

public class ProcessReferenceImpl implements ProcessReference,Serializable
{
	private static final long serialVersionUID = 1L;
	private String processID;
	private QualityOfService qualityOfService;
	private int priority;
	private long referenceTime;
	private String globalSessionIdentifier;
	
	public ProcessReferenceImpl(ProcessInstanceImpl processInstance)
	{
		this.processID=processInstance.getProcessIdentifier();
		this.qualityOfService=processInstance.getQualityOfService();
		this.priority = processInstance.getPriority();
		// The reference time is the instance's start time in epoch milliseconds.
		this.referenceTime=processInstance.getStartTime().getTime();
		this.globalSessionIdentifier=processInstance.getGlobalSessionIdentifier();
	}

	public ProcessReferenceImpl(QualityOfService qualityOfService,String processIdentifier)
	{
		this.processID=processIdentifier;
		this.qualityOfService=qualityOfService;
		this.priority = 0;	
		// globalSessionIdentifier is left null on this path.
		this.referenceTime=System.currentTimeMillis();
	}

	@Override
	public ProcessInstance getProcessInstance() throws EpiBaseException
	{
		// The registry result is cast to ProcessEngineImpl because getProcessInstanceByExtID is
		// called on that class, so any other engine type would fail with a ClassCastException.
		ProcessEngineImpl processEngine=(ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);  
		return processEngine.getProcessInstanceByExtID(this.processID);
	}

	@Override
	public String getProcessIdentifier()
	{
		return processID;
	}

	@Override
	public QualityOfService getQualityOfService()
	{
		return qualityOfService;
	}
	
	/**
	 * Identifiers starting with "P:" have no owner node and give null; otherwise the text between
	 * the two-character prefix and the next '_' at index 3 or later is returned, so "V:node1_42"
	 * gives "node1". An identifier without such an underscore makes substring throw.
	 */
	public static String extractNode(String processIdentifier)
	{
		if (processIdentifier.startsWith("P:"))
			return null;
		
		return processIdentifier.substring("V:".length(),processIdentifier.indexOf('_',"V:".length()+1));
	}
	
	public String getOwnerNode()
	{
		return extractNode(processID);
	}

	@Override
	public boolean isVolatile()
	{
		return qualityOfService==QualityOfService.VOLATILE;
	}

	@Override
	public int hashCode()
	{
		// Only the identifier is hashed; since equal references always share an identifier, the
		// hash contract holds even though equals also compares QoS.
		return processID.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ProcessReferenceImpl))
			return false;
		
		ProcessReferenceImpl processReference=(ProcessReferenceImpl)obj;
		// References with the same identifier but a different quality of service are not equal.
		if (processReference.qualityOfService!=this.qualityOfService)
			return false;
		
		return processID.equals(processReference.processID);
	}

	@Override
	public int getPriority()
	{
		return priority;
	}

	@Override
	public long getReferenceTime()
	{
		return referenceTime;
	}

	public String getGlobalSessionIdentifier()
	{
		return globalSessionIdentifier;
	}
}
