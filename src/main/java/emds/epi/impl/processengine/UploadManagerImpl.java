package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.EventMessagstoreActions;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.UploadManager;
import emds.epi.decl.server.processengine.monitor.data.UploadHandle;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.LocalizedStringRepository;
import emds.util.MimeHelper;
import emds.util.io.NL2CRFilterStream;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Manages files being uploaded for user contributions to e.g. 3rd party messages.
 */
public class UploadManagerImpl implements UploadManager {

    // contains upload entries containing variable container and quality of service
    private Map<String, UploadEntry> uploadData = new HashMap<String, UploadEntry>();

    // used for creating token comprehension with non-unique timestamps
    private int deploymentCounter = 0; 

    /**
     * Wrapper class for holding upload data (currently, only locals variables..)
     */
    private class UploadEntry  {
        LocalVars localVars;
        boolean isVolatile;

        public UploadEntry(boolean isVolatile) {
            this.isVolatile = isVolatile;
            localVars = new LocalVars();
        }
    }
    
    public void loadConfiguration(ConfigurationElement element) throws Exception {
    }

    /** 
     * {@inheritDoc}
     */
    public void releaseService() {}

    /**
     * {@inheritDoc}
     */
    public UploadHandle createUploadHandle(boolean isVolatile) {
        // The counter is appended because currentTimeMillis can repeat; two handles made in the
        // same millisecond get tokens like UPLOAD_1000_4 and UPLOAD_1000_5. The counter increment
        // itself sits inside the synchronized block.
        String uploadToken;

        synchronized (uploadData) {
            uploadToken = "UPLOAD_" + System.currentTimeMillis() + "_" + deploymentCounter++;
            uploadData.put(uploadToken, new UploadEntry(isVolatile));
        }
        return new UploadHandle(uploadToken);
    }

    /**
     * Retrieves a container instance, based on a given handle.
     * @param uploadHandle the handle
     * @return the container
     * @throws TechnicalException if the handle is invalid.
     */
    private UploadEntry getEntry(UploadHandle uploadHandle) throws TechnicalException {
        UploadEntry entry; 
        synchronized (uploadData) {
            // An unknown or already released token is rejected with a TechnicalException rather
            // than returning null.
            if (uploadData.containsKey(uploadHandle.getIdentifier()) == false)
                throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_upload_handle_supplied"), false);
            entry = uploadData.get(uploadHandle.getIdentifier());
        }
        return entry;
    }

    /**
     * {@inheritDoc}
     */
    public String uploadMessage(UploadHandle uploadHandle, String varname, String contentType, InputStream messageData) throws EpiBaseException {

        UploadEntry entry = getEntry(uploadHandle);

        // The upload runs in its own context whose quality of service follows the entry: VOLATILE
        // for volatile handles, PERSISTENT otherwise.
        RuntimeContextHandle handle = RuntimeContext.createContext(false, entry.isVolatile ? 
                QualityOfService.VOLATILE : QualityOfService.PERSISTENT);

        MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        EventService eventService = (EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        EventClient eventClient = eventService.getEventClient();
        QName msgType = new QName("urn:emds:", "ext");
        Map<String, String> props  = new HashMap<String, String>();

        MessageBuilder builder = null;
        Message message = null;

        try {
            // switch the message type (XML or plain text)
            String subType = MimeHelper.getSubType(contentType);
            InputStream stream = messageData;

            // A missing subtype, xml and html are all read as an XML stream; every other subtype
            // is loaded as a binary message with the full content type.
            if (subType == null || subType.equals("xml") || subType.equals("html")) {
                // XML or plain text messages are handled by MessageStreamBuilder
                builder = messageStore.getMessageBuilder(msgType, props, MessageStreamBuilder.class, false); 
                ((MessageStreamBuilder)builder).buildMessageContentFromXMLStream (stream);
            } 
            else {

                // Only hl7 content has its newlines converted to carriage returns before loading.
                if (subType.equals("hl7")) {
                    // replace NEW LINE with CARRIAGE RETURN
                    stream = new NL2CRFilterStream(stream);
                }
                // binary (non XML) messages are handled by a BinaryMessageBuilder
                builder = messageStore.getMessageBuilder(msgType, props, BinaryMessageBuilder.class, false); 
                ((BinaryMessageBuilder)builder).loadBinaryMessage(contentType, stream);
            }

            // The message is taken from the builder before it is closed.
            message = builder.getMessage();

            // close the builder to release resources
            if (builder != null)
                builder.close();

            // The message is stored under varname in the handle's local variables before the
            // commit; a second upload with the same varname goes through the same setVariable
            // call.
            entry.localVars.setVariable(varname, message);
            // Commit happens before the info event is published, so a failure while publishing
            // comes after the upload is committed.
            handle.commit();

            UserInfo user = SecurityContext.getUserInfo();
            String userName = user == null ? "<unknown>" : user.getUserName();

            SystemEvent tokenEvent = new SystemEvent(
                    EventType.INFO, 
                    EventSource.MESSAGE_STORE,
                    EventMessagstoreActions.UPLOAD_MESSAGE,
                    "User " + userName + " created new message ",
                    null, null);
            eventClient.publishEventEnforced(tokenEvent);

            return message.getMessageID();

        }
        catch (EpiBaseException e) {
            // Only EpiBaseException triggers a rollback; other exceptions pass straight through,
            // and in every case the context is closed in finally.
            handle.rollback();
            throw e;
        }
        finally {
            handle.close();
        }

    }
	
	
	/**
	 * @see UploadManager#getUploadData(UploadHandle)
	 */
	public VariableContainer getUploadData(UploadHandle uploadHandle) throws TechnicalException {
		// The returned container is the live one held by the entry, so it stays valid only until
		// releaseHandle removes the entry.
		UploadEntry entry = getEntry(uploadHandle);
		return entry.localVars;
	}

    /**
     * {@inheritDoc}
     */
    public void releaseHandle(UploadHandle uploadHandle) {
        synchronized (uploadData) {
            // Releasing an unknown token does nothing.
            uploadData.remove(uploadHandle.getIdentifier());
        }
    }
}
