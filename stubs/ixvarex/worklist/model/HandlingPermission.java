// Stand-in for the worklist server's model (outside code that cannot be had): who may work on entries of a type.
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Permission to work on the entries of an entry type.
 */
public class HandlingPermission implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String typeID;


	public HandlingPermission(String typeID) {
		this.typeID = typeID;
	}


	public String getTypeID() {
		return typeID;
	}
}
