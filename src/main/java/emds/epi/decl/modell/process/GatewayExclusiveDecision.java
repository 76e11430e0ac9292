package emds.epi.decl.modell.process;

/**
 * A gateway that takes the first flow whose condition holds, else the default flow.
 */
public interface GatewayExclusiveDecision extends FlowObject {
}
