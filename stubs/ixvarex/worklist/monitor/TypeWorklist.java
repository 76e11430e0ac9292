// Stand-in for the worklist server's administration view (outside code that cannot be had).
package ixvarex.worklist.monitor;

import java.io.Serializable;

/**
 * Administration view of an entry type, as the worklist administration service hands it on.
 */
public interface TypeWorklist extends Serializable {
}
