package emds.epi.decl.modell;

import java.util.List;

import emds.epi.decl.server.landscape.entries.URLData;
import emds.util.type.Parameter;

/**
 * A form that the worklist shows to a person, either to start a process or as a user task.
 */
public interface HumanInteraction extends ScenarioElement {

	/**
	 * Narrows the raw Reference of ScenarioElement, so callers get a Reference<HumanInteraction>
	 * without a cast. This is the type that the scenario reader's load resolves to.
	 */
	@Override
	Reference<HumanInteraction> getReference();

	/**
	 * @return how the form is presented: 0 HTML resources, 1 external URL, 2 predefined simple form
	 */
	int getMode();

	/**
	 * @return the type of form an external application opens (1: an external URL)
	 */
	int getFormularType();

	/**
	 * @return the description shown in the worklist
	 */
	String getDescription();

	/**
	 * @return the label of the worklist entry
	 */
	String getLabel();

	/**
	 * @return the image of the worklist entry, or null
	 */
	byte[] getImgContent();

	/**
	 * @return whether the person can complete the entry
	 */
	boolean isCanComplete();

	/**
	 * @return whether completing the form starts a process
	 */
	boolean isStartsProcess();

	/**
	 * @return whether the parameters are passed as one message instead of single variables
	 */
	boolean isUseMessage();

	/**
	 * @return the parameters of the form
	 */
	List<Parameter> getParameters();

	/**
	 * @return the caption of a predefined simple form
	 */
	String getCaption();

	/**
	 * @return the info text of a predefined simple form
	 */
	String getInfoText();

	/**
	 * @return the label of the first button of a predefined simple form
	 */
	String getButton1();

	/**
	 * @return the label of the second button of a predefined simple form
	 */
	String getButton2();

	/**
	 * @return the label of the third button of a predefined simple form
	 */
	String getButton3();

	/**
	 * @return the zipped HTML resources of the form, or null
	 */
	byte[] getZipContent();

	/**
	 * @return the resource shown first
	 */
	String getRootResource();

	/**
	 * @return the resource shown when the form is finished
	 */
	String getFinishResource();

	/**
	 * @return the landscape entry holding the base URL of an external form
	 */
	Reference<URLData> getExternalURL();

	/**
	 * @return the path appended to the external URL
	 */
	String getQueryPath();

	/**
	 * @return the query appended to the external URL
	 */
	String getQueryParameter();
}
