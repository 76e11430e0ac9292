package emds.epi.decl.monitor;

import java.io.Serializable;
import java.util.List;

/**
 * Filter and sort order of a paged monitor query.
 */
public interface LazyDataFilter extends Serializable {

	/**
	 * Returns the conditions the query applies.
	 */
	List<DataFilter> getFilters();


	/**
	 * Returns the name of the field to sort by, or null for the default order.
	 */
	String getSortCriteria();


	/**
	 * Returns whether the sort order is ascending.
	 */
	boolean isAscending();
}
