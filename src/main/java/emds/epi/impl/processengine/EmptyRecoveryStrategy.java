/*
 * Changes stored process states only in set cases; otherwise activation and startup leave them
 * alone. With reset configured true, both activation and server startup move all states of the
 * model from 0 to 1, up to the state manager's current revision counter. At startup, a
 * non-persistent model gets the same change whatever the reset setting.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.RecoveryStrategy;

public class EmptyRecoveryStrategy implements RecoveryStrategy, ConfigurableObject
{
    /**
     * reset (boolean) : if set to true, process states are reset on activation and on startup.
     */
    private boolean resetProcessState = false;

    private static final String ATTRIBUTE_RESET = "reset";

    private static final String DEFAULT_RESET = "false";

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        String mode = configurationElement.getAttribute(ATTRIBUTE_RESET, DEFAULT_RESET);
        // Only a case-insensitive "true" enables reset: "TRUE" turns it on, while "yes" or a
        // missing attribute leave it off.
        resetProcessState = mode.equalsIgnoreCase("true");
    }

    public void onActivation(ProcessStateManager stateManager,
                             Reference<ProcessModell> processModell,
                             QualityOfService qos,
                             boolean isPersistent,
                             boolean isFifo) throws EpiBaseException
    {
        if (resetProcessState)
        {
            // The revision counter is read at the moment of the call, so it bounds the change by
            // the revision current at activation.
            stateManager.changeStateAll(processModell, 0,
                    1, stateManager.getCurrentRevisionCounter());
        }
    }

    public void onServerStartup(ProcessStateManager stateManager,
                                Reference<ProcessModell> processModell,
                                QualityOfService qualityOfService,
                                boolean isPersistent,
                                boolean isFifo) throws EpiBaseException
    {
        if (resetProcessState)
        {
            stateManager.changeStateAll(processModell, 0,
                    1, stateManager.getCurrentRevisionCounter());
        }

        // This runs for every non-persistent model regardless of reset, so with reset true a
        // non-persistent model gets changeStateAll twice at startup.
        if (!isPersistent)
        {
            stateManager.changeStateAll(processModell, 0,
                1, stateManager.getCurrentRevisionCounter());
        }
    }
}
