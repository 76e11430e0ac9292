package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.TokenReference;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * 
 * Specialized Iterator which supports the removal method on a persistent wait list.
 * state removal is done be removing corresponding entry from wait list table.
 */
public class PersistentTokenIterator extends DecoratedTokenReferenceIterator {

	/**
	 * Keeps its own copy of the current token and wait list so remove can reach the persistent
	 * list directly.
	 */
	TokenReference currentToken;
	QName recipient;
	PersistentProcessWaitList persistentWaitList;
	
	public PersistentTokenIterator(Iterator<TokenReference> decoratedIterator, QName recipient,PersistentProcessWaitList persistentWaitList) {
		super(recipient,persistentWaitList,decoratedIterator);
		this.recipient = recipient;
		this.persistentWaitList = persistentWaitList;
	}
	
	public TokenReference next(){
		currentToken = super.next();
		return this.currentToken;
	}
	
	public void remove()throws EpiBaseException{
		// Deletes the row here, then the superclass deletes through the same owner again; the
		// second delete finds no row and falls back to the bare token identifier.
		persistentWaitList.removeProcessFromWaitList(recipient,currentToken);
		super.remove();
	}

}
