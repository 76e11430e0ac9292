/*
 * Runs on the target node to take over a process moved there from another node. The token
 * reference, variable container, sender node name, lease string and byte-array process image
 * travel with the command. They go unchanged to ProcessEngine.receivedProcessFromNode inside a
 * persistent runtime context. The engine is looked up before the context is opened. The context is
 * committed on success, rolled back with the exception rethrown on EpiBaseException, and closed in
 * every case.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/**
 * transports an individual process to the target node of a cluster. 
 *
 */
public class TransferProcessToNode extends TransientClusterCommand<String> {

	private static final long serialVersionUID = 1L;

	private TokenReference tokenReference;
	private String senderNode;
	private VariableContainer variableContainer;
	private String lease;
	/**
	 * This command neither reads nor changes these bytes; it only hands the same array to the
	 * engine.
	 */
	private byte[] processImage;

	public TransferProcessToNode(TokenReference tokenReference, VariableContainer variableContainer, String senderNode,
			String lease, byte[] processImage) {
		this.tokenReference = tokenReference;
		this.senderNode = senderNode;
		this.variableContainer = variableContainer;
		this.lease = lease;
		this.processImage = processImage;
	}

	@Override
	public String serveMethod() throws EpiBaseException {
		ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
				ProcessEngine.class);
		RuntimeContextHandle handle = RuntimeContext.createContext(false, QualityOfService.PERSISTENT);
		try {
			processEngine.receivedProcessFromNode(tokenReference, variableContainer, senderNode, lease, processImage);
			handle.commit();
		} catch (EpiBaseException e) {
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
		return "OK";
	}

	@Override
	public boolean wantExceptionOnMissingNode() {
		// Reports true, unlike ProcessOverviewCommand and RebuildProcessOverviewCommand, which
		// report false for this flag.
		return true;
	}

}
