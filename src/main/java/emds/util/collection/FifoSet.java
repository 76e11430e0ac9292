package emds.util.collection;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set that holds at most a fixed number of elements; adding to a full set drops the element
 * that was added first.
 *
 * @param <E> element type
 */
public class FifoSet<E> extends LinkedHashSet<E> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	/**
	 * @param maxSize the number of elements kept
	 */
	public FifoSet(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public boolean add(E element) {
		// Adding an element that is already present neither changes its position nor evicts
		// anything.
		boolean added = super.add(element);
		if (added && size() > maxSize) {
			Iterator<E> oldest = iterator();
			// The first element in iteration order is the oldest. With maxSize 0, the new element
			// is removed again at once.
			oldest.next();
			oldest.remove();
		}
		return added;
	}
}
