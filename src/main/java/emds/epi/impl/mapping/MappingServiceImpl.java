package emds.epi.impl.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.ValidationType;

/**
 * Service "MappingService": a message mapping of a scenario is a list of assignments
 * "target = expression" over its parameters, evaluated on the variables of the mapping task; the
 * assigned variables are written into them. The mapping is built from the deployed version of its
 * scenario on each request (the expression service compiles each expression only once).
 */
public class MappingServiceImpl implements MappingEngine, Service {

	/**
	 * Every call loads the deployed mapping again and returns a new object, so callers never share
	 * one.
	 */
	public ExecutableMapping getExclusiveMappingReference(Reference<MessageMapping> mapping, long timeout)
			throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		MessageMapping element = persistenceService.getProcessScenarioReader(mapping.getProcessScenarioID())
				.load(mapping);
		// load gives null when the scenario holds no such mapping.
		if (element == null) {
			throw new ConfigurationException("The message mapping " + mapping + " is not deployed");
		}
		// The parameters of the mapping are given both as its inputs and as its outputs.
		return new AssignmentMapping(new AssignmentExpressionEvaluator(element, element.getAssignments(),
				element.getParameters(), element.getParameters(), null));
	}

	/**
	 * Nothing to release: a mapping keeps no state between its runs.
	 */
	public void releaseMappingReference(ExecutableMapping mapping) {
	}

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
	}

	/** Runs the assignments of a mapping on the variables and writes the results into them. */
	private static class AssignmentMapping implements ExecutableMapping {
		private final AssignmentExpressionEvaluator assignments;

		AssignmentMapping(AssignmentExpressionEvaluator assignments) {
			this.assignments = assignments;
		}

		/**
		 * Must stay true: processMapping writes its results into the variables and returns no
		 * message.
		 */
		public boolean useVariableContainerForReturn() {
			return true;
		}

		public Message processMapping(VariableContainer variables, boolean optimizeForMassData,
				ValidationType validation) throws EpiBaseException {
			// The same container is both the source of the expressions and the target of the
			// assignments.
			assignments.evaluate(variables, variables);
			// Null because the results are already in the variables.
			return null;
		}
	}
}
