package emds.epi.decl.server.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

/**
 * Renders the documentation of scenario elements.
 */
public interface DocumentationService {

	/**
	 * Returns the image of the element (a process diagram) in the given format, for example "png".
	 */
	public byte[] renderImageOfScenarioElement(Reference<? extends ScenarioElement> element, String format)
			throws EpiBaseException;
}
