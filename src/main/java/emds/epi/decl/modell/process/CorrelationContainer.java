package emds.epi.decl.modell.process;

import java.util.List;

/**
 * An element whose incoming messages are matched to process instances by correlations.
 */
public interface CorrelationContainer {

	/**
	 * @return the correlations, or null
	 */
	List<Correlation> getCorrelations();
}
