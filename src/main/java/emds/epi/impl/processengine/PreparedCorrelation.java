package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.MessageInterfaceCorrelation;
import emds.epi.decl.modell.process.MessageTypeCorrelation;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.processengine.dispatcher.MessageBasedCondition;
import emds.epi.decl.server.processengine.dispatcher.PreCondition;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.impl.MessageDispatcher.InstanceTrigger;
import emds.epi.impl.MessageDispatcher.StaticTrigger;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Helper to translate correlations into process triggers and pre-conditions.
 */
public class PreparedCorrelation {

	// logger
	public static Logger logger = Logger.getLogger("emds.runtime");
	
	
	/**
	 * These fields are not used by the static methods of this class.
	 */
	ExpressionEvaluator correlationExpression;
	QName messageType;
	List<Parameter> processProperties;
	List<Parameter> activityProperties;
	
	
	/**********************************************************************************************/
	/**
	 * Prepare a correlation that does not contain any expressions or special conditions.
	 * 
	 * @param context Scenario context
	 * @param identifier Process identifier
	 * @param sender Process sender
	 * @param action Action object
	 * @return trigger configured
	 */
    public static ProcessTrigger prepareUndefinedStaticCorrelation(
    		ScenarioContext context,
    		QName identifier,
    		QName sender,
    		TriggerAction action) {
    	
    	// Null condition and null pre-condition mean the trigger fires without evaluating any
    	// expression or message check.
    	return new StaticTrigger(
        		context, 
        		identifier,
        		sender,
        		null, 
        		action,
        		null);
    }
    
	/**********************************************************************************************/
	/**
	 * Prepare a correlation that does not contain any expressions or special conditions.
	 * 
	 * @param context Scenario context
	 * @param identifier Process identifier
	 * @param sender Process sender
	 * @param action Action object
	 * @param receiver recipient for that the instance condition waits
	 * @return trigger configured
	 */
    public static InstanceTrigger prepareUndefinedInstanceCorrelation(
    		ScenarioContext context,
    		QName identifier,
			QName sender,
			TriggerAction action,
            QName receiver ) {

        return new InstanceTrigger(
        		context, 
        		identifier,
        		sender,
        		null, 
        		action,
        		null,
                receiver);
   
    }
    
    
	/**********************************************************************************************/
	/**
	 * Prepares a normal correlation for a process instance.
	 * 
	 * @param context Scenario context
	 * @param ownerElement Owner element as context for expressions
	 * @param identifier Process identifier
	 * @param sender Process sender
	 * @param properties Definition of the properies that are part of the expression context
	 * @param correlation Correlation to be translated
	 * @param action Action object
	 * @param namespaceContext Namespace declarations for the expression
	 * @return trigger configured
	 */
    public static ProcessTrigger prepareStaticCorrelation(
    		ScenarioContext context,
    		ScenarioElement ownerElement,
			QName identifier,
			QName sender,
			List<Parameter> properties,
			Correlation correlation,
			TriggerAction action,
			List<NamespaceDeclaration> namespaceContext )
	throws EpiBaseException {

		// The pre-condition is built before compiling the expression, so a missing message type
		// definition fails before compilation work.
		PreCondition preCondition = PreparedCorrelation.preparePreCondition(correlation);
		ExpressionEvaluatorService expressionFactory = 
			(ExpressionEvaluatorService)ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class );
		// The condition is compiled against the given properties and namespaces and must evaluate
		// to a boolean.
		ExpressionEvaluator condition = 
			expressionFactory.compileExpression(ownerElement, correlation.getCondition(), properties, SimpleTypes.BOOLEAN, namespaceContext);
	
    	return new StaticTrigger(
        		context, 
        		identifier,
        		sender,
        		condition, 
        		action,
        		preCondition);
    }

	/**********************************************************************************************/
	/**
	 * Prepares a normal correlation for a process instance.
	 * 
	 * @param context Scenario context
	 * @param ownerElement Owner element as context for expressions
	 * @param identifier Process identifier
	 * @param sender Process sender
	 * @param properties Definition of the properies that are part of the expression context
	 * @param correlation Correlation to be translated
	 * @param action Action object
	 * @param recipient recipient for that the instance condition waits
	 * @param namespaceContext Namespace declarations for the expression
	 * @return trigger configured
	 */
    public static InstanceTrigger prepareInstanceCorrelation(
    		ScenarioContext context,
    		ScenarioElement ownerElement,
			QName identifier,
			QName sender,
			List<Parameter> properties,
			Correlation correlation,
			TriggerAction action,
			QName recipient,
			List<NamespaceDeclaration> namespaceContext )
	throws EpiBaseException {

		PreCondition preCondition = PreparedCorrelation.preparePreCondition(correlation);
		ExpressionEvaluatorService expressionFactory = 
			(ExpressionEvaluatorService)ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class );
		ExpressionEvaluator condition = 
			expressionFactory.compileExpression(ownerElement, correlation.getCondition(), properties, SimpleTypes.BOOLEAN, namespaceContext);
	
		
    	return new InstanceTrigger(
        		context, 
        		identifier,
        		sender,
        		condition, 
        		action,
        		preCondition,
        		recipient);   	
    }
 
    
	/**********************************************************************************************/
	/**
	 * Prepares the message based pre-condition of a correlation.
	 * 
	 * @param correlation Correlation to be translated
	 * @return pre-condition, or null if the correlation does not define one
	 */
    public static PreCondition preparePreCondition(
			Correlation correlation)
		throws EpiBaseException {
		
		// The persistence service is looked up even when the correlation needs none of it.
		PersistenceService persistenceService = 
			(PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class); 
		
		if (correlation instanceof MessageTypeCorrelation) {
			MessageTypeCorrelation msgCorrelation = 
				(MessageTypeCorrelation) correlation;
			// A missing message type yields no pre-condition instead of an error, so such a
			// trigger relies on the condition alone.
			if (msgCorrelation.getMessageType() == null) {
			    // at design time this might be the case
			    logger.warning(" Message type not set in correlation");
			    return null;
			}
			// first generate the pre-condition
			ProcessScenarioReader processScenario = 
				persistenceService.getProcessScenarioReader(msgCorrelation.getMessageType().getProcessScenarioID());
			// The message type is loaded from the scenario named by its own reference, which may
			// differ from the scenario being deployed.
			MessageType messageTypeDef = (MessageType) processScenario.load(msgCorrelation.getMessageType());
			
			return new MessageBasedCondition(messageTypeDef.getMessageTypeRootName(), msgCorrelation.getMessageProperty());
		} else if (correlation instanceof MessageInterfaceCorrelation) {
			
			MessageInterfaceCorrelation msgCorrelation = 
				(MessageInterfaceCorrelation) correlation;
				
			// first generate the pre-condition
			ProcessScenarioReader processScenario = 
				persistenceService.getProcessScenarioReader(msgCorrelation.getMessageInterface().getProcessScenarioID());
			ServiceInterface messageInterface = (ServiceInterface)processScenario.load(msgCorrelation.getMessageInterface());
			MessageType messageTypeDef = (MessageType) processScenario.load(msgCorrelation.getMessageType());
			
			return new MessageBasedCondition(messageTypeDef.getMessageTypeRootName(), msgCorrelation.getMessageProperty(), messageInterface.getName());
		}
		
		// Any other correlation kind has no message based pre-condition.
		return null;
	}
	
}
