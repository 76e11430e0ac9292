package ixvarex.worklist;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LogHelper;
import emds.util.StreamHelper;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ActivationType;
import ixvarex.worklist.model.ExternalHTTPType;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.Resource;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.util.ExternalURLHelper;

/**
 * The ModellHelper knows how to convert a modell entries into an {@link WorkListEntryType}.
 * 
 *
 */
public class ModellHelper {

    /**
     * Creates a resource bundle out of an human interaction
     * 
     * @param humanInteraction
     * @return the resource bundle
     */
    public static ResourceBundle makeResourceBundle(HumanInteraction humanInteraction) {

        // Returns null when there is no zip content, the same as when reading fails.
        if ( humanInteraction.getZipContent() == null ) {
            return null;
        }

        // unzip
        ByteArrayInputStream bIn = new ByteArrayInputStream( humanInteraction.getZipContent() );
        ZipInputStream zipIn = new ZipInputStream( bIn );
        ZipEntry entry = null;
        List<Resource> resList = new ArrayList<Resource>();

        try {
            // for each entry
            while ( ( entry = zipIn.getNextEntry() ) != null ) {

                // checking mimetype
                FileNameMap fileNameMap = URLConnection.getFileNameMap();
                // The type is guessed from the entry name only; unknown extensions give null.
                String mimeType = fileNameMap.getContentTypeFor( entry.getName() );

                // load data
                Resource res = new Resource( entry.getName(), mimeType, StreamHelper.readContentLeaveInOpen( zipIn ) );
                resList.add( res );
            }

            // The bundle is named by the qualified name of the interaction.
            return new ResourceBundle( humanInteraction.getQualifiedName().toString(), "", resList );
        } catch ( IOException e ) {
            LogHelper.logError( "failed to make resource bundle", e );
            return null;
        } finally {
            ResourceHelper.close( zipIn );
        }
    }

    /**
     * Method creates a {@link WorkListEntryType} from a human interaction.
     * 
     * @param scenarioReader the scenario
     * @param humanInteraction the human interaction object
     * @return the work list entry type
     * @throws EpiBaseException is thrown if an error occurs while running the program
     */
    public static WorkListEntryType convertModell(ProcessScenarioReader scenarioReader, HumanInteraction humanInteraction) throws EpiBaseException {

        String scenarioID = humanInteraction.getProcessScenarioID();
        String scenarioName = scenarioReader.getName();

        // Modes 0, 1 and 2 are handled; any other value throws a ConfigurationException.
        switch ( humanInteraction.getMode() ) {
            case 2:
                return convertModellPredefinedFormular( scenarioReader, humanInteraction, scenarioName, scenarioID );
            case 0:
                return convertModellHtmlFormular( scenarioReader, humanInteraction, scenarioName, scenarioID );
            case 1:
                return convertModellExtHttp( scenarioReader, humanInteraction, scenarioName, scenarioID );
        }
        throw new ConfigurationException( "Failed to convert type" );
    }

    /**
     * Creates an predefined simple formular
     * 
     * @param scenarioReader the scenario reader
     * @param humanInteraction the human interaction object
     * @return the predefined simple formular type
     * @throws ConfigurationException
     */
    private static WorkListEntryType convertModellPredefinedFormular(ProcessScenarioReader scenarioReader, HumanInteraction humanInteraction, String scenarioName, String scenarioID) throws ConfigurationException {
        // make type
        ActivationType activationType = new PredefinedSimpleFormular( humanInteraction.getCaption(), humanInteraction.getInfoText(), humanInteraction.getButton1(), humanInteraction.getButton2(),
                humanInteraction.getButton3() );
        try {
            // Predefined forms always pass false here, where the other modes pass isCanComplete().
            WorkListEntryType type = new WorkListEntryType( humanInteraction.getName(), humanInteraction.getDescription(), humanInteraction.getReference().getQualifiedName().toString(), false,
                    humanInteraction.isStartsProcess(), activationType, humanInteraction.getLabel() );
            type.setGroupName( scenarioName );
            type.setGroupID( scenarioID );
            type.setParameters( extractParameters( scenarioReader, humanInteraction ) );
            type.setImage( humanInteraction.getImgContent() );
            return type;
        } catch (WorkListException e) {
            throw new ConfigurationException( e );
        }
    }

