package emds.webservice.type;

/**
 * XML mapping of a class by its properties (one child element per property).
 */
public interface ClassType extends WSType {
}
