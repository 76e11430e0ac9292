// Stand-in for the worklist server's administration view (outside code that cannot be had).
package ixvarex.worklist.monitor;

import java.io.Serializable;

/**
 * Administration view of an active entry, as the worklist administration service hands it on.
 */
public interface ItemWorklist extends Serializable {
}
