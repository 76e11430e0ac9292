package emds.epi.decl.server.communicationengine;

/**
 * Marks the object that lets an adapter keep state between the tries of one call (found in the
 * RuntimeContext under "_PERSISTENCE_CONTEXT_" while the call runs).
 */
public interface IPersistenceContext {
}
