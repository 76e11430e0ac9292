// Stand-in for the worklist server's callback information (outside code that cannot be had).
package ixvarex.worklist.controller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the worklist whom to call back when a submitted entry is finished: the identifier of a
 * {@link WorkListItemStateListener} and the properties handed back to it.
 */
public class CallbackInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String callbackIdentifier;

	private final Map<String, String> callbackProperties = new HashMap<>();


	public String getCallbackIdentifier() {
		return callbackIdentifier;
	}


	public void setCallbackIdentifier(String callbackIdentifier) {
		this.callbackIdentifier = callbackIdentifier;
	}


	public Map<String, String> getCallbackProperties() {
		return callbackProperties;
	}
}
