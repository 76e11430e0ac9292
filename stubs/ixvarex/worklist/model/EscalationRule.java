// Stand-in for the worklist server's model (outside code that cannot be had): an escalation rule.
package ixvarex.worklist.model;

import ixvarex.worklist.monitor.EscalationRuleWorklist;

/**
 * Rule by which the worklist escalates entries of the types it is registered for.
 */
public class EscalationRule implements EscalationRuleWorklist {

	private static final long serialVersionUID = 1L;

	private final String identifier;
	private final String description;


	public EscalationRule(String identifier, String description) {
		this.identifier = identifier;
		this.description = description;
	}


	public String getIdentifier() {
		return identifier;
	}


	@Override
	public String toString() {
		return identifier + ": " + description;
	}
}
