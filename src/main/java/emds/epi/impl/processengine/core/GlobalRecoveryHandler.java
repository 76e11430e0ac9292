/*
 * Answers each recovery query with the fixed option 2 and keeps no recovery information to
 * release.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.server.landscape.RecoveryHandler;

public class GlobalRecoveryHandler implements RecoveryHandler
{

    @Override
    public int getRecoveryOption(String transactionIdentifier, String externalIdentifier)
    {
        return 2;
    }
    
    @Override
    public void releaseRecoveryInformation(String transactionIdentifier, String externalIdentifier)
    {
        // Nothing to do
    }

}
