package emds.util.swing;

/**
 * Progress indicator for work that runs without a user interface: it shows nothing.
 */
public class EmptyProgressIndicator {
}
