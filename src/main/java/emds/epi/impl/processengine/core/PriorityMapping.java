package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The priority mapping may be used to assign certain priority information
 * onto defined category values.<br>
 * If a priority information belongs to an unregistered category the default
 * priority will be used.
 *
 */
public class PriorityMapping {
	private final String ELEMENT_PRIORITY = "priority";
	private final String ATTRIBUTE_CATEGORY = "category";
	private final String ATTRIBUTE_VALUE = "value";
	private Map<String, Integer> categoryMap;
	private int defaultPriority;
	
	/**
	 * Reads every priority child; a value that is not an integer throws NumberFormatException, and
	 * a category named default resets the default priority.
	 */
	public void initializeFromConfiguration(ConfigurationElement elementPriority) throws ConfigurationException {
		List<ConfigurationElement> children = elementPriority.getChildElements(ELEMENT_PRIORITY);
		for (ConfigurationElement category : children) {
			String catString = category.getAttribute(ATTRIBUTE_CATEGORY);
			// A missing value attribute makes parseInt fail with NumberFormatException.
			int value = Integer.parseInt( category.getAttribute(ATTRIBUTE_VALUE) );
			registerCategory(catString, value);
		}
		
	}

	public PriorityMapping(int defaultPriority) {
		categoryMap = new HashMap<String,Integer>();
		this.defaultPriority=defaultPriority;		
	}

	/**
	 * Registers a certain category with the given default priority.<br>
	 * If the category is <code>default</code> the default priority will be changed to
	 * the provided as an argument.
	 * 
	 * @param category the category to be registered or <code>default</code> to change the 
	 *                 default priority
	 * @param priority the priority value to be assigned to this category
	 */
	public void registerCategory( String category,int priority ) {
		// A null category throws here; only lookups accept null.
		if( category.equals("default") ) {
			defaultPriority = priority;
		} else {
			// A repeated category overwrites the earlier priority.
			categoryMap.put( category, priority );
		}
	}
	
	
	/**
	 * Returning the priority value of a given category or the default priority if
	 * the category can not be found.
	 * 
	 * @param category the category itself or <code>null</code> for retieving the default
	 * @return the priority assigned to this category
	 */
	public int getPriority( String category ) {
		if( category==null ) {
			return defaultPriority;
		} else if( categoryMap.containsKey( category ) ) {
			return categoryMap.get( category );
		} else {
			return defaultPriority;
		}
	}
}
