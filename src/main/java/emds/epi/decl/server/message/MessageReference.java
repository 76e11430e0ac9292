package emds.epi.decl.server.message;

/**
 * A message referenced by a process; a process keeps the references it has written already so
 * that they are not locked a second time.
 */
public interface MessageReference {
}
