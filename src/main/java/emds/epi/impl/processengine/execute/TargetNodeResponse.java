/*
 * Serializable value object pairing the name of a target node with a serializable response object,
 * filled through the constructor or the setters.
 */
package emds.epi.impl.processengine.execute;

import java.io.Serializable;

public class TargetNodeResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    private String targetNode;
    private Serializable responseObject;

    public TargetNodeResponse(String node, Serializable object) {
        super();
        targetNode = node;
        responseObject = object;
    }

    /**
     * Leaves both fields null until the setters fill them.
     */
    public TargetNodeResponse() {

    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public Serializable getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Serializable responseObject) {
        this.responseObject = responseObject;
    }

}
