/*
 * Serves message lookups from the archive's own persistent store when the message is available
 * there. Otherwise it forwards them to the runtime message store under a translated identifier.
 * loadConfiguration must run before any lookup, since it reads the runtime namespace that the
 * translation prepends. Each lookup method makes the same two-way choice: delegate to the
 * inherited implementation, or to the MessageStore service taken from the service registry.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;

public class ArchiveMessageFactory extends PersistentMessageFactory {
   /**
    * the runtime namespace
    */
   public static final String ATT_RUNTIME_NAMESPACE = "runtimeNamespace";
   
   /**
    * the runtime namespace
    */
   private String runtimeNamespace = null;
   
   @Override
   public void loadConfiguration(ConfigurationElement element) throws Exception {
      super.loadConfiguration(element);
      this.runtimeNamespace = element.getAttribute(ATT_RUNTIME_NAMESPACE);
   }
   
   @Override
   public Message getMessageByReference(String messageReference) throws EpiBaseException {
      if (isMessageAvailable(messageReference)) {
         return super.getMessageByReference(messageReference);
      }
      MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
      // The fallback passes the runtime identifier to the message store itself rather than to a
      // per-message factory.
      return (messageStore.getMessageByReference(getMessageIdentifierInRuntime(messageReference)));
   }
   
   @Override
   public MessageMetaData getMessageMetaData(String messageIdentifier) throws EpiBaseException {
      if (isMessageAvailable(messageIdentifier)) {
         return super.getMessageMetaData(messageIdentifier);
      }
      MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
      String runtimeMessageIdentifier = getMessageIdentifierInRuntime(messageIdentifier);
      // Metadata comes from whichever factory the message store assigns to the runtime identifier.
      return messageStore.getMessageFactory(runtimeMessageIdentifier).getMessageMetaData(runtimeMessageIdentifier);
   }
   
   @Override
   public MessageProperties getMessageProperties(String messageIdentifier) throws EpiBaseException { 
      if (isMessageAvailable(messageIdentifier)) {
         return super.getMessageProperties(messageIdentifier);
      }
      MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
      String runtimeMessageIdentifier = getMessageIdentifierInRuntime(messageIdentifier);
      return messageStore.getMessageFactory(runtimeMessageIdentifier).getMessageProperties(runtimeMessageIdentifier);
   }
   
   /**
    * Map an archive message reference to the identifier in the runtime namespace.
    * 
    * @param messageReference the archive message reference
    * @return the runtime message identifier
    */
   private String getMessageIdentifierInRuntime(String messageReference) {
      // Keeps the text between the first colon and the first "/imp" and prefixes the runtime
      // namespace: with namespace rt, "arc:4711/imp" becomes "rt:4711". Without a colon the kept
      // text starts at index 0; without "/imp" substring throws StringIndexOutOfBoundsException.
      int idx = messageReference.indexOf(":");
      int idxEnd = messageReference.indexOf("/imp");
      return this.runtimeNamespace + ":" + messageReference.substring(idx + 1, idxEnd);
   }
}
