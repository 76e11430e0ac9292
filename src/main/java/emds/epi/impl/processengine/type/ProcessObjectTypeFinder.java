package emds.epi.impl.processengine.type;

import emds.util.ClasspathResourceFinder;
import emds.util.OrchestraFactoryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Singleton that reads every copy of the descriptor file found on the classpath once, on first
 * use.
 */
public class ProcessObjectTypeFinder {
    private static Logger logger = Logger.getLogger( "emds.epi" );

    final static String processObjectTypesFilename = "config/executable.processobject.xml";
    private List<ProcessObjectType> entryDescriptors;

    /**
     * Keyed by type name; a name seen twice keeps the later descriptor here, while the list keeps
     * both.
     */
    private Map<String,ProcessObjectType> typeMap = new HashMap<String,ProcessObjectType>();
    
    private ProcessObjectTypeFinder() {
        entryDescriptors = new ArrayList<ProcessObjectType>( 16 );
        // The load happens inside the constructor, so getInstance() returns only after every file
        // has been read.
        loadProcessObjectDescriptors();
    }

    private static ProcessObjectTypeFinder instance = null;

    public static ProcessObjectTypeFinder getInstance() {
        if ( instance == null ) {
            synchronized ( ProcessObjectTypeFinder.class ) {
                if ( instance == null ) {
                    instance = new ProcessObjectTypeFinder();
                }
            }
        }

        return instance;
    }

    private void loadProcessObjectDescriptors() {
        ClasspathResourceFinder.findRessources( processObjectTypesFilename, new ClasspathResourceFinder.RessourceHook() {
            @Override
            public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
                // Called once for each matching resource, so every file adds to the same list and
                // map.
                loadProcessObjectDescriptors( input );
            }
        } );
    }

    /**
     * Reads a xml encoded list of type descriptors of all installed process objects
     * 
     * @param dataStream the stream containing the data
     */
    private void loadProcessObjectDescriptors( InputStream dataStream ) {
        try {
            BufferedInputStream bis = new BufferedInputStream( dataStream );
            XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
            XMLStreamReader reader = factory.createXMLStreamReader( bis );

            // Skips the prolog and whitespace to the root element, which must be
            // executable.processobject.
            reader.nextTag(); // start
            reader.require( XMLStreamConstants.START_ELEMENT, null, "executable.processobject" );
            // The loop ends at the first event that is not a start tag, which must be the root's
            // end tag.
            for ( int eventType = reader.nextTag(); eventType == XMLStreamConstants.START_ELEMENT; eventType = reader.nextTag() ) {
                reader.require( XMLStreamConstants.START_ELEMENT, null, "processObject" );
                String entryName = reader.getAttributeValue( null, "name" );
                String configurationClass = reader.getAttributeValue( null, "modellClass" );
                String runtimeClass = reader.getAttributeValue( null, "runtimeClass" );
                ProcessObjectType descriptor = new ProcessObjectType(entryName, configurationClass, runtimeClass );
                entryDescriptors.add( descriptor );
                typeMap.put(entryName, descriptor);
                // Each processObject element must be empty apart from whitespace; a child element
                // fails the require below.
                eventType = reader.nextTag(); // read to the end tag
                reader.require( XMLStreamConstants.END_ELEMENT, null, "processObject" );
            }
            reader.require( XMLStreamConstants.END_ELEMENT, null, "executable.processobject" );
            // Closed only on success; an error is logged, and entries read before it stay loaded.
            bis.close();
        } catch ( IOException ioe ) {
            logger.log( Level.SEVERE, "Error while loading type descriptors of process objects", ioe );
        } catch ( XMLStreamException xse ) {
            logger.log( Level.SEVERE, "Error while loading type descriptors of process objects", xse );
        }
    }

    /**
     * Returns an array of all installed process object type descriptors.
     * @return an array of all installed process object type descriptors.
     */
    public ProcessObjectType[] getDescriptors() {
        int cnt = entryDescriptors.size();
        return entryDescriptors.toArray( new ProcessObjectType[cnt] );
    }
    
    /**
     * Returns the process object descriptor for the proces object with the given name.
     * If no such process object is found, null is returned.
     * 
     * @param typeName the name of the process object type to loodkup.
     * @return the process object description for the given process object type name.
     */
    public ProcessObjectType lookupProcessObjectDescriptor(String typeName) {
        return typeMap.get(typeName);
    }

}
