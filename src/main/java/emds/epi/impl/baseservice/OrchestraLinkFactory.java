package emds.epi.impl.baseservice;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;

/**
 * Creates the links to process models, process instances and process tokens that the engine hands
 * to the elements they start or call, and resolves a link back to its token.
 */
public final class OrchestraLinkFactory {

	/** Reference type of every link into the process engine. */
	private static final String REF_TYPE_PROCESS = "ProcessModell";

	private OrchestraLinkFactory() {
	}

	public static OrchestraLink createOrchestraLink(Reference<ProcessModell> processModell) {
		// A model-only link: no instance, no token and activity -1.
		return new ProcessLink(processModell.getQualifiedName().toString(), null, null, -1);
	}

	public static OrchestraLink createOrchestraLink(ProcessInstance processInstance) {
		return new ProcessLink(processInstance.getProcessModell().getQualifiedName().toString(),
				processInstance.getProcessIdentifier(), null, -1);
	}

	/**
	 * Links to the token at the activity it is in.
	 */
	public static OrchestraLink createOrchestraLink(ProcessToken processToken) {
		// A token that is at no activity gives null here, and the link then records -1.
		ProcessObject current = processToken.getCurrentState();
		return new ProcessLink(processToken.getProcessModellReference().getQualifiedName().toString(),
				processToken.getProcessInstance().getProcessIdentifier(),
				processToken.getTokenReference().getUniqueIdentifier(),
				current != null ? current.getFlowObject().getID() : -1);
	}

	/**
	 * Returns the token the link points to, or null when the link does not point to a token.
	 */
	public static TokenReference createFromLink(OrchestraLink link) throws EpiBaseException {
		// Links made elsewhere, model links and instance links all give null. Only a link that
		// names a token resolves.
		if (!(link instanceof ProcessLink) || ((ProcessLink) link).tokenIdentifier == null) {
			return null;
		}
		ProcessLink processLink = (ProcessLink) link;
		// The engine is looked up on every call.
		ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		return processEngine.createTokenReferenceFromExtID(processLink.processIdentifier, processLink.tokenIdentifier);
	}

	/**
	 * Link to a process model, and optionally to one of its instances and a token of it.
	 */
	static final class ProcessLink implements OrchestraLink {

		/**
		 * Links are handed to other elements and serialized, so changing the fields changes the
		 * serialized form.
		 */
		private static final long serialVersionUID = 1L;

		final String processModell;

		final String processIdentifier;

		final String tokenIdentifier;

		/** The activity the token was in when the link was made, or -1. */
		final int activity;

		ProcessLink(String processModell, String processIdentifier, String tokenIdentifier, int activity) {
			this.processModell = processModell;
			this.processIdentifier = processIdentifier;
			this.tokenIdentifier = tokenIdentifier;
			this.activity = activity;
		}

		@Override
		public String getRefType() {
			return REF_TYPE_PROCESS;
		}

		/**
		 * "process:" followed by the model, and "#" process identifier and "#" token where set.
		 */
		@Override
		public String getURN() {
			// For example, model "m", process "p1" and token "t9" give "process:m#p1#t9". A token
			// without a process identifier would read like a process identifier; the factory
			// methods never build such a link.
			StringBuilder urn = new StringBuilder("process:").append(processModell);
			if (processIdentifier != null) {
				urn.append('#').append(processIdentifier);
			}
			if (tokenIdentifier != null) {
				urn.append('#').append(tokenIdentifier);
			}
			return urn.toString();
		}

		@Override
		public String toString() {
			return getURN();
		}
	}
}
