package emds.epi.decl.modell.process;

/**
 * Stops the token until it is recovered by hand in the monitor.
 */
public interface ManualRecoveryTrigger extends Trigger {
}
