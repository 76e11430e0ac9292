package emds.epi.decl.modell.process;

/**
 * The error an end event aborts the process with.
 */
public interface ErrorResult extends Trigger {
}
