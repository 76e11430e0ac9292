/*
 * Splits a token across every outgoing edge of an inclusive gateway whose condition holds.
 * configure compiles the conditions and keeps a null slot for the default edge. getActiveEdges
 * collects every matching transition name and falls back to the default only when none match.
 * execute then creates one child token per transition under the arriving token, and each child
 * leaves on its own transition. Leaving publishes ON_CREATE_TOKEN against the parent and names the
 * child token.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.EdgeSequence;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.GatewayOr;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.core.ProcessInstanceImpl;
import emds.epi.impl.processengine.core.ProcessTokenImpl;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

public class GatewayOrDecision extends BaseProcessObject {
	private GatewayOr decision;
	private List<ExpressionEvaluator> expressionEvaluation=new ArrayList<ExpressionEvaluator>();
	private int defaultExpressionIndex=-1; 
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		ExpressionEvaluatorService expressionFactory=(ExpressionEvaluatorService) ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);
		decision=(GatewayOr) configuration;
		// idx counts only conditional edges; for a single default edge it equals that edge's slot
		// in the list.
		int idx=0;
		for(Edge edge: decision.getEdgesByRole(NodeRole.SOURCE)) {
			   EdgeSequence condEdge=(EdgeSequence)edge;
			   if(condEdge.isDefaultEdge()) {
				   expressionEvaluation.add(null);
				   defaultExpressionIndex=idx;
			   } else {
				   expressionEvaluation.add(expressionFactory.compileExpression(decision.getProcessModell(), condEdge.getCondition(), decision.getProcessModell().getProperties() , SimpleTypes.BOOLEAN, decision.getNamespaceContext()));
   			        	 
				   idx++;
			   }  
			   
		  }
		
	}

	@Override
	public void unInstall() throws EpiBaseException {
		
		
	}
	/**
	 * Returns the transitions of all edges whose condition is true,
	 * otherwise the transition of the default edge.
	 */
	public List<String> getActiveEdges(ProcessToken token) throws EpiBaseException {
		try {
			List<String> transitions=new ArrayList<String>();	
			try {
				// Every condition is evaluated, not just the first true one: with unique name or1
				// and results true, false, true the list is or1_0, or1_2.
				for(int i=0;i<expressionEvaluation.size();i++){
					if(i!=defaultExpressionIndex && expressionEvaluation.get(i)!=null) {
						Boolean isTrue=(Boolean) expressionEvaluation.get(i).evaluateExpression(token);
						if(isTrue)
							transitions.add(decision.getUniqueName()+"_"+i);
				   }
				}
				// The default edge is added only when no condition matched, never alongside
				// matches.
				if(defaultExpressionIndex>=0 && transitions.isEmpty()) transitions.add(decision.getUniqueName()+"_"+defaultExpressionIndex);
			} catch (Exception e) {
				if(e instanceof EpiBaseException) throw (EpiBaseException) e;
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_evaluate_conditions"),e,false);
			}	
			
			
			// Fails when nothing matched and there is no default edge; the catch below publishes
			// an ERROR event and rethrows.
			if(transitions.size()==0)
				throw new TechnicalException(LocalizedStringRepository.get("exception.no_one_of_the_conditions_was_evaluated_to_true"),false);
			
			return transitions;
		} catch (EpiBaseException e) {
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
		// Called for a child token, so the event is raised on its parent with the child's
		// identifier as the info text.
		ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_CREATE_TOKEN,token.getParentToken(),decision.getID(),null,token.getTokenIdentifier());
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
		ProcessTokenImpl tokenImpl=(ProcessTokenImpl)token;
		List<String> transitions=getActiveEdges(token);
		if(transitions.size()==0) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.no_suitable_transition_found"),false);
		}
		
		// Each child is built from the process instance, the arriving token as its parent, and
		// that token's state.
		ProcessToken[] tokenList=new ProcessToken[transitions.size()];
		for(int i=0;i<transitions.size();i++) {
			tokenList[i]=new ProcessTokenImpl((ProcessInstanceImpl)token.getProcessInstance(), tokenImpl,tokenImpl.getState());
		}
		int tokenPos=0;
		// All children are created before the first one leaves, so every branch token already
		// exists while earlier branches run on; child i takes the i-th transition.
		for(String transition:transitions) {
			tokenList[tokenPos].getCurrentState().leave(tokenList[tokenPos], transition);
			tokenPos++;
			
		}

	}


}
