package emds.epi.decl.modell.process;

/**
 * An expression of a process model (condition, correlation or assignment), compiled by the
 * ExpressionEvaluatorService.
 */
public interface Expression {

	/**
	 * @return the text of the expression
	 */
	String getText();
}
