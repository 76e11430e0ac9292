/*
 * Wraps a plain token iterator so that remove deletes the last returned reference from the owning
 * wait list for a fixed recipient, rather than from the wrapped collection.
 */
package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.dispatcher.ProcessWaitList;
import emds.epi.decl.server.processengine.dispatcher.TokenReferenceIterator;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Iterator over token references which removes entries through the owning wait list.
 */
public class DecoratedTokenReferenceIterator implements
		TokenReferenceIterator {

	Iterator<TokenReference> decoratedIterator;
	ProcessWaitList owner;
	/**
	 * Set by next and read by remove; calling remove before any next passes null to the wait list.
	 */
	TokenReference lastReference;
	QName recipient;

	public DecoratedTokenReferenceIterator(QName recipient,
			ProcessWaitList owner, Iterator<TokenReference> decoratedIterator) {
		this.owner = owner;
		this.recipient = recipient;
		this.decoratedIterator = decoratedIterator;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		return decoratedIterator.hasNext();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public TokenReference next() {
		lastReference = decoratedIterator.next();
		return lastReference;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.processengine.dispatcher.TokenReferenceIterator#remove()
	 */
	public void remove() throws EpiBaseException {
		// The wrapped iterator is not told of the removal, so its collection still holds the
		// reference and iteration goes on unchanged.
		owner.removeProcessFromWaitList(recipient, lastReference);

	}

}
