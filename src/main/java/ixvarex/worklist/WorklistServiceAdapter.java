/*
 * Declares the service that hands human-interaction steps to a worklist: submitWorklistEntry
 * creates an entry and returns the String the worklist gives back, registerCallback and
 * removeCallback manage start listeners by identifier, and the inherited start-listener method
 * lets the adapter itself receive start events.
 */
package ixvarex.worklist;

import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.security.PrincipalReference;

import java.util.Map;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListItemStartListener;
import ixvarex.worklist.failure.WorkListException;

public interface WorklistServiceAdapter extends Service, WorkListItemStartListener {

  public final static String NAME = "WorklistServiceAdapter";


  public String submitWorklistEntry(Reference<HumanInteraction> entryToInovke, String credential, int escalationPeriod, Map<String, Object> parameters, CallbackInfo info, String referenceID, String itemName,
      PrincipalReference initiatingUser) throws WorkListException;


  public void registerCallback(String identifier, WorkListItemStartListener startListener);


  public void removeCallback(String identifier);
}
