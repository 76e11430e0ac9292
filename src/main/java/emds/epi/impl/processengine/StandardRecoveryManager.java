/*
 * Acts as the central recovery manager by forwarding each call to one of two delegates. Every call
 * chooses between them by the volatile flag of the token or process reference it is given.
 * Volatile work goes to a VolatileRecoveryManager and everything else to a
 * PersistentRecoveryManager. Each StandardRecoveryManager creates its own pair of delegates, and
 * loadConfiguration ignores its argument.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.RecoveryManager;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;

import java.util.List;

/**
 * Grundlegende Implementierungsklasse für den Central Recovery Manager.
 * Delegiert je nach Persistenz des Tokens an den volatilen oder persistenten Recovery Manager.
 */
public class StandardRecoveryManager implements RecoveryManager {

	
	/**
	 * Both delegates are built eagerly when the field is initialised, not on first use.
	 */
	RecoveryManager volatileRecMan = new VolatileRecoveryManager();
	RecoveryManager persistentRecMan = new PersistentRecoveryManager();

    /**
     * Returns the volatile delegate when the flag is true and the persistent delegate when it is
     * false.
     */
    private RecoveryManager getRecoveryManager(boolean isVolatile) {
        return isVolatile ? volatileRecMan : persistentRecMan;
    }
	public StandardRecoveryManager() {
	}

	/**
	 * Configuration is not read, and the delegates get none from here.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
	}

	

	public void addRecoveryInfo(TokenReference processToken,
			VariableContainer localVariables) throws EpiBaseException {
	    getRecoveryManager(processToken.isVolatile()).addRecoveryInfo(processToken, localVariables);
	}

	public boolean requiresRecovery(TokenReference processToken)
			throws EpiBaseException {
	    return getRecoveryManager(processToken.isVolatile()).requiresRecovery(processToken);
	}

	public void recoverProcessToken(
			TokenReference processToken,
			VariableContainer tokenVars,
			VariableContainer workItemVars)
			throws EpiBaseException {
	    getRecoveryManager(processToken.isVolatile()).recoverProcessToken(processToken, tokenVars, workItemVars);
	  
	}

	public List<TokenRecoveryData> getRecoveryList(ProcessReference processReference)
			throws EpiBaseException {
	    // This is the only method that selects by a ProcessReference and not a TokenReference.
	    return getRecoveryManager(processReference.isVolatile()).getRecoveryList(processReference);
	}

	public void deleteRecoveryInformation(TokenReference processToken)
			throws EpiBaseException {
	    getRecoveryManager(processToken.isVolatile()).deleteRecoveryInformation(processToken);
	}

	@Override
	public VariableContainer getLocalVariables(TokenReference processToken)
			throws EpiBaseException {
	    return getRecoveryManager(processToken.isVolatile()).getLocalVariables(processToken);
	}

	@Override
	public void skipProcessToken(TokenReference processToken,
			VariableContainer processVars, VariableContainer localVars)
			throws EpiBaseException {
	    getRecoveryManager(processToken.isVolatile()).skipProcessToken(processToken, processVars, localVars);
	}
}
