package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageStore;

/**
 * Restores archived messages into a live message factory so they can run again.
 */
public class MessageRestartHelper  {
	
	/*
	 * Liefert die MessageFactory, in die die Nachricht wiederhergestellt wird:
	 * "ptree" für Massendaten, sonst "persistent".
	 */
	private static MessageFactory getMessageFactory(Message message) {
		// Bekomme die Storeinstanz
		MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		
		// Mass-data messages go to the "ptree" factory, all others to "persistent".
		if (message.isMassData()) {
			return messageStore.getMessageFactoryForPrefix("ptree");
		} else {
			return messageStore.getMessageFactoryForPrefix("persistent");
		}	
	}

	public static Message prepareMessageForExecuteAgain(String messageReference) throws EpiBaseException {
		// Lädt die Nachricht anhand der Referenz und exportiert sie in die passende Factory
		MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		
		// A reference that resolves to no message makes getMessageFactory fail on the isMassData
		// call.
		Message message = messageStore.getMessageByReference(messageReference);
		
		MessageFactory target = getMessageFactory(message);
		return message.exportMessageTo(target, true);
	}
	
}
