package emds.webservice.type;

/**
 * Settings of the {@link TypeAnalyzer}.
 */
public class AnalyzerConfig {

	/**
	 * Classes are mapped by their getter/setter pairs; values of other types (interfaces, classes
	 * without default constructor or with only read-only properties) are written Java-serialized.
	 */
	public static final AnalyzerConfig CONFIG_GETTER_SETTER_SERIALIZABLE = new AnalyzerConfig(true);

	private final boolean serializableFallback;


	public AnalyzerConfig(boolean serializableFallback) {
		this.serializableFallback = serializableFallback;
	}


	/**
	 * Returns true when types that cannot be mapped by getters and setters are written
	 * Java-serialized.
	 */
	public boolean isSerializableFallback() {
		return serializableFallback;
	}
}
