/*
 * Loads a deployed process model through the persistence service, draws it into an RGB image and
 * encodes that with ImageIO. render first unions each flow object's bounds with its text bounds to
 * find the drawn extent, sizes the image to that extent plus the margin, and shifts the origin so
 * the extent starts at the margin. Sequence flows are drawn before the shapes, so each filled
 * shape covers the line ends at its centre. boundsOf and textBounds serve both the measuring and
 * the drawing, so the measured extent matches what is painted.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.EdgeMessage;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.EventEnd;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.GatewayExclusiveDecision;
import emds.epi.decl.modell.process.GatewayOr;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.documentation.DocumentationService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * DocumentationService (service "DocumentationService") that draws process models with Java2D:
 * each flow object at its location with its size (events as circles, gateways as diamonds, all
 * others as rounded boxes) and its display text, the sequence flows as lines with an arrow head,
 * written in the requested image format (e.g. "png").
 */
public class DocumentationServiceImpl implements DocumentationService {

	/**
	 * Blank border in pixels, added on every side of the drawn extent.
	 */
	private static final int MARGIN = 30;

	/** size of an activity whose model gives none */
	private static final int DEFAULT_BOX_WIDTH = 100;

	/**
	 * Used with DEFAULT_BOX_WIDTH only when the model's height is zero or negative.
	 */
	private static final int DEFAULT_BOX_HEIGHT = 60;

	/** size of an event or gateway whose model gives none */
	private static final int DEFAULT_NODE_SIZE = 36;

	/**
	 * Length of an arrow head along its line and its full width across it; each back corner lies
	 * half of it to the side.
	 */
	private static final int ARROW_SIZE = 8;

