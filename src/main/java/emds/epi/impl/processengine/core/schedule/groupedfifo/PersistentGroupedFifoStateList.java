package emds.epi.impl.processengine.core.schedule.groupedfifo;

/**
 * grouped FIFO state list persistent implementation
 */
public class PersistentGroupedFifoStateList extends PersistentGroupedFifoStateListBase {

    /**
     * Binds the shared persistent base logic to the schedule table passed in here.
     */
    public PersistentGroupedFifoStateList() {
        super("ORC_PROCESS_FIFO_SCHEDULE_GRP");
    }

}
