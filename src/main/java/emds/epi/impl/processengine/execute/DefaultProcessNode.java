/*
 * Acts as a pass-through node for flow objects that need no behaviour of their own. Its enter and
 * leave hooks do nothing, so no enter or leave events are published for it. execute leaves at once
 * by the SUCCESS transition, carrying the token straight on to the registered follower.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;

/**
 * Default implementation of the {@link emds.epi.decl.server.processengine.ProcessObject} interface.
 * 
 *
 */
public class DefaultProcessNode extends BaseProcessObject {

	/**
	 * Underlying static definition.
	 */
	FlowObject configuration;

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		// Stored as given, without any type check.
		this.configuration = configuration;
	}

	@Override
	public FlowObject getFlowObject() {
		return configuration;
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}

	@Override
	public void onEnterActivity(ProcessToken token)	throws EpiBaseException {
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
	}

	public void recover(ProcessToken token) {
		// Do nothing at the moment
	}
	
	@Override
	public void activate() {
	}

	@Override
	public void deActivate() throws EpiBaseException {
		
	}

	@Override
	public void execute(ProcessToken token) throws EpiBaseException {
		// Routes to the object registered under the SUCCESS edge name, which exists only when
		// createSequenceFlow found exactly one sequence target.
		leave(token, ProcessSignal.SUCCESS.getOutgoingEdge());
	}
}
