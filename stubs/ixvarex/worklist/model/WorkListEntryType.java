// Stand-in for the worklist server's model (outside code that cannot be had): a kind of entry the worklist shows.
package ixvarex.worklist.model;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.monitor.TypeWorklist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Kind of worklist entry (one per human interaction), grouped by the scenario that installs it.
 */
public class WorkListEntryType implements Serializable, TypeWorklist {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final String identifier;
	private final boolean canComplete;
	private final boolean startsProcess;
	private final ActivationType activation;
	private final String label;
	private String groupName;
	private String groupID;
	private List<ParameterDeclaration> parameters = new ArrayList<>();
	private byte[] image;


	/**
	 * @param identifier unique identifier of the type
	 * @param canComplete true when an entry can be completed from the list without opening it
	 * @param startsProcess true when a person starts a process with the type instead of working on
	 *          submitted entries
	 * @throws WorkListException when the identifier is missing
	 */
	public WorkListEntryType(String name, String description, String identifier, boolean canComplete, boolean startsProcess, ActivationType activation, String label)
			throws WorkListException {
		if (identifier == null || identifier.isEmpty()) {
			throw new WorkListException("Worklist entry type " + name + " has no identifier");
		}
		this.name = name;
		this.description = description;
		this.identifier = identifier;
		this.canComplete = canComplete;
		this.startsProcess = startsProcess;
		this.activation = activation;
		this.label = label;
	}


	public String getIdentifier() {
		return identifier;
	}


	public boolean isStartsProcess() {
		return startsProcess;
	}


	public String getGroupID() {
		return groupID;
	}


	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}


	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public void setParameters(List<ParameterDeclaration> parameters) {
		this.parameters = parameters;
	}


	public void setImage(byte[] image) {
		this.image = image;
	}


	@Override
	public String toString() {
		return identifier + " '" + label + "' (" + name + ": " + description + ", group " + groupName + ", " + activation + ", parameters " + parameters
				+ (canComplete ? ", can complete" : "") + (startsProcess ? ", starts process" : "") + (image != null ? ", with image" : "") + ")";
	}
}
