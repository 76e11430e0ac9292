package emds.epi.decl.modell.process;

/**
 * Undoes the work of a transaction handler.
 */
public interface TransactionUndo extends Activity {
}
