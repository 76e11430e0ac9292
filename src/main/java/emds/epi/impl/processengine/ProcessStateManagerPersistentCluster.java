package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.SQLStatementRepository;

/**
 * Adapt the base persistent process state manager for the case a cluster must be supported. 
 */
public class ProcessStateManagerPersistentCluster extends ProcessStateManagerPersistent {

  @Override
  public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    super.loadConfiguration(configurationElement);
    // Orders by ID and then by logical order, because every cluster row gets the same ID value
    // from createNewNumberForPFSID.
    this.orderByLogicalTime = "PRS_ID, PRS_LOGICAL_ORDER";
    if (BaseNodeData.isClusterActive()) {
      // Only an active cluster swaps in the cluster insert; otherwise the inherited default
      // statement stays in place.
      SQL_INSERT_INTO_PROCESS_STATE = obtainSpecialInsertStatementForCluster();
    }
  }

  /**
   * Get the SQL string for the insert statement of a new process runtime state.
   * In case a cluster is active we use a suffix (.CLUSTER) to get the string
   * with the fixed number in the process flow store ID.
   *   
   * @return the cluster specific insert statement, or the default one if none is available
   */
  private String obtainSpecialInsertStatementForCluster() {
    // A missing .CLUSTER entry is signalled by a RuntimeException, which leads to the fallback
    // below.
    try {
      return SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_INSERT_INTO_PROCESS_STATE.CLUSTER");
    } catch (RuntimeException rE) {
      // no cluster specific statement available, fall back to the default one.
    }
    return SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_INSERT_INTO_PROCESS_STATE");
  }

  @Override
  protected String createNewNumberForPFSID() throws EpiBaseException {
    // Every row gets this fixed ID. The cluster insert statement is expected to produce the
    // ordering value itself.
    return "9999999999999999999";
  }

}
