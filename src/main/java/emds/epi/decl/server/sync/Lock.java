package emds.epi.decl.server.sync;

/**
 * A lock granted by the LockingService; handed back through LockingService.releaseLock.
 */
public interface Lock {
}
