package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.MessageReference;

import java.io.Serializable;

/**
 * A message or anonymous message list that a process has locked, by its identifier.
 */
record MessageReferenceImpl(String identifier) implements MessageReference, Serializable {
}
