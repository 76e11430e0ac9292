package emds.epi.impl.processengine.core.monitor;

import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base class for process token readers.
 *
 */
public class ProcessTokenReaderBase
   {
   protected static Logger logger = Logger.getLogger("emds.runtime");
   
   static final String SELECT_TOKEN_INFO = SQLStatementRepository.get("emds.epi.impl.processengine.core.processmonitoringimpl.SELECT_TOKEN_INFO");
   
   static final String SELECT_PROCESS_VARIABLES = SQLStatementRepository.get("emds.epi.impl.processengine.core.processmonitoringimpl" +
         ".SELECT_PROCESS_VARIABLES");
   
   static final String SELECT_LOCAL_VARIABLES = SQLStatementRepository.get("emds.epi.impl.processengine.core.processmonitoringimpl." +
         "SELECT_LOCAL_VARIABLES");
   
   /**
    * Instantiates new ProcessTokenReaderBase object.
    */
   public ProcessTokenReaderBase()
      {
      }
   
   /**
    * Reads the process variables from database and returns a list with all process variables.
    *
    * @param statement the statement
    * @param eventID   the event id
    * @return list of all process variables
    * @throws SQLException throws a database exception
    */
   protected List<ProcessVariables> loadProcessVariables(PreparedStatement statement, long eventID) throws SQLException
      {
      List<ProcessVariables> container = new ArrayList<ProcessVariables>();
      loadProcessVariables(statement, eventID, container);
      return container;
      }
   
   /**
    * Reads the process variables from database and adds them to the given container.
    *
    * @param statement the statement
    * @param eventID   the event id
    * @param container the container
    * @throws SQLException throws a SQL exception
    */
   protected void loadProcessVariables(PreparedStatement statement, long eventID, Collection<ProcessVariables> container) throws SQLException
      {
      ResultSet resSet = null;
      try
         {
         // The statement must take the event id as its only parameter and return key, value and
         // message-reference flag in columns 1 to 3.
         statement.setLong(1, eventID);
         
         resSet = statement.executeQuery();
         
         while (resSet.next())
            {
            String key = resSet.getString(1);
            String value = resSet.getString(2);
            boolean isMessageRef = resSet.getBoolean(3);
            // Rows with a null or empty key are skipped, while a null value is kept.
            if (key != null && key.length() > 0)
               {
               ProcessVariables variable = new ProcessVariables();
               variable.setKey(key);
               variable.setValue(value);
               variable.setMessageReference(isMessageRef);
               // When the container rejects the variable as a duplicate, the existing equal
               // element is swapped for this one, so the last row read wins.
               if (!container.add(variable))
                  {
                  // remove also a variable with the same name
                  container.remove(variable);
                  container.add(variable); // this step guarantees, that this
                  // variable could not be overwritten
                  }
               }
            } // next process variable
         }
      finally
         {
         // Only the result set is closed; the statement belongs to the caller and stays open for
         // reuse.
         ResourceHelper.close(resSet);
         }
      }
   }
