/*
 * Represents one row of a process log for the monitor. Its int codes describe the kind, source and
 * action of the event, it names the token and activity involved, and it carries copies of the
 * process and local variables at that moment. All fields are plain accessors with no logic.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of the log of a process: what happened to which token, with the variables at that time.
 * Source and action are the ordinals of the event source and action.
 */
public class ProcessTokenInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int order;
	/**
	 * Held as already formatted text, not as a Date. Sorting by this field sorts by characters, so
	 * a chronological order needs the order field or a parsed value.
	 */
	private String dateOfOccurence;
	private int type;
	/**
	 * This field and action are ordinals, so their meaning depends on the declaration order of the
	 * matching types. Reordering those constants changes how existing entries read.
	 */
	private int source;
	private int action;
	private String token;
	private int activity;
	private String info;
	private String orchestraLink;
	/**
	 * Passed by reference. ProcessVariables compares by key alone, so moving these lists into a
	 * set collapses entries that share a key.
	 */
	private List<ProcessVariables> processVariables;
	private List<ProcessVariables> localVariables;

	public ProcessTokenInfo() {
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getDateOfOccurence() {
		return dateOfOccurence;
	}

	public void setDateOfOccurence(String dateOfOccurence) {
		this.dateOfOccurence = dateOfOccurence;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getOrchestraLink() {
		return orchestraLink;
	}

	public void setOrchestraLink(String orchestraLink) {
		this.orchestraLink = orchestraLink;
	}

	public List<ProcessVariables> getProcessVariables() {
		return processVariables;
	}

	public void setProcessVariables(List<ProcessVariables> processVariables) {
		this.processVariables = processVariables;
	}

	public List<ProcessVariables> getLocalVariables() {
		return localVariables;
	}

	public void setLocalVariables(List<ProcessVariables> localVariables) {
		this.localVariables = localVariables;
	}
}
