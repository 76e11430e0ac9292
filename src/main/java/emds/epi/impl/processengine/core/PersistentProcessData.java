package emds.epi.impl.processengine.core;

/**
 * Plain holder for the stored columns of one persistent process; no field is checked or copied, so
 * every getter may return null until its setter has run.
 */
public class PersistentProcessData {
    // identifier assigned on creation of the process
    private String identifier;
    // Scenario assigned to the process
    private String scenario;
    // the reference to the modell being executed by this process
    private String modellReference;
    // The reference to the starting token of the process's execution graph
    private String tokenReference;
    // The marshalled transport variables needed to resume the root context
    private byte[] variables;
    // The current process state as encoded string
    private String state;
    // The reference of the process
    private String processReference;
    // The currently executing process node
    private String node;
    // The node owning the process
    private String ownerNode;
    
    /**
     * Getter for identifier
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }
    /**
     * setter for identifier
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    /**
     * Getter for scenario
     * @return the scenario
     */
    public String getScenario() {
        return scenario;
    }
    /**
     * setter for scenario
     * @param scenario the scenario to set
     */
    public void setScenario(String scenario) {
        this.scenario = scenario;
    }
    /**
     * Getter for modellReference
     * @return the modellReference
     */
    public String getModellReference() {
        return modellReference;
    }
    /**
     * setter for modellReference
     * @param modellReference the modellReference to set
     */
    public void setModellReference(String modellReference) {
        this.modellReference = modellReference;
    }
    /**
     * Getter for tokenReference
     * @return the tokenReference
     */
    public String getTokenReference() {
        return tokenReference;
    }
    /**
     * setter for tokenReference
     * @param tokenReference the tokenReference to set
     */
    public void setTokenReference(String tokenReference) {
        this.tokenReference = tokenReference;
    }
    /**
     * Getter for variables
     * @return the variables
     */
    public byte[] getVariables() {
        // Hands out the stored array itself, so a change by the caller alters the data held here.
        return variables;
    }
    /**
     * setter for variables
     * @param variables the variables to set
     */
    public void setVariables(byte[] variables) {
        // Keeps the passed array, not a copy; a later change by the caller shows up here too.
        this.variables = variables;
    }
    /**
     * Getter for state
     * @return the state
     */
    public String getState() {
        return state;
    }
    /**
     * setter for state
     * @param state the state to set
     */
    public void setState(String state) {
        // Taken as given; nothing here checks that the string is a known state encoding.
        this.state = state;
    }
    /**
     * Getter for processReference
     * @return the processReference
     */
    public String getProcessReference() {
    	return processReference;
    }
    /**
     * setter for processReference
     * @param processReference the processReference to set
     */
    public void setProcessReference(String processReference) {
    	this.processReference = processReference;
    }
	/**
	 * @param node the node to set
	 */
	public void setNode(String node) {
		this.node = node;
	}
	/**
	 * @return the node
	 */
	public String getNode() {
		return node;
	}
	/**
	 * @return the ownerNode
	 */
	public String getOwnerNode() {
		return ownerNode;
	}
	/**
	 * @param ownerNode the ownerNode to set
	 */
	public void setOwnerNode(String ownerNode) {
		// Set apart from node, so the owning node and the executing node may differ.
		this.ownerNode = ownerNode;
	}
 }
