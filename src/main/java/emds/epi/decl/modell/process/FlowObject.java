package emds.epi.decl.modell.process;

import java.awt.Point;
import java.util.List;

import javax.xml.namespace.QName;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.type.Parameter;

/**
 * A node of a process model (event, activity or gateway).
 */
public interface FlowObject {

	/**
	 * @return the identifier of the object, unique within its process model
	 */
	int getID();

	/**
	 * @return the name of the object, unique on the server
	 */
	QName getUniqueName();

	/**
	 * @return the text shown for the object
	 */
	String getDisplayText();

	/**
	 * @return the process model that holds the object
	 */
	ProcessModell getProcessModell();

	/**
	 * @param role role of this object in the edges
	 * @return the edges in which this object takes the given role (SOURCE: the outgoing edges)
	 */
	List<Edge> getEdgesByRole(NodeRole role);

	/**
	 * @return the namespace declarations the expressions of this object use
	 */
	List<NamespaceDeclaration> getNamespaceContext();

	/**
	 * @param processScenario reader that resolves the elements the parameters refer to; null uses
	 *            the scenario of the process model
	 * @return the parameters of this object
	 */
	List<Parameter> getProperties(ProcessScenarioReader processScenario);

	/**
	 * @return the position of the object in the diagram
	 */
	Point getLocation();

	/**
	 * @return the width of the object in the diagram
	 */
	int getWidth();

	/**
	 * @return the height of the object in the diagram
	 */
	int getHeight();
}
