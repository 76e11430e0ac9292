package emds.epi.decl.server.processengine.dispatcher;

/**
 * Condition that a correlation puts on the events a {@link ProcessTrigger} accepts, besides its
 * expression.
 */
public interface PreCondition {
}
