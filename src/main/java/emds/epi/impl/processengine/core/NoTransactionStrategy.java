/*
 * Implements the process transaction callbacks as no-ops, so process creation, process end and
 * startup do no transactional work.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessTransactionStrategy;

/**
 * Do nothing at all.
 */
public class NoTransactionStrategy implements ProcessTransactionStrategy {

	@Override
	public void onProcessEnd(ProcessInstance processInstace) {
		//nothing
	}

	@Override
	public void onProcessCreation(ProcessInstance processInstace) {
		//nothing 
	}

	public void onStartup() {
		// nothing
	}

}
