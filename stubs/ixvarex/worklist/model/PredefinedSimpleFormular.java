// Stand-in for the worklist server's model (outside code that cannot be had): a predefined simple form.
package ixvarex.worklist.model;

/**
 * Predefined form: a caption, an information text and up to three buttons.
 */
public class PredefinedSimpleFormular implements ActivationType {

	private static final long serialVersionUID = 1L;

	private final String caption;
	private final String infoText;
	private final String button1;
	private final String button2;
	private final String button3;


	public PredefinedSimpleFormular(String caption, String infoText, String button1, String button2, String button3) {
		this.caption = caption;
		this.infoText = infoText;
		this.button1 = button1;
		this.button2 = button2;
		this.button3 = button3;
	}


	@Override
	public String toString() {
		return "form '" + caption + "': " + infoText + " [" + button1 + "|" + button2 + "|" + button3 + "]";
	}
}
