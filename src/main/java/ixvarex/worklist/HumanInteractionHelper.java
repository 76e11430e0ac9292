package ixvarex.worklist;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;

import java.util.Map;

import javax.xml.namespace.QName;

import ixvarex.worklist.controller.CallbackInfo;

import sofxt.framework.util.XMLHelper;

/**
 * Class sor common methods of complete and cancel entries of worklist
 * 
 *
 */
public class HumanInteractionHelper {

    /**
     * These keys must match between createCallbackForProcess and the getters that read the
     * callback back.
     */
    private static final String TOKEN_REFERENCE = "TOKEN_REFERENCE";
    private static final String PROCESS_REFERENCE = "PROCESS_REFERENCE";
    /**
     * The space inside this key is part of the stored property name; the writer and reader both
     * use this constant.
     */
    private static final String HUMAN_INTERACTION_REFERENCE = "HUMAN_INTERACTION_ REFERENCE";
    private static final String ACTIVITY_ID = "ACTIVITY_ID";
    private static final String USE_MESSAGE = "USE_MESSAGE";

    /**
     * Creates a callback info
     * 
     * @param token the process token
     * @param reference the reference to the human interaction
     * @param activityID the ID of the activity to complete
     * @param useMessage true if the usage of the message is requested
     * @return the callback info
     */
    public static CallbackInfo createCallbackForProcess(ProcessToken token, Reference<HumanInteraction> reference, int activityID, boolean useMessage) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.setCallbackIdentifier( "WorkListCompletionEventProcess" );

        // The token and process identifiers are stored as strings and resolved again through the
        // ProcessEngine in getTokenReference.
        callbackInfo.getCallbackProperties().put( TOKEN_REFERENCE, token.getTokenReference().getUniqueIdentifier() );
        callbackInfo.getCallbackProperties().put( PROCESS_REFERENCE, token.getProcessInstance().getProcessIdentifier() );
        callbackInfo.getCallbackProperties().put( HUMAN_INTERACTION_REFERENCE, reference.getQualifiedName().toString() );
        callbackInfo.getCallbackProperties().put( ACTIVITY_ID, "" + activityID );
        callbackInfo.getCallbackProperties().put( USE_MESSAGE, "" + useMessage );

        return callbackInfo;
    }

    /**
     * Returns the refence to the human interaction object
     * 
     * @param info the callback info
     * @return the refenrence to the human interaction object
     */
    public static Reference<HumanInteraction> getReference(CallbackInfo info) {
        // Rebuilds the reference from the string form written by createCallbackForProcess.
        return ReferenceFactory.createReferenceFromQName( QName.valueOf( info.getCallbackProperties().get( HUMAN_INTERACTION_REFERENCE ) ), HumanInteraction.class );
    }

    /**
     * Returns the ID of the activitu
     * 
     * @param callbackInfo the callback info
     * @return the ID of the activity
     */
    public static int getActivityID(CallbackInfo callbackInfo) {
        // Throws NumberFormatException if the property is missing or not a number.
        return Integer.parseInt( callbackInfo.getCallbackProperties().get( ACTIVITY_ID ) );
    }

    /**
     * Returns if the user wants to use the message (from the callback)
     * 
     * @param callbackInfo the callback
     * @return true if the user wants to user the incoming message from the callback
     */
    public static boolean getUseMessage(CallbackInfo callbackInfo) {
        // A missing or unrecognised value reads as false.
        return Boolean.parseBoolean( callbackInfo.getCallbackProperties().get( USE_MESSAGE ) );
    }

    /**
     * Returns the token reference to the process token
     * 
     * @param callbackInfo the callback info
     * @return the token reference to the process token
     * @throws EpiBaseException thrown if an error occurs while program is running
     */
    public static TokenReference getTokenReference(CallbackInfo callbackInfo) throws EpiBaseException {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance( "ProcessEngine", ProcessEngine.class );
        // Argument order is process reference first, then token reference.
        return processEngine.createTokenReferenceFromExtID( callbackInfo.getCallbackProperties().get( PROCESS_REFERENCE ), callbackInfo.getCallbackProperties().get( TOKEN_REFERENCE ) );
    }

    /**
     * Creates a message from a map and returns it
     *
     * @param parameters the map with the parameters
     *
     * @return it generates a message from the parameters
     * @throws EpiBaseException is thrown if an error occurs while running the program
     */
    public static Message createMessage(Map<String,Object> parameters) throws EpiBaseException {
        QName messageType = new QName( "humanInteraction" );

        // building message
        MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );
        MessageConstructor conBuilder = (MessageConstructor) messageStore.getMessageBuilder( messageType, null, MessageConstructor.class, false );

        // adding parameters
        if ( parameters != null ) {
            for ( String param : parameters.keySet() ) {
                // Parameter names are turned into valid XML names before use as element tags.
                String tagname = XMLHelper.makeXML11Name( param );
                conBuilder.addSimpleElement( new QName( tagname ), parameters.get( param ) );
            }
        }

        return conBuilder.getMessage();
    }

}
