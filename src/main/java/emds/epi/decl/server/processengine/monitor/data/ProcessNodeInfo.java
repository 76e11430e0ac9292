/*
 * Holds one diagram element for drawing: an integer identifier, a label and its box. The position
 * is stored as double coordinates and the size as int width and height. All values are set and
 * read through plain accessors.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A flow object of a process diagram: its identifier, text, position and size.
 */
public class ProcessNodeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int nodeID;
	private String name;
	private double x;
	private double y;
	private int width;
	private int height;

	public ProcessNodeInfo() {
	}

	public int getNodeID() {
		return nodeID;
	}

	public String getName() {
		return name;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
