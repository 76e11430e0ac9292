package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoveryManager;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**************************************************************************************************/
/**
 * Recovery manager that keeps the recovery information of process tokens in the database.
 */
public class PersistentRecoveryManager 
	extends RecoveryManagerImpl
	implements RecoveryManager {
	
    /**********************************************************************************************/
    /** 
     * Database statement to insert the recovery data of a token.
     */
    final static String INSERT_SQL = SQLStatementRepository.get("emds.epi.impl.processengine.persistentrecoverymanager.INSERT_SQL");
    
    /**********************************************************************************************/
    /** 
     * Satement to check for an existing token in the database.
     */
    final static String CHECK_TOKEN_SQL = SQLStatementRepository.get("emds.epi.impl.processengine.persistentrecoverymanager.CHECK_TOKEN_SQL");
    
    /**********************************************************************************************/
    /** 
     * Database statement to delete a token entry from the storage.
     */
    final static String DELETE_TOKEN_SQL = SQLStatementRepository.get("emds.epi.impl.processengine.persistentrecoverymanager.DELETE_TOKEN_SQL");
    
    
    /**********************************************************************************************/
    /** 
     * Database statement to select the data for recovery of a token.
     */
    final static String SELECT_REC_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.persistentrecoverymanager.SELECT_REC_DATA");
    
    
    /**********************************************************************************************/
    /** 
     * Database statement to get the variable data from a token.
     */
    final static String SELECT_VAR_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.persistentrecoverymanager.SELECT_VAR_DATA");
	
   
    
    /**********************************************************************************************/
    /** 
     * Serializes a variable container into a byte array.
     * 
     * @param localVariables container to be serialized
     * @return serialized form of the container
     */
    public byte[] serializeVariableContainer(VariableContainer localVariables) 
    	throws IOException {
    	// The container and everything it holds must be Serializable; any non-serializable value
    	// fails here with an IOException, which addRecoveryInfo wraps as a TechnicalException.
    	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    	ObjectOutput objectOut = new ObjectOutputStream(byteOut);
    	objectOut.writeObject(localVariables);
    	// Closing flushes the object stream's buffered bytes into byteOut; reading the array
    	// before this line could return a truncated stream.
    	objectOut.close();
    	return byteOut.toByteArray();
    }
    
    /**********************************************************************************************/
    /** 
     * Adds information about a process token to the recovery database.
     *  
     * @access public 
     * @param  processToken TokenReference
     * @param  localVariables VariableContainer
     */
    @Override
    public void addRecoveryInfo(
    		TokenReference processToken, 
    		VariableContainer localVariables)
    throws	EpiBaseException {
    	
    	
    	// The flow object of the token's current state is stored, so recovery resumes at the
    	// activity the token was in when this call was made.
    	ProcessToken token = processToken.getToken();    	
    	ProcessObject processObject = token.getCurrentState();
    	FlowObject flowObject = processObject.getFlowObject();
    	
    	// get the database context
    	Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		
		// All statements run on the connection held in the runtime context under DATABASECONTEXT;
		// this class never commits, rolls back or closes it, so transaction scope belongs to the
		// caller.
		PreparedStatement prepStatement = null;
		try{
            prepStatement = connection.prepareStatement( INSERT_SQL );			
            // Serialization runs before any parameter is bound, so a non-serializable container
            // aborts before the statement executes.
            byte[] data = serializeVariableContainer(localVariables);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            prepStatement.setString(1, processToken.getProcessReference().getProcessIdentifier());
            prepStatement.setString(2, processToken.getUniqueIdentifier());
            // java.sql.Date carries only the date part, so the stored time stamp has day
            // precision.
            prepStatement.setDate(3, new Date(System.currentTimeMillis()));
            prepStatement.setLong(4, flowObject.getID());
            // The length must equal the array length; the stream is read from memory, so closing
            // it afterwards has no effect on the bound data.
            prepStatement.setBinaryStream(5, byteIn, data.length);
            byteIn.close();
            prepStatement.executeUpdate();
		} catch (Exception e) {
			// Every failure, including serialization errors, becomes a TechnicalException; the
			// flag records whether the cause was an SQLException.
			throw new TechnicalException(e, e instanceof SQLException);
		} finally {
			ResourceHelper.close(prepStatement);
		} 	
    }
    

    /**********************************************************************************************/
    /** 
     * Checks if a process token (and its process scenario) requires recovery.
     * 
     * @access public 
     * @param  processToken TokenReference
     * @result boolean -  true: token needs recovery
     */
    @Override
    public boolean requiresRecovery(TokenReference processToken)
    		throws EpiBaseException {
    	
    	// get the database context
    	Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		
		PreparedStatement prepStatement = null;
		ResultSet resSet = null;
		try{
            // Parameter order is token identifier first, then process identifier, the reverse of
            // INSERT_SQL; the repository statement must match this order.
            prepStatement = connection.prepareStatement( CHECK_TOKEN_SQL );
            prepStatement.setString(1, processToken.getUniqueIdentifier());
            prepStatement.setString(2, processToken.getProcessReference().getProcessIdentifier());
            resSet = prepStatement.executeQuery();
            // Any row at all means recovery is needed; the column contents are never read.
            if( resSet.next() == false ) {
            	return false;
            }
            return true;
		} catch (Exception e) {
			throw new TechnicalException(e, e instanceof SQLException);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(prepStatement);
		} 	
    }
    

    /**********************************************************************************************/
    /** 
     * Reads the stored local variables of a token from the recovery database.
     * 
     * @param  processToken TokenReference
     * @return the stored variables, or null if no entry exists
     */
    @Override
    public VariableContainer getLocalVariables(TokenReference processToken)
    		throws EpiBaseException {
    	
    	// get the database context
    	Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		
		PreparedStatement prepStatement = null;
		ResultSet resSet = null;
		try{
			// Only the token identifier is bound here, unlike the check and delete statements,
			// which also bind the process identifier.
			prepStatement = connection.prepareStatement(SELECT_VAR_DATA);
			prepStatement.setString(1, processToken.getUniqueIdentifier());
			resSet = prepStatement.executeQuery();
            if (resSet.next() == false ) {
            	return null;
            }
            // The first column must hold the bytes written by serializeVariableContainer; a class
            // that changed incompatibly since storing fails deserialization and surfaces as a
            // TechnicalException.
            ByteArrayInputStream bIn = new ByteArrayInputStream(resSet.getBytes(1));
            ObjectInputStream oIn = new ObjectInputStream(bIn);
            VariableContainer var = null;
            var = (VariableContainer) oIn.readObject();
            oIn.close();
            bIn.close();
            return var; 
		} catch (Exception e) {
			throw new TechnicalException(e, e instanceof SQLException);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(prepStatement);
		} 
    }
    
    
    /**********************************************************************************************/
    /** 
     * Callback to delete a token from the recovery database. 
     * 
     * @param  tokenReference TokenReference
     */
    @Override
    protected void onDeleteRecoveryInformation(TokenReference tokenReference)
    		throws EpiBaseException {
    		// Delegates to the public delete so the callback and direct calls remove rows the same
    		// way.
    		this.deleteRecoveryInformation(tokenReference);    	
    }
    
    /**************************************************************************************************/
    /**
     * A method to request information to list the blocked processes.
     * 
     * @param processReference Id of the process scenario for that blocked processes shall be found.
     * @return A list of blocked processes.
     */
    @Override
    public List<TokenRecoveryData> getRecoveryList( ProcessReference processReference )
            throws EpiBaseException {
        
            // An unknown process identifier yields an empty list, never null.
            List<TokenRecoveryData> tokens = new ArrayList<TokenRecoveryData>();
            
            // get the database context
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            
            PreparedStatement prepStatement = null;
            ResultSet resSet = null;
            try{
                prepStatement = connection.prepareStatement(SELECT_REC_DATA);
                prepStatement.setString(1, processReference.getProcessIdentifier());
                resSet = prepStatement.executeQuery();
                while(resSet.next() == true) {
                    TokenRecoveryData data = new TokenRecoveryData();
                    data.setTokenIdentifier( resSet.getString(1));
                    // A NULL date column makes getDate return null and the call fails with a
                    // NullPointerException, wrapped as TechnicalException.
                    data.setDate( new java.util.Date(resSet.getDate(2).getTime()));
                    // The activity is read as int although the flow object ID is stored with
                    // setLong; IDs above the int range would be cut.
                    data.setActivity( resSet.getInt(3));
                    tokens.add(data);
                }    
            } catch( Exception e ) {
                throw new TechnicalException(e , e instanceof SQLException );
            } finally {
                ResourceHelper.close( resSet );
                ResourceHelper.close( prepStatement );
            }
            return tokens;
    }
    
    /**********************************************************************************************/
    /** 
     * Deletes a token from the database storage.
     *
     * @param       processToken TokenReference
     */
    @Override
    public void deleteRecoveryInformation( TokenReference processToken )
    		throws EpiBaseException {
        
        // get the database context
        Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        
        PreparedStatement prepStatement = null;
        try{
            prepStatement = connection.prepareStatement(DELETE_TOKEN_SQL);
            prepStatement.setString(1, processToken.getUniqueIdentifier());
            prepStatement.setString(2,processToken.getProcessReference().getProcessIdentifier());
            prepStatement.executeUpdate();
        } catch( Exception e ) {
            throw new TechnicalException(e , e instanceof SQLException );
        } finally {
            ResourceHelper.close(prepStatement);
        }
    }

    /**********************************************************************************************/
    /** 
     * No parameter to be loaded for this application.
     * 
     * configurationElement ConfigurationElement
     * 
     */
	public void loadConfiguration(
			ConfigurationElement configurationElement)
			throws Exception {
		// no parameter to be loaded
		
	}
    
    
}; // class
