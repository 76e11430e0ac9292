/*
 * Routes a token down exactly one outgoing edge of an exclusive gateway. configure compiles each
 * non-default edge condition to a boolean evaluator and keeps a null slot for the default edge.
 * execute asks getActiveEdge for a transition name of the form uniqueName_index and hands it to
 * the inherited leave. Entering and leaving only publish INFO events, while a failed decision
 * publishes an ERROR event before rethrowing.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.EdgeSequence;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.GatewayExclusiveDecision;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

public class GatewayExclusiveDecide extends BaseProcessObject {
	private GatewayExclusiveDecision decision;
	/**
	 * One slot per source edge, in edge order; a slot's position is the index used in its
	 * transition name.
	 */
	private List<ExpressionEvaluator> expressionEvaluation=new ArrayList<ExpressionEvaluator>();
	/**
	 * Stays -1 when there is no default edge, so a case where every condition is false then fails.
	 */
	private int defaultExpressionIndex=-1;
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		ExpressionEvaluatorService expressionFactory=(ExpressionEvaluatorService) ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);
		decision=(GatewayExclusiveDecision) configuration;
		// idx advances only on conditional edges, so a default edge gets the count of conditional
		// edges before it; with edges cond, default, cond the default index is 1, which matches
		// its slot in the list.
		int idx=0;
		for(Edge edge: decision.getEdgesByRole(NodeRole.SOURCE)) {
			   EdgeSequence condEdge=(EdgeSequence)edge;
			   if(condEdge.isDefaultEdge()) {
				   defaultExpressionIndex=idx;
				   expressionEvaluation.add(null);
			   } else {
				   Expression edgeCondition=condEdge.getCondition();
				   expressionEvaluation.add(expressionFactory.compileExpression(configuration.getProcessModell(), edgeCondition, decision.getProcessModell().getProperties() , SimpleTypes.BOOLEAN, decision.getNamespaceContext()));
   			        	 
				   idx++;
			   }  
			   
		  }
		
	}

	
	@Override
	public void unInstall() throws EpiBaseException {
		
		
	}
	/**
	 * Returns the transition of the first edge whose condition is true,
	 * otherwise the transition of the default edge.
	 */
	public String getActiveEdge(ProcessToken token) throws EpiBaseException {
		try {
			try {
				// Conditions are tried in edge order and the first true one wins: with unique name
				// gw and results false, true, true the answer is gw_1.
				for(int i=0;i<expressionEvaluation.size();i++){
					if(i!=defaultExpressionIndex && expressionEvaluation.get(i)!=null) {
						// A non-Boolean result fails the cast and a null result fails unboxing;
						// both land in the catch below and become a TechnicalException.
						Boolean isTrue=(Boolean) expressionEvaluation.get(i).evaluateExpression(token);
						if(isTrue)
							return decision.getUniqueName()+"_"+i;
				   }
				}
				if(defaultExpressionIndex>=0) return decision.getUniqueName()+"_"+defaultExpressionIndex;
			} catch (Exception e) {
				// Engine exceptions pass through unchanged; only other failures are wrapped.
				if(e instanceof EpiBaseException) throw (EpiBaseException)e;
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_evaluate_conditions"),e,false);
			}	
			
			
			// Reached only when nothing matched and there is no default edge.
			throw new TechnicalException(LocalizedStringRepository.get("exception.no_one_of_the_conditions_was_evaluated_to_true"),false);
		} catch (EpiBaseException e) {
			// Publishes the failure as an ERROR event under ON_ENTER_ACTIVITY with the localized
			// message, then rethrows so the caller still sees it.
			ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_ENTER_ACTIVITY,token,decision.getID(),token,e.getLocalizedMessage());
			throw e;
		}
	}
	
	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {
    	ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_ENTER_ACTIVITY,token,decision.getID(),null,null);
	}
	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
    	ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_LEAVE_ACTIVITY,token,decision.getID(),null,null);
 
	}
	@Override
	public FlowObject getFlowObject() {
		return decision;
	}
	@Override
	public void activate() {
		
	}
	@Override
	public void deActivate() throws EpiBaseException {
		
	}
	@Override
	public void execute(ProcessToken token) throws EpiBaseException {
		String transition=getActiveEdge(token);
		leave(token, transition);
	}

}
