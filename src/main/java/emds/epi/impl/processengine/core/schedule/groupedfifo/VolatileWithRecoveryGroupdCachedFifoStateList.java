/*
 * Reuses the persistent base unchanged, with the same name argument as
 * PersistentGroupedFifoStateList.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

public class VolatileWithRecoveryGroupdCachedFifoStateList extends PersistentGroupedFifoStateListBase {

    public VolatileWithRecoveryGroupdCachedFifoStateList() {
        super("ORC_PROCESS_FIFO_SCHEDULE_GRP");
    }


}
