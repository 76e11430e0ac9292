package emds.webservice.type;

/**
 * Settings of the {@link TypeAnalyzer}.
 */
public class AnalyzerConfig {

	/**
	 * Classes are mapped by their getter/setter pairs; values of other types (interfaces, classes
	 * without default constructor or with a read-only property) are written Java-serialized.
	 * It is the only setting: the analyzer always works this way.
	 */
	public static final AnalyzerConfig CONFIG_GETTER_SETTER_SERIALIZABLE = new AnalyzerConfig();


	/**
	 * The constructor is private, so the constant above is the only instance there can be.
	 */
	private AnalyzerConfig() {
	}
}
