// Stand-in for the worklist server's model (outside code that cannot be had): who may work on entries of a type.
package ixvarex.worklist.model;

import ixvarex.worklist.monitor.HandlingPermissionWorklist;

/**
 * Permission of a credential to work on the entries of an entry type.
 */
public class HandlingPermission implements HandlingPermissionWorklist {

	private static final long serialVersionUID = 1L;

	private final String identifier;
	private final String typeID;
	private final String credential;


	public HandlingPermission(String identifier, String typeID, String credential) {
		this.identifier = identifier;
		this.typeID = typeID;
		this.credential = credential;
	}


	public String getIdentifier() {
		return identifier;
	}


	public String getTypeID() {
		return typeID;
	}


	public String getCredential() {
		return credential;
	}


	@Override
	public String toString() {
		return identifier + ": " + credential + " may handle " + typeID;
	}
}
