package emds.epi.decl.modell.process;

/**
 * Catches an error of the activity an intermediate event is attached to.
 */
public interface ErrorTrigger extends Trigger {
}
