// Stand-in for the alert server's subscription handler (outside code that cannot be had): keeps the subscribers and the last values of a source's variables.
package ixvarex.alert;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import ixvarex.alert.decl.VariableReference;
import ixvarex.alert.server.decl.AlertSubscriber;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subscription handling of one variable source: keeps the last value of each variable per scenario
 * element and sends every new value to the subscribers of the variable.
 */
public class DefaultAlertSubscriptionHandler {

	private static final Logger logger = Logger.getLogger("ixvarex.alert");

	private final String variableSourceId;

	private final Map<AlertSubscriber, Set<VariableReference>> subscriptions = new LinkedHashMap<>();

	/** Last value per variable and element: the properties of the value and the value. */
	private final Map<VariableReference, Map<String, Object[]>> values = new HashMap<>();


	public DefaultAlertSubscriptionHandler(String variableSourceId) {
		this.variableSourceId = variableSourceId;
	}


	public String getVariableSourceId() {
		return variableSourceId;
	}


	public synchronized void subscribe(AlertSubscriber subscriber, Set<VariableReference> variableRefs) {
		subscriptions.put(subscriber, variableRefs);
	}


	public synchronized void unsubscribe(AlertSubscriber subscriber) {
		subscriptions.remove(subscriber);
	}


	/**
	 * Publishes a new value of the variable for the scenario element.
	 */
	public synchronized void onEventOccured(String variableName, Reference<? extends ScenarioElement> element, Object value) {
		VariableReference variable = new VariableReference(variableSourceId, variableName);
		Map<VariablePropertyDef, String> properties = new EnumMap<>(VariablePropertyDef.class);
		properties.put(VariablePropertyDef.SCENARIO_ID, element.getProcessScenarioID());
		properties.put(VariablePropertyDef.SOURCE_ID, element.getQualifiedName().toString());
		properties.put(VariablePropertyDef.SOURCE_NAME, element.getID());
		properties.put(VariablePropertyDef.SOURCE_TYPE, variableSourceId);
		properties.put(VariablePropertyDef.SOURCE_SUBTYPE, element.getTypeName());
		values.computeIfAbsent(variable, v -> new LinkedHashMap<>()).put(element.getQualifiedName().toString(), new Object[] { properties, value });
		send(variable, properties, value);
	}


	/**
	 * Sends the last value of every variable again to its subscribers.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void resendEvents() {
		for (Map.Entry<VariableReference, Map<String, Object[]>> variable : values.entrySet()) {
			for (Object[] value : variable.getValue().values()) {
				send(variable.getKey(), (Map<VariablePropertyDef, String>) value[0], value[1]);
			}
		}
	}


	/**
	 * Returns the sorted values of the property among the known values of the variable.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<String> getAllowedValues(VariableReference variableReference, VariablePropertyDef queryProperty) {
		Set<String> allowed = new TreeSet<>();
		for (Object[] value : values.getOrDefault(variableReference, new HashMap<>()).values()) {
			String propertyValue = ((Map<VariablePropertyDef, String>) value[0]).get(queryProperty);
			if (propertyValue != null) {
				allowed.add(propertyValue);
			}
		}
		return new ArrayList<>(allowed);
	}


	private void send(VariableReference variable, Map<VariablePropertyDef, String> properties, Object value) {
		for (Map.Entry<AlertSubscriber, Set<VariableReference>> subscription : subscriptions.entrySet()) {
			if (subscription.getValue().contains(variable)) {
				try {
					subscription.getKey().onVariableChanged(variable, new EnumMap<>(properties), value);
				}
				catch (RuntimeException e) {
					logger.log(Level.WARNING, "Alert subscriber failed on " + variable, e);
				}
			}
		}
	}
}
