package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.FailSafeExpression;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.PreCondition;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.impl.processengine.LocalVars;

import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Trigger that hands every non-round-trip event straight to its action, gated only by the optional
 * condition evaluated against the event's own properties.
 */
public class StaticTrigger extends ProcessTrigger
{
    public static Logger logger = Logger.getLogger("emds.runtime");
    
    public StaticTrigger(ScenarioContext scenarioContext,
                      QName identifier,
                      QName sender,
                      ExpressionEvaluator condition,
                      TriggerAction action,
                      PreCondition preCondition)
    {
        super(scenarioContext, identifier, sender, condition, action, preCondition);
    }

    /**
     * With needCopy false the caller's container is returned as is; otherwise a fresh LocalVars
     * filled from it is returned, so changes by the action stay out of the event.
     */
    private VariableContainer getVariableContainer(VariableContainer variableContainer,
        boolean needCopy)
    {
        if (!needCopy)
        {
            return variableContainer;
        }
        LocalVars copy = new LocalVars();
        copy.append(variableContainer);
        return copy;
    }
    
    /**
     * Always returns false, whether or not the action fired; round-trip events are dropped before
     * the condition is evaluated or the action is called.
     */
    public boolean processEvent(FiredEvent event) throws EpiBaseException
    {
        boolean executeTrigger = true;
        boolean triggerAlreadyExecutedNeedCopyOfProperties = false;

        if (event.isRoundTrip())
        {
            return false;
        }
  
        if (condition != null)
        {// TODO The condition of the trigger should be evaluated from the processInstance on whose behalf the action is done. 
            //Example: you can have procesInstance which has variables x with value 1 and another processInsatnce with variable x value 2. 
            //The trigger condition may look like x=1 .So the current implementation will fail. The condition have to be evaluate from processInstance X =1 and XX=2.
            executeTrigger = FailSafeExpression.executionCondition(condition,
                           event.getEventProperties(),
                           EventActionsProcess.ON_DISPATCH_EXTERNAL_EVENT, scenarioContext,
                           "Dispatching of external event to processengine failed");
            if (!executeTrigger)
            {
                // A rejected condition is reported to the action rather than silently ignored, so
                // the action can react to filtered events.
                action.onFilterRejected(event, event.getEventProperties());
            }

        }

        if (executeTrigger)
        {
            // The flag is still false on this first and only call, so the action receives the
            // event's own container, not a copy.
            action.fireTrigger(event, getVariableContainer(event.getEventProperties(), triggerAlreadyExecutedNeedCopyOfProperties), null);
            triggerAlreadyExecutedNeedCopyOfProperties = true;
        }
        
        return false;
    }

    public void onRegisterTrigger() throws EpiBaseException
    {
    }

    public void onUnRegisterTrigger() throws EpiBaseException
    {
    }
}
