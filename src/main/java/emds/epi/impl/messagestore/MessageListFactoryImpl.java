package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;

import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * Creates and finds the message lists. An anonymous list gets a new identifier in the namespace
 * LIST_NAMESPACE; a persistent one is removed some time after the last process that locked it has
 * released it. Named and system lists are persistent and live until they are freed.
 */
class MessageListFactoryImpl implements MessageListFactory {

	static final String LIST_NAMESPACE = "urn:emds:messagelist";

	@Override
	public MessageList createAnonymousMessageList() throws EpiBaseException {
		// Uses the message store's default quality of service.
		return createAnonymousList(MessageStoreImpl.getQualityOfService());
	}

	@Override
	public MessageList createAnonymousMessageList(QualityOfService qualityOfService) throws EpiBaseException {
		return createAnonymousList(qualityOfService);
	}

	static MessageListImpl createAnonymousList(QualityOfService qualityOfService) throws EpiBaseException {
		// A random UUID as the local part keeps new anonymous lists from taking an identifier
		// already in use.
		QName identifier = new QName(LIST_NAMESPACE, UUID.randomUUID().toString());
		// A volatile list is never written to the database, so getAnonymousMessageList cannot find
		// it later.
		if (qualityOfService == QualityOfService.VOLATILE) {
			return new MessageListImpl(identifier);
		}
		// Stored before the object is built, so a failed insert returns no list.
		MessageDatabase.insertList(identifier, MessageListImpl.KIND_ANONYMOUS);
		return new MessageListImpl(identifier, MessageListImpl.KIND_ANONYMOUS);
	}

	@Override
	public MessageList getAnonymousMessageList(QName identifier) throws EpiBaseException {
		// Unlike getMessageList, a missing list gives null, not an exception.
		return MessageDatabase.existsList(identifier, MessageListImpl.KIND_ANONYMOUS)
				? new MessageListImpl(identifier, MessageListImpl.KIND_ANONYMOUS)
				: null;
	}

	@Override
	public void createMessageList(boolean systemList, QName identifier) throws EpiBaseException {
		// The identifier is stored together with its kind, so a named and a system list are looked
		// up separately.
		MessageDatabase.insertList(identifier, getKind(systemList));
	}

	/**
	 * Fails when there is no such list.
	 */
	@Override
	public MessageList getMessageList(boolean systemList, QName identifier) throws EpiBaseException {
		if (!MessageDatabase.existsList(identifier, getKind(systemList))) {
			throw new TechnicalException("Message list " + identifier + " does not exist", false);
		}
		return new MessageListImpl(identifier, getKind(systemList));
	}

	/**
	 * Removes the list, and the messages that only it held.
	 */
	@Override
	public void free(boolean systemList, QName identifier) throws EpiBaseException {
		MessageDatabase.removeList(identifier, getKind(systemList));
	}

	private static int getKind(boolean systemList) {
		return systemList ? MessageListImpl.KIND_SYSTEM : MessageListImpl.KIND_NAMED;
	}
}
