package emds.epi.decl.modell.process;

/**
 * A message flow; it is not part of the sequence of the process.
 */
public interface EdgeMessage extends Edge {
}
