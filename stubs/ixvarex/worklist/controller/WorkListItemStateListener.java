// Stand-in for the worklist server's completion callback (outside code that cannot be had).
package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.Service;

import java.io.Serializable;
import java.util.Map;

/**
 * Called when a submitted entry is finished. A listener is plugged into the worklist by its
 * configuration and found by its identifier (the callback identifier of a {@link CallbackInfo}).
 */
public interface WorkListItemStateListener extends Service, Serializable {

	String getIdentifier();


	/**
	 * The entry was completed; resultProperties holds "CREDENTIAL_ID", the credential of the person
	 * who completed it.
	 */
	void onSuccess(String entryIdentifier, Map<String, Object> resultParameters, CallbackInfo info, int resultCode, String resultLabel, Map<String, String> resultProperties)
			throws Exception;


	/**
	 * The entry was aborted or failed.
	 */
	void onFailure(String entryID, String description, Exception exception, CallbackInfo info);
}