    /**
     * Creates a html formular
     * 
     * @param scenarioReader the scenario reader
     * @param humanInteraction the human interaction object
     * @return the html formular type
     * @throws ConfigurationException
     */
    private static WorkListEntryType convertModellHtmlFormular(ProcessScenarioReader scenarioReader, HumanInteraction humanInteraction, String scenarioName, String scenarioID) throws ConfigurationException {
        // make type
        ActivationType activationType = new ResourceFormular( "HTML", humanInteraction.getReference().getQualifiedName().toString(), humanInteraction.getRootResource(), humanInteraction.getFinishResource() );
        try {
            WorkListEntryType type = new WorkListEntryType( humanInteraction.getName(), humanInteraction.getDescription(), humanInteraction.getReference().getQualifiedName().toString(),
                    humanInteraction.isCanComplete(), humanInteraction.isStartsProcess(), activationType, humanInteraction.getLabel() );
            type.setGroupName( scenarioName );
            type.setGroupID( scenarioID );
            type.setParameters( extractParameters( scenarioReader, humanInteraction ) );
            type.setImage( humanInteraction.getImgContent() );
            return type;
        } catch (WorkListException e) {
            throw new ConfigurationException( e );
        }
    }

    /**
     * Extracts the parameters and returns a list of parameter declarations
     * 
     * @param scenarioReader the scenario reader
     * @param humanInteraction the human interaction object
     * @return the parameter declarations
     */
    private static List<ParameterDeclaration> extractParameters(ProcessScenarioReader scenarioReader, HumanInteraction humanInteraction) {
        List<ParameterDeclaration> resultSet = new ArrayList<ParameterDeclaration>();
        for ( Parameter param : humanInteraction.getParameters() ) {
            // Output parameters become false and all others true; for interactions that start a
            // process the value is inverted.
            boolean direction = false;
            if ( param.getUsagePattern().equals( Parameter.UsagePattern.OUTPUT ) ) {
                direction = false;
            } else {
                direction = true;
            }
            if ( humanInteraction.isStartsProcess() ) {
                direction = !direction;
            }
            resultSet.add( new ParameterDeclaration( param.getName(), param.getDescription(), direction, ParameterType.valueOf( getParameterString( param.getType() ) ) ) );
        }
        return resultSet;
    }

    /**
     * Return a string in the context of ParameterType the cooresponding to a type
     * 
     * @param type the type to convert
     * @return the string of a type in a format for the ParameterType class.
     */
    private static String getParameterString(BaseType type) {
        // Only string, int or integer, boolean and double are mapped; names are compared
        // case-sensitively, and any other type is shown as a string.
        if ( type.getTypename().equals( "string" ) ) {
            return ParameterType.String.toString();
        } else if ( type.getTypename().equals( "int" ) || type.getTypename().equals( "integer" ) ) {
            return ParameterType.Integer.toString();
        } else if ( type.getTypename().equals( "boolean" ) ) {
            return ParameterType.Boolean.toString();
        } else if ( type.getTypename().equals( "double" ) ) {
            return ParameterType.Double.toString();
        }

        return ParameterType.String.toString();
    }

    /**
     * Creates an external http type
     * 
     * @param scenarioReader the scenario reader
     * @param humanInteraction the human interaction object
     * @return the external http type
     * @throws ConfigurationException
     */
    private static WorkListEntryType convertModellExtHttp(ProcessScenarioReader scenarioReader, HumanInteraction humanInteraction, String scenarioName, String scenarioID) throws ConfigurationException {
        // translate url

        URLData urlData = (URLData) scenarioReader.load( humanInteraction.getExternalURL() );

        // Path and query from the interaction are appended to the base URL in external form.
        String theURL = ExternalURLHelper.createPathAndQueryFragment( urlData.getUrl().toExternalForm(), humanInteraction.getQueryPath(), humanInteraction.getQueryParameter() );

        // type object
        ActivationType activationType = new ExternalHTTPType( theURL, 1 );
        try {
            WorkListEntryType type = new WorkListEntryType( humanInteraction.getName(), humanInteraction.getDescription(), humanInteraction.getReference().getQualifiedName().toString(),
                    humanInteraction.isCanComplete(), humanInteraction.isStartsProcess(), activationType, humanInteraction.getLabel() );
            type.setGroupName( scenarioName );
            type.setGroupID( scenarioID );
            type.setParameters( extractParameters( scenarioReader, humanInteraction ) );
            type.setImage( humanInteraction.getImgContent() );
            return type;
        } catch (WorkListException e) {
            throw new ConfigurationException( e );
        }
    }

}
