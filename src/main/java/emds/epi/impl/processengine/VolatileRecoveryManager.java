/*
 * Keeps recovery data for process tokens in an in-memory HashMap keyed by TokenReference, so
 * nothing is written to storage and entries exist only while this instance lives. addRecoveryInfo
 * stores a token's local variables together with a TokenRecoveryData record for display.
 * requiresRecovery and getLocalVariables read that map, getRecoveryList filters it by process, and
 * deleteRecoveryInformation removes an entry. A delete requested through
 * onDeleteRecoveryInformation is deferred until the current runtime context commits. This class
 * does no synchronization on the map.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoveryManager;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recovery manager using Runtime Memory as data structure
 */
public class VolatileRecoveryManager extends RecoveryManagerImpl implements RecoveryManager {
    
	/*
	 * Implementation notes for the stored data: all relevant data is stored
	 * in one object, named DataContainer, keyed by the TokenReference
	 */
	
    private Map<TokenReference, DataContainer> recoveryMap = new HashMap<TokenReference, DataContainer>();
    
    /**
     * Pairs the variables to restore with the display record, so both are stored and removed under
     * one token key.
     */
    private class DataContainer {
    	
    	private VariableContainer variableContainer;
    	private TokenRecoveryData tokenRecoveryData;
    	
    	public DataContainer(VariableContainer variableContainer, TokenRecoveryData tokenRecoveryData) {
    		this.variableContainer = variableContainer;
    		this.tokenRecoveryData = tokenRecoveryData;
    	}
    	
    	public VariableContainer getVariableContainer() {
    		return this.variableContainer;
    	}
    	
    	public TokenRecoveryData getTokenRecoveryData() {
    		return this.tokenRecoveryData;
    	}
    	
    	
    	
    }
    
	/**
	 * @see RecoveryManager#addRecoveryInfo(TokenReference, VariableContainer)
	 */
	@Override
	public void addRecoveryInfo(TokenReference processToken,
			VariableContainer localVariables) throws EpiBaseException {
		// querying the ProcessToken object for token-identifier and activity name
		ProcessToken token = processToken.getToken();
		// The token's current state gives the flow object whose ID is recorded as the activity the
		// token is at when the information is added.
		ProcessObject processObject = token.getCurrentState();
		FlowObject flowObject = processObject.getFlowObject();
		// creation of TokenRecoverData to be able to display recovery information 
		// list in the operator console
		TokenRecoveryData recoveryData = new TokenRecoveryData();
		recoveryData.setActivity(flowObject.getID());
		recoveryData.setDate(new Date());
		recoveryData.setTokenIdentifier(processToken.getUniqueIdentifier());
		// A second call for an equal TokenReference replaces the earlier entry, because put
		// overwrites; key equality decides which tokens count as the same.
		recoveryMap.put(processToken, new DataContainer(localVariables, recoveryData));
	}

	/**
	 * @see RecoveryManager#requiresRecovery(TokenReference)
	 */
	@Override
	public boolean requiresRecovery(TokenReference processToken)
			throws EpiBaseException {
		return recoveryMap.containsKey(processToken);
	}

	/**
	 * @see RecoveryManager#getLocalVariables(TokenReference)
	 */
	@Override
	public VariableContainer getLocalVariables(TokenReference processToken)
			throws EpiBaseException {
		// A token without an entry yields null rather than an exception; requiresRecovery is the
		// presence check.
		if (recoveryMap.containsKey(processToken))
			return recoveryMap.get(processToken).getVariableContainer();
		return null;
	}
	
    @Override
    protected void onDeleteRecoveryInformation(final TokenReference tokenReference) throws TechnicalException {
        // Removal runs only from the registered member's commit, so the entry stays in the map
        // until the surrounding runtime context commits.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            @Override public void commit() throws EpiBaseException {
                deleteRecoveryInformation(tokenReference);
            } 
        });
    }

	/**
	 * @see RecoveryManager#getRecoveryList(ProcessReference)
	 */
	@Override
	public List<TokenRecoveryData> getRecoveryList(
			ProcessReference processReference) throws EpiBaseException {
		List<TokenRecoveryData> tokens = new ArrayList<TokenRecoveryData>();
		// Scans every stored entry across all processes; the result is an empty list when none
		// belong to the given process.
		for (Map.Entry<TokenReference, DataContainer> entry : recoveryMap.entrySet()) {
			if (entry.getKey().getProcessReference().equals(processReference))
				tokens.add(entry.getValue().getTokenRecoveryData());
		}
		return tokens;
	}
	
	/**
	 * @see RecoveryManager#deleteRecoveryInformation(TokenReference)
	 */
	@Override
	public void deleteRecoveryInformation (TokenReference processToken) throws EpiBaseException {
		// Removing a token that has no entry leaves the map unchanged.
		recoveryMap.remove(processToken);
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		//Method is idle.
	}
}
