package emds.epi.decl.modell.process;

/**
 * A gateway that takes every flow whose condition holds.
 */
public interface GatewayOr extends FlowObject {
}
