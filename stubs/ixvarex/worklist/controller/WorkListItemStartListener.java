// Stand-in for the worklist server's start callback (outside code that cannot be had).
package ixvarex.worklist.controller;

import emds.epi.decl.server.security.PrincipalReference;

import ixvarex.worklist.failure.WorkListException;

import java.io.Serializable;
import java.util.Map;

/**
 * Called when a person starts a process from an entry type of the worklist.
 */
public interface WorkListItemStartListener extends Serializable {

	void onStart(String entryIdentifier, Map<String, Object> resultParameters, PrincipalReference principal) throws WorkListException;
}
