/*
 * Keeps each recipient's waiting process tokens as Java-serialized rows in a database. It uses the
 * connection held by the current RuntimeContext and SQL text looked up from
 * SQLStatementRepository. addProcessToWaitList writes the recipient name, the serialized token and
 * a key built from the process and token identifiers. getIterator reads every row for a recipient
 * into memory and returns a PersistentTokenIterator, whose remove deletes the matching row through
 * removeProcessFromWaitList. Statements and streams are closed here; the connection is not.
 */
package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.dispatcher.ProcessWaitList;
import emds.epi.decl.server.processengine.dispatcher.TokenReferenceIterator;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * 
 * implementation of the wait list. Stores process token references to a wait 
 * list in the database.
 */

public class PersistentProcessWaitList implements ProcessWaitList {
	
	/**
	 * Statement texts are resolved once, when the class loads.
	 */
	static final String STORE_PROCESS_REFERENCE = SQLStatementRepository.get("emds.epi.impl.messagedispatcher.persistentprocesswaitlist.STORE_PROCESS_REFERENCE");
	static final String LOAD_WAIT_LIST = SQLStatementRepository.get("emds.epi.impl.messagedispatcher.persistentprocesswaitlist.LOAD_WAIT_LIST");
	static final String DELETE_ITEM_FROM_LIST = SQLStatementRepository.get("emds.epi.impl.messagedispatcher.persistentprocesswaitlist.DELETE_ITEM_FROM_LIST");
	
	long lCounter = 0;        
	
    /**
     * Uses standard Java serialization, so the token reference and everything it holds must be
     * Serializable, or writeObject throws NotSerializableException.
     */
    public static byte[] serializeTokenReference(TokenReference processToken)throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutput objectOut = new ObjectOutputStream(byteOut);
        objectOut.writeObject(processToken);
        objectOut.close();
        return byteOut.toByteArray();
    }
    
    private String createUniqueIdentifier(TokenReference processToken){
        
        // Example: process identifier P1 and token identifier T3 give the key P1/T3, which is the
        // key the delete statement tries first.
        return processToken.getProcessReference().getProcessIdentifier()+"/"+processToken.getTokenIdentifier();
    }

	public void addProcessToWaitList(QName recipient, TokenReference processToken) throws TechnicalException {

		// the token reference is stored in serialized form
		RuntimeContext runtimeContext = RuntimeContext.obtainContext(); 					
		Connection connection = null;
		PreparedStatement stmt = null;		
		byte[] data = null;
		ByteArrayInputStream byteIn = null;
		runtimeContext = RuntimeContext.obtainContext();
		try{
			// The connection comes from the runtime context and is not closed in this method.
			connection = (Connection)runtimeContext.getContextObject("DATABASECONTEXT",Connection.class);		
			stmt = connection.prepareStatement(STORE_PROCESS_REFERENCE);
			data = serializeTokenReference(processToken);
			byteIn = new ByteArrayInputStream(data);
			stmt.setString(1,recipient.toString());
			// The length is passed with the stream so the driver reads exactly the serialized
			// bytes.
			stmt.setBinaryStream(2,byteIn,data.length);
			stmt.setString(3, createUniqueIdentifier(processToken));			
			stmt.execute();				
		}catch(Exception e){
			// Any failure, whether from serialization or SQL, is wrapped in a TechnicalException.
			throw new TechnicalException(e,true);
		}finally{
			ResourceHelper.close(byteIn);
			ResourceHelper.close(stmt);
		}    
	}
	
	
	public TokenReferenceIterator getIterator(QName recipient) throws TechnicalException{

		// load the wait list of the recipient into memory
		RuntimeContext runtimeContext = null;
		Connection connection = null;
		PreparedStatement stmt = null;		
		ResultSet resSet = null;
		// A HashSet, so rows that deserialize to equal references collapse into one entry.
		Set<TokenReference> waitList = new HashSet<TokenReference>();
		ByteArrayInputStream bIn = null;
		ObjectInputStream oIn = null;
		runtimeContext = RuntimeContext.obtainContext();
		try{
			connection = (Connection)runtimeContext.getContextObject("DATABASECONTEXT",Connection.class);					
			stmt = connection.prepareStatement(LOAD_WAIT_LIST);
			stmt.setString(1,recipient.toString());
			resSet = stmt.executeQuery();
			while(resSet.next()){
				// Column 1 of each row holds the serialized reference; a row that fails to
				// deserialize aborts the whole load.
				bIn = new ByteArrayInputStream(resSet.getBytes(1));
				oIn = new ObjectInputStream(bIn);	
				TokenReference tokenReference = (TokenReference)oIn.readObject();
				waitList.add(tokenReference);
				oIn.close();
				// Cleared so the finally block does not close the same stream a second time.
				oIn = null;
			}
			// The iterator walks the in-memory copy, so rows deleted afterwards do not change it.
			return new PersistentTokenIterator(waitList.iterator(),recipient, this);		
		}catch(Exception e){
			throw new TechnicalException(e,true);
		}finally{
			ResourceHelper.close(oIn);
			ResourceHelper.close(resSet);
			ResourceHelper.close(stmt);
		}
	}
	
	/**
	 * 
	 * Removes a process token from the wait list.
	 * @param recipient
	 * @param processToken
	 * @throws TechnicalException
	 */
	public void removeProcessFromWaitList(QName recipient, TokenReference processToken)throws TechnicalException{		
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		Connection connection = null;
		PreparedStatement stmt = null;		
		runtimeContext = RuntimeContext.obtainContext();
		try{	
			connection = (Connection)runtimeContext.getContextObject("DATABASECONTEXT",Connection.class);					
			stmt = connection.prepareStatement(DELETE_ITEM_FROM_LIST);			
			stmt.setString(1,recipient.toString());
			stmt.setString(2,createUniqueIdentifier(processToken));			
					
			// Zero deleted rows means no entry carries the composite key.
			if (stmt.executeUpdate() == 0){
            // fall back to entries stored with the token identifier only
			    stmt.setString(1,recipient.toString());
                stmt.setString(2, processToken.getUniqueIdentifier());			    
			    stmt.executeUpdate(); 
			}			 
		}catch(Exception e){
			throw new TechnicalException(e,true);
		}finally{			
			ResourceHelper.close(stmt);
		}		
	}

	
	
}
