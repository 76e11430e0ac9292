package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.Duration;
import emds.util.EventHelper;
import emds.util.type.SimpleType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ixvarex.worklist.WorklistServiceAdapter;
import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.failure.WorkListException;

/**
 * WorkItemUserTask describes a user task.
 *
 */
public class WorkItemUserTask extends WorkItemTask implements Serializable
{
    /**
     * Generated serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The usertask to generate the worklist info from.
     */
    private Reference<HumanInteraction> humanInteraction;

    /**
     * The callback info.
     */
    private CallbackInfo callbackInfo;

    /**
     * synchron or asynchron.
     */
    private boolean waitForCompletion;

    /**
     * The name of the work list item.
     */
    private String itemName;

    /**
     * Map name to type for the input parameters.
     */
    private Map<String, String> paramToType;

    /**
     * @param activity
     *            the activity id
     * @param localVars
     *            a variable container or null
     * @param humanInteraction
     *            the referenced user task
     * @param callbackInfo
     *            the callback info
     * @param paramToType
     *            Name of parameter to the type
     * @param itemName
     *            the name of the work list item
     * @param userDefined
     *            whatever the user has defined the retries and time in minutes between
     * @param retries
     *            the number of retries if errors occur
     * @param errorDuration
     *            the duration between retry (for time), will be ignored if userDefined is false.
     * @param token
     *            the token reference
     * @param waitForCompletion
     *            synchronous or asynchronous flag
     */
    public WorkItemUserTask(int activity, ProcessToken token, VariableContainer localVars,
            Reference<HumanInteraction> humanInteraction, String itemName, CallbackInfo callbackInfo,
            Map<String, String> paramToType,
            boolean waitForCompletion,
            boolean userDefined, int retries, Duration errorDuration)
    {
        // The human interaction's qualified name becomes the recipient; retry settings only apply
        // when userDefined is true.
        super(EventSource.PROCESS_ENGINE, activity, token.getTokenReference(), localVars, humanInteraction.getQualifiedName(),
                userDefined, retries, errorDuration);

        this.humanInteraction = humanInteraction;
        this.callbackInfo = callbackInfo;
        this.waitForCompletion = waitForCompletion;
        this.paramToType = paramToType;
        this.itemName = itemName;
    }

    /** (non-Javadoc).
     * @see emds.epi.decl.server.queuing.WorkItem#getContext()
     */
    public ScenarioContext getContext()
    {
        return EventHelper.createScenarioContext(this.getClass().getSimpleName(),
                humanInteraction.getProcessScenarioID(),
                EventHelper.createElementContext(humanInteraction),
                EventHelper.createElementContext(tokenRef.getProcessModell(), activity));
    }

    /** (non-Javadoc).
     * @see emds.epi.decl.server.queuing.WorkItem#getDescription()
     */
    public String getDescription()
    {
        return new StringBuilder().append("WorkItemUserTask: ").append("\n").append("  usertask       : ")
                .append(humanInteraction)
                .append("\n").append("  synchronous    : ")
                .append(waitForCompletion)
                .toString();
    }

    /** (non-Javadoc).
     * @see emds.epi.decl.server.queuing.WorkItem#supportGlobalTransaction()
     */
    public boolean supportGlobalTransaction()
    {
        // Submitting a worklist entry never takes part in a global transaction.
        return false;
    }

    /**
     * Extract the optional credential information.
     *
     * @param local
     *            The variables.
     * @return The credential name or null.
     * @throws TechnicalException
     *             A technical error occurred.
     */
    private String inferCredentialName(VariableContainer local) throws TechnicalException
    {
        if (local.getVariable("Credential") != null)
        {
            return (String) local.getVariable("Credential");
        }

        return null;
    }

    /**
     * Extract the optional principal information.
     *
     * @param local
     *            The variables.
     * @return The principal or null.
     * @throws TechnicalException
     *             A technical error occurred.
     */
    private PrincipalReference inferPrincipal(VariableContainer local) throws TechnicalException
    {
        if (local.getVariable("Principal") != null)
        {
            return (PrincipalReference) local.getVariable("Principal");
        }

        return null;
    }

