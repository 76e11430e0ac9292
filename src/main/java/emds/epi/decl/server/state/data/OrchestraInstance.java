package emds.epi.decl.server.state.data;

import java.util.List;

/**
 * A server installation with its nodes.
 */
public interface OrchestraInstance {

	/**
	 * One entry per node of the installation.
	 */
	List<OrchestraNodeInfo> getOrchestraNodes();
}
