package emds.epi.impl.processengine.type;

/**
 * Describes a process object type.
 * A process object type has a name, a modell class name and a runtime class name.
 * 
 *
 */
public class ProcessObjectType {
    /**
     * The three values are set only in the constructor and may be null when an attribute is
     * missing from the XML.
     */
    private String name;
    private String modellClass;
    private String runtimeClass;

    /**
     * Creates a new process object type with the given name, modell class and runtime class.
     * 
     * @param name the name of the process object type.
     * @param modellClass the modell definition class name of the process object type.
     * @param runtimeClass the runtime class name of the process object type.
     */
    public ProcessObjectType(String name, String modellClass, String runtimeClass) {
        this.name = name;
        this.modellClass = modellClass;
        this.runtimeClass = runtimeClass;
    }

    /**
     * Returns the name of the process object type.
     * 
     * @return the name of the process object type.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the modell defintion class name of the process object type.
     * 
     * @return the modell defintion class name of the process object.
     */
    public String getModellClass() {
        return modellClass;
    }

    /**
     * Returns the runtime class for the process object type.
     * 
     * @return the runtime class for the process object type.
     */
    public String getRuntimeClass() {
        return runtimeClass;
    }

}