	/**
	 * The same font measures text before the image exists and draws it later, so the layout and
	 * the painted text agree.
	 */
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);


	/**
	 * Renders the process model the reference names, in its deployed version.
	 */
	public byte[] renderImageOfScenarioElement(Reference<? extends ScenarioElement> element, String format)
			throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		// A null result is taken to mean the model is not deployed.
		ProcessModell processModell = persistenceService.getPersistenceProvider(ProcessModell.class).loadElementByID(
				element);
		if (processModell == null) {
			throw new ConfigurationException("No process model " + element.getQualifiedName() + " is deployed");
		}
		BufferedImage image = render(processModell);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false when no writer handles the format, which is turned into
			// an exception instead of returning empty bytes.
			if (!ImageIO.write(image, format, out)) {
				throw new ConfigurationException("No image writer for the format " + format);
			}
		} catch (IOException e) {
			throw new TechnicalException(e, false);
		}
		return out.toByteArray();
	}


	private BufferedImage render(ProcessModell processModell) {
		// the text is measured with the font of the image before the size of the image is known
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D scratchGraphics = scratch.createGraphics();
		scratchGraphics.setFont(FONT);
		FontMetrics metrics = scratchGraphics.getFontMetrics();
		scratchGraphics.dispose();

		List<FlowObject> flowObjects = processModell.getFlowObjects();
		Map<FlowObject, Rectangle> bounds = new HashMap<FlowObject, Rectangle>();
		// Stays null until the first object, so an empty model falls back to a 0x0 extent and a
		// 60x60 blank image.
		Rectangle all = null;
		for (FlowObject flowObject : flowObjects) {
			Rectangle rectangle = boundsOf(flowObject);
			bounds.put(flowObject, rectangle);
			Rectangle withText = rectangle.union(textBounds(flowObject, rectangle, metrics));
			// Example: a box at (40,20) sized 100x60 with text inside and an event at (300,50)
			// sized 36x36 with text below reach from (40,20) to about (336,86+text height).
			all = all == null ? withText : all.union(withText);
		}
		if (all == null) {
			all = new Rectangle(0, 0, 0, 0);
		}
		// Example: extent x=40, y=20, w=300, h=100 gives a 360x160 image.
		BufferedImage image = new BufferedImage(all.width + 2 * MARGIN, all.height + 2 * MARGIN,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			// With the extent above this translates by (-10,10), so model point (40,20) is drawn
			// at (30,30).
			graphics.translate(MARGIN - all.x, MARGIN - all.y);
			graphics.setFont(FONT);

			graphics.setColor(Color.DARK_GRAY);
			graphics.setStroke(new BasicStroke(1.2f));
			for (FlowObject source : flowObjects) {
				for (Edge edge : source.getEdgesByRole(NodeRole.SOURCE)) {
					// Message edges and edges whose destination is not a flow object of this model
					// get no bounds and are not drawn.
					Rectangle target = edge instanceof EdgeMessage ? null
							: bounds.get(edge.getNode(NodeRole.DESTINATION));
					if (target != null) {
						drawFlow(graphics, bounds.get(source), target);
					}
				}
			}
			for (FlowObject flowObject : flowObjects) {
				drawFlowObject(graphics, flowObject, bounds.get(flowObject));
			}
		} finally {
			graphics.dispose();
		}
		return image;
	}


	/**
	 * Returns where the display text of the object goes: centred in a box, below an event or
	 * gateway; the baseline is at the bottom minus the descent.
	 */
	private static Rectangle textBounds(FlowObject flowObject, Rectangle bounds, FontMetrics metrics) {
		// A null text counts as empty here so the layout still has a place for it, while
		// drawFlowObject draws nothing for null.
		String text = flowObject.getDisplayText() == null ? "" : flowObject.getDisplayText();
		int width = metrics.stringWidth(text);
		int height = metrics.getAscent() + metrics.getDescent();
		int x = (int) (bounds.getCenterX() - width / 2.0);
		// Box text is centred vertically inside the box, and event or gateway text starts 2 pixels
		// below the shape.
		int y = isBox(flowObject) ? (int) (bounds.getCenterY() - height / 2.0) : bounds.y + bounds.height + 2;
		return new Rectangle(x, y, width, height);
	}


	private static Rectangle boundsOf(FlowObject flowObject) {
		boolean box = isBox(flowObject);
		// A width or height of zero or less falls back to the default of the object's kind.
		int width = flowObject.getWidth() > 0 ? flowObject.getWidth() : box ? DEFAULT_BOX_WIDTH : DEFAULT_NODE_SIZE;
		int height = flowObject.getHeight() > 0 ? flowObject.getHeight() : box ? DEFAULT_BOX_HEIGHT
				: DEFAULT_NODE_SIZE;
		// The location is cut to whole pixels.
		return new Rectangle((int) flowObject.getLocation().getX(), (int) flowObject.getLocation().getY(), width,
				height);
	}


	private static boolean isBox(FlowObject flowObject) {
		return !(flowObject instanceof Event) && !isGateway(flowObject);
	}


	private static boolean isGateway(FlowObject flowObject) {
		return flowObject instanceof GatewayExclusiveDecision || flowObject instanceof GatewayOr;
	}


	/**
	 * Draws a line between the centres and an arrow head where it meets the bounds of the target.
	 */
	private static void drawFlow(Graphics2D graphics, Rectangle source, Rectangle target) {
		double x1 = source.getCenterX();
		double y1 = source.getCenterY();
		double x2 = target.getCenterX();
		double y2 = target.getCenterY();
		// The vector points from the target back to the source, so moving from the target centre
		// by t times it walks back along the line.
		double dx = x1 - x2;
		double dy = y1 - y2;
		double length = Math.hypot(dx, dy);
		// Coinciding centres would give no direction and a division by zero below.
		if (length == 0) {
			return;
		}
		graphics.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
		// the point where the line enters the bounds of the target
		double t = Math.min(dx == 0 ? Double.MAX_VALUE : target.width / 2.0 / Math.abs(dx),
				dy == 0 ? Double.MAX_VALUE : target.height / 2.0 / Math.abs(dy));
		double tipX = x2 + dx * t;
		double tipY = y2 + dy * t;
		// Unit vector toward the source; the back corners lie ARROW_SIZE along it and half
		// ARROW_SIZE to either side perpendicular to it.
		double ux = dx / length;
		double uy = dy / length;
		Polygon arrow = new Polygon();
		arrow.addPoint((int) Math.round(tipX), (int) Math.round(tipY));
		arrow.addPoint((int) Math.round(tipX + ux * ARROW_SIZE - uy * ARROW_SIZE / 2.0),
				(int) Math.round(tipY + uy * ARROW_SIZE + ux * ARROW_SIZE / 2.0));
		arrow.addPoint((int) Math.round(tipX + ux * ARROW_SIZE + uy * ARROW_SIZE / 2.0),
				(int) Math.round(tipY + uy * ARROW_SIZE - ux * ARROW_SIZE / 2.0));
		graphics.fillPolygon(arrow);
	}


	private static void drawFlowObject(Graphics2D graphics, FlowObject flowObject, Rectangle bounds) {
		Shape shape;
		Color fill;
		float stroke = 1.5f;
		if (flowObject instanceof Event) {
			// An event is a circle of the smaller side, centred, so a 40x30 bounds gives a
			// 30-pixel circle.
			int size = Math.min(bounds.width, bounds.height);
			shape = new Ellipse2D.Double(bounds.getCenterX() - size / 2.0, bounds.getCenterY() - size / 2.0, size,
					size);
			if (flowObject instanceof EventStart) {
				fill = new Color(0xDDF5DD);
			}
			else if (flowObject instanceof EventEnd) {
				fill = new Color(0xF8DADA);
				// End events get a thicker outline than the 1.5 of all other shapes.
				stroke = 3f;
			}
			else {
				fill = new Color(0xFFF4D6);
			}
		}
		else if (isGateway(flowObject)) {
			Polygon diamond = new Polygon();
			diamond.addPoint((int) bounds.getCenterX(), bounds.y);
			diamond.addPoint(bounds.x + bounds.width, (int) bounds.getCenterY());
			diamond.addPoint((int) bounds.getCenterX(), bounds.y + bounds.height);
			diamond.addPoint(bounds.x, (int) bounds.getCenterY());
			shape = diamond;
			fill = new Color(0xFFF9C4);
		}
		else {
			// Corners rounded with an arc of 12 pixels in both directions.
			shape = new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
			fill = new Color(0xDDEBFA);
		}
		graphics.setColor(fill);
		graphics.fill(shape);
		graphics.setColor(Color.BLACK);
		// Replaces the 1.2 stroke set for the flows, which is why all flows are drawn before any
		// shape.
		graphics.setStroke(new BasicStroke(stroke));
		graphics.draw(shape);

		String text = flowObject.getDisplayText();
		if (text != null) {
			FontMetrics metrics = graphics.getFontMetrics();
			Rectangle textBounds = textBounds(flowObject, bounds, metrics);
			// drawString takes the baseline, so the ascent is added to the top of the text
			// rectangle.
			graphics.drawString(text, textBounds.x, textBounds.y + metrics.getAscent());
		}
	}
}