    /**
     * Extract the optional priority information.
     *
     * @param local
     *            The variables.
     * @return The priority, default 0.
     */
    private int inferPriority(VariableContainer local)
    {
        // A Priority of any type other than Integer is ignored and falls back to 0.
        if (local.getVariable("Priority") != null && local.getVariable("Priority") instanceof Integer)
        {
            return ((Integer) local.getVariable("Priority")).intValue();
        }

        return 0;
    }

    /**
     * Extracts the item subject. We use the subject variable and a placeholder text as a fallback.
     *
     * @param local
     *            The variables.
     * @return The subject.
     * @throws EpiBaseException
     *             An error occurred.
     */
    private String inferItemSubject(VariableContainer local) throws EpiBaseException
    {
        // An ItemSubject that is not a String fails with a ClassCastException rather than falling
        // back.
        if ((String) local.getVariable("ItemSubject") != null)
        {
            return (String) local.getVariable("ItemSubject");
        }

        return "<Subject not set>";
    }

    /**
     * Map the user data to a parameter map. Structured messages are flattened into their top level child nodes,
     * other values are taken as they are.
     *
     * @param parameters
     *            The data
     * @return The mapped parameters.
     * @throws EpiBaseException
     *             An unexpected error occurred.
     */
    private Map<String, Object> mapParameters(VariableContainer parameters) throws EpiBaseException
    {
        Map<String, Object> result = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : parameters.getProperties().entrySet())
        {
            // A message variable must be structured; each top level child becomes its own
            // parameter, and its name can overwrite a plain variable with the same key.
            if (entry.getValue() instanceof Message)
            {
                Message message = (Message) entry.getValue();

                if (message.isStructured())
                {
                    StructuredValue rootValue = null;
                    try
                    {
                        rootValue = message.getContent(StructuredValue.class);

                        NodeIterator nodeIterator = rootValue.getRoot().getChildren();

                        while (nodeIterator.hasNext())
                        {
                            StructuredNode node = nodeIterator.next();
                            String paramName = node.getName().toString();

                            // A parameter missing from paramToType is looked up with a null type
                            // name.
                            SimpleType type = getParamType(paramName);
                            Object value = node.getNodeValue(type, null);

                            result.put(paramName, value);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while reading the structure is reported as a configuration
                        // error, including type conversion errors.
                        throw new ConfigurationException(e);
                    }
                    finally
                    {
                        // The structured value is closed even on failure; it may still be null if
                        // getContent failed.
                        ResourceHelper.close(rootValue);
                    }
                }
                else
                {
                    // Unstructured messages cannot be mapped into worklist parameters.
                    throw new ConfigurationException("Not allowed");
                }
            }
            else
            {
                result.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : null);
            }
        }

        return result;
    }

    /**
     * Get the type for the given parameter.
     *
     * @param paramName
     *            The parameter name.
     * @return The type.
     */
    private SimpleType getParamType(String paramName)
    {
        return SimpleType.lookup(paramToType.get(paramName));
    }

    /**
     * @see emds.epi.impl.processengine.queue.WorkItemTask#process().
     */
    @Override
    public void process() throws EpiBaseException
    {
        super.process();
        WorklistServiceAdapter adapter = (WorklistServiceAdapter) ServiceRegistry.getServiceInstance("WorklistServiceAdapter", WorklistServiceAdapter.class);

        try
        {
            adapter.submitWorklistEntry(humanInteraction, inferCredentialName(localVars),
                    inferPriority(localVars), mapParameters(localVars), callbackInfo, itemName,
                    inferItemSubject(localVars), inferPrincipal(localVars));
        }
        catch (WorkListException e)
        {
            // The worklist's retry hint is kept, so the queue can decide whether to retry.
            throw new TechnicalException("Failed to create worklist entry", e, e.isCanRetry()); // rethrow
        }

        // When not waiting for completion, the token continues at once with empty variables;
        // otherwise the callback resumes it later.
        if (!waitForCompletion)
        {
            // schedule other token
            WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
                    QueueFactory.class)).lookupQueue(null);
            // Scheduling happens only after a successful submit, so a failed submit never moves
            // the token on.
            wQueue.addWorkItem(new ExecuteSignal(tokenRef, new LocalVars(), activity));
        }
    }

    @Override
    public VariableContainer getVariablesLock()
    {
        return localVars;
    }
}
