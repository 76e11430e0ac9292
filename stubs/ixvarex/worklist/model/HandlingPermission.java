// Stand-in for the worklist server's model (outside code that cannot be had): who may work on entries of a type.
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Permission of a credential to work on the entries of an entry type.
 */
public class HandlingPermission implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String typeID;
	private final String credential;


	public HandlingPermission(String typeID, String credential) {
		this.typeID = typeID;
		this.credential = credential;
	}


	public String getTypeID() {
		return typeID;
	}


	public String getCredential() {
		return credential;
	}
}
