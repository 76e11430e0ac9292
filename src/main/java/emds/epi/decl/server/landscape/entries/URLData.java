package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.ScenarioElement;

import java.net.URL;

/**
 * A URL entry of the landscape model.
 */
public interface URLData extends ScenarioElement {

	/**
	 * Returns the URL this landscape entry holds.
	 */
	public URL getUrl();
}
