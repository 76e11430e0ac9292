/*
 * Exposes process-recovery operations addressed by plain string identifiers. Each method fetches
 * the ProcessEngine from the ServiceRegistry and turns the external identifiers into a model QName
 * or a process or token reference. It then hands the work to the process model or to the engine's
 * RecoveryManager. Model parameters become VariableDeclaration lists through convertPropertyList,
 * and variable containers become ProcessVariables lists through convert. No state is kept between
 * calls.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.RecoveryManager;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.ProcessRecovery;
import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;
import emds.epi.decl.server.processengine.monitor.data.RecoveryData;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.decl.server.processengine.monitor.data.VariableDeclaration;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class ProcessRecoveryImpl implements ProcessRecovery
{
    @SuppressWarnings("unchecked")
    @Override
    public List<VariableDeclaration> getActivityVariables(String processModellIdentifier,
    		int activityID)
    {
        // The engine is looked up again on every call instead of being cached, so each call uses
        // whatever instance the registry holds at that moment.
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);

        // QName.valueOf accepts either "{namespace}localPart" or a bare local part, so the
        // identifier must use one of those forms.
        ProcessModell processModell = processEngine.getProcessModell(QName.valueOf(processModellIdentifier));

        for (FlowObject flowObject : processModell.getFlowObjects())
        {
            // Only the first flow object whose ID matches and which is an Activity counts; a
            // matching object that is not an Activity is passed over and the search goes on.
            if (flowObject.getID() != activityID)
                continue;
            if (flowObject instanceof Activity)
            {
                return convertPropertyList(((Activity) flowObject)
                        .getProperties(null));
            }
        }

        // Returning null rather than an empty list tells the caller that the model has no Activity
        // with this ID, so callers must check for null.
        return null;
    }

    @Override
    public List<VariableDeclaration> getProcessVariables(String processModellIdentifier)
    {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);

        ProcessModell processModell = processEngine.getProcessModell(QName.valueOf(processModellIdentifier));

        // Model-level properties go through the same conversion as activity properties, so both
        // kinds of declaration share one shape.
        return convertPropertyList(processModell.getProperties());
    }

	/**
	 * Builds one declaration per Parameter, keeping only its name and type name, in the original
	 * order; duplicates are not merged, and an empty list gives an empty result.
	 */
	private List<VariableDeclaration> convertPropertyList(
			List<Parameter> properties) {
		List<VariableDeclaration> variableDecl = new ArrayList<VariableDeclaration>();
        
        for (Parameter property:properties)
        {
        	VariableDeclaration decl = new VariableDeclaration();
        	decl.setName(property.getName());
        	decl.setType(property.getType().getTypename());
        	
        	variableDecl.add(decl);
        }
        
        return variableDecl;
	}

    @Override
    public List<TokenRecoveryData> getRecoveryList(String processIdentifier) throws EpiBaseException
    {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);

        RecoveryManager recoveryManager = processEngine.getRecoveryManager();
        // The external process identifier must first become an engine ProcessReference before the
        // recovery manager can list the tokens that can be recovered.
        return recoveryManager.getRecoveryList(processEngine
                .createProcessReferenceFromExtID(processIdentifier));

    }

    @Override
    public void recoverProcessToken(String processIdentifier, String processTokenIdentifier,
            VariableContainer processVars, VariableContainer localVars) throws EpiBaseException
    {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);

        RecoveryManager recoveryManager = processEngine.getRecoveryManager();
        // Both variable containers reach the recovery manager unchanged, so values the caller
        // edits are the ones the token resumes with.
        recoveryManager.recoverProcessToken(processEngine.createTokenReferenceFromExtID(
                processIdentifier, processTokenIdentifier), processVars, localVars);
    }

    @Override
    public void skipProcessToken(String processIdentifier, String processTokenIdentifier,
            VariableContainer processVars, VariableContainer localVars) throws EpiBaseException
    {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);

        RecoveryManager recoveryManager = processEngine.getRecoveryManager();
        // Works like recoverProcessToken, with the same token reference and containers, but calls
        // the manager's skip operation.
        recoveryManager.skipProcessToken(processEngine.createTokenReferenceFromExtID(
                processIdentifier, processTokenIdentifier), processVars, localVars);
    }

    /**
     * Flattens a container into one entry per variable, marks Message values, and stores every
     * value as its toString text; for example, "count" mapped to 42 gives key "count", value "42"
     * and messageReference false.
     */
    protected List<ProcessVariables> convert(VariableContainer variables)
    {
        List<ProcessVariables> vars = new ArrayList<ProcessVariables>();
        for (Map.Entry<String, Object> entry : variables.getProperties().entrySet())
        {
            ProcessVariables variable = new ProcessVariables();
            variable.setKey(entry.getKey());
            variable.setMessageReference(entry.getValue() instanceof Message);
            variable.setValue(entry.getValue().toString());
            vars.add(variable);
        }
        return vars;
    }

    @Override
    public RecoveryData getRecoveryData(String processIdentifier, String tokenIdentifier) throws EpiBaseException
    {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);

        RecoveryManager recoveryManager = processEngine.getRecoveryManager();

        TokenReference tokenReference = processEngine.createTokenReferenceFromExtID(
                processIdentifier, tokenIdentifier);
        // Local variables come from the recovery manager for this token, while the process-level
        // set is the token's own container taken from the reference.
        VariableContainer localVariables = recoveryManager.getLocalVariables(tokenReference);
        VariableContainer tokenVariables = tokenReference.getToken();

        RecoveryData result = new RecoveryData();
        result.setLocalVariables(convert(localVariables));
        result.setProcessVariables(convert(tokenVariables));
        return result;
    }
}
