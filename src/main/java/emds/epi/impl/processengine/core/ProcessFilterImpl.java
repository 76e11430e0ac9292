package emds.epi.impl.processengine.core;

import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Helper class for delivering a SQL code part for a ProcessFilter
 *
 */
public class ProcessFilterImpl {
	/** The process filter object to generate the where restrictions from */
	ProcessFilter processFilter;
	
	
	/**
	 * Constructor
	 * The constructor enables the ProcessFilterImpl to generate the required SQL
	 * statements
	 * 
	 * @param processFilter the filter settings as defined by the framework
	 */
	public ProcessFilterImpl( ProcessFilter processFilter ) {
		super();
		this.processFilter = processFilter;
	}
	
	
	/**
	 * Generates a SQL where-condition part based on the given settings
	 * within the ProcessFilter section
	 * 
	 * @return the additional part of the where clause
	 */
	public String getAdditionalWherePart() {
		StringBuilder sqlBuffer  = new StringBuilder();
		String binder            = "";
		
		// generate here all statemetns
		if( (!processFilter.isRunning()) || (!processFilter.isSuccessfull()) || (!processFilter.isAborted()) || (!processFilter.isWarning()) ) {
			// generate the pending states
			if( processFilter.isRunning() ) {
				// Running and warning together also mark pending processes; each selected state is
				// joined with or.
				sqlBuffer.append( "PRS_STATE = 18 " );
				binder = " or ";
			}
			if( processFilter.isWarning() ) {
				sqlBuffer.append( binder );
				sqlBuffer.append( "PRS_STATE = 10 " );
				binder = " or ";
			}
			if( processFilter.isSuccessfull() ) {
				sqlBuffer.append( binder );
				sqlBuffer.append( "PRS_STATE = 3 " );
				binder = " or ";
			}
			if( processFilter.isAborted() ) {
				sqlBuffer.append( binder );
				sqlBuffer.append( "PRS_STATE = 9" );
				binder = " or ";
			}
	
			if( processFilter.isPaused() ) {
				sqlBuffer.append( binder );
				// Paused is only checked inside this branch, so it filters only when one of the
				// other four flags is off.
				sqlBuffer.append( "PRS_STATE = 2" );
			}			
			
			if( sqlBuffer.length()>0 ) {
				// Parentheses keep the or group from binding with the and terms that follow.
				sqlBuffer.insert(0, "(" );
				sqlBuffer.append( ")" );
				binder = " and ";
			}
		} 
		
		if( processFilter.getFromDate() != null ) {
			sqlBuffer.append( binder );
			// Matches a process that started or ended on or after the date; bindSQLParameters
			// binds the same date twice for the two placeholders.
			sqlBuffer.append( "( PRS_START_TIME >= ? or PRS_END_TIME >= ? )" );
			binder = " and ";
		}
				
		if( processFilter.getToDate() != null ) {
			sqlBuffer.append( binder );
			sqlBuffer.append( "( PRS_START_TIME <= ? or PRS_END_TIME <= ? )" );
			binder = " and ";
		}
		
		if( processFilter.getProcessScenario() != null ) {
			sqlBuffer.append( binder );
			sqlBuffer.append( "PRS_SCENARIO_ID = ?" );
			binder = " and ";
		}
		
		if( (processFilter.getProcessModells() != null) && ( processFilter.getProcessModells().size() > 0) ) {
			sqlBuffer.append( binder );
			sqlBuffer.append( "PRS_MODELL_ID in (" );
			
			// iterate over all process modells
			for( int i=0; i<processFilter.getProcessModells().size(); i++ ) {
				// append comma and all parameter
				if( i>0 ) {
					sqlBuffer.append( "," );
				}
				sqlBuffer.append( "?" );
			}		

			sqlBuffer.append( ")" );
			binder = " and ";
		}
		
		if( (processFilter.getClusterNode() != null) && (processFilter.getClusterNode().length()>0)  ) {
			sqlBuffer.append( binder );
			sqlBuffer.append( "PRS_NODE = ?" );
			binder = " and ";
		}
		
		List<BusinessKeyEntry> bks = processFilter.getBusinessKeys();
		if( bks != null ) {
			for (BusinessKeyEntry entry : bks) {
				// An entry with neither name nor value adds no subquery and binds no parameter.
				if (entry.getKeyName() == null && entry.getKeyValue() == null)
					continue;
				sqlBuffer.append(binder);

				sqlBuffer.append("exists ( ");
				sqlBuffer.append("select 1 from orc_process_ext_business_keys ex ");
				sqlBuffer.append("where ex.PEK_PROCESS_ID = PRS_PROCESS_ID ");
				if (entry.getKeyValue() != null) {
					// A value containing % uses like, so % acts as a wildcard; otherwise an exact
					// match.
					if (entry.getKeyValue().contains("%")) {
						sqlBuffer.append(" and PEK_BUSINESS_KEY like ?");
					} else {
						sqlBuffer.append(" and  PEK_BUSINESS_KEY = ?");
					}
				}
				if (entry.getKeyName() != null) {
					if (entry.getKeyName().contains("%")) {
						sqlBuffer.append(" and PEK_BUSINESS_KEY_NAME like ?");
					} else {
						sqlBuffer.append(" and PEK_BUSINESS_KEY_NAME = ?");
					}
				}
				sqlBuffer.append(")");
				binder = " and ";
			}
		}
		
		sqlBuffer.append( binder );
		// Deleted rows are always excluded, so the result is never empty and always starts with
		// where.
		sqlBuffer.append( "PRS_DELETED = 0" );
		
		if( sqlBuffer.length()>0 ) {
			sqlBuffer.insert(0, " where " );
		}
		
		return sqlBuffer.toString(); 
	}
	
	
	/**
	 * Binding the parameter of the ProcessFilter into a Prepared statement
	 * 
	 * @param statement the prepared statement to be bound
	 * 
	 * @throws SQLException thrown on binder errors
	 */
	public void bindSQLParameters( PreparedStatement statement ) throws SQLException {
		// Bind order must follow the placeholder order built in getAdditionalWherePart exactly;
		// any change there needs the same change here.
		int bindPos = 1;
		
		if( processFilter.getFromDate() != null ) {
			Timestamp fromDate = new Timestamp( processFilter.getFromDate().getTime() );
			statement.setTimestamp( bindPos++, fromDate );
			statement.setTimestamp( bindPos++, fromDate );
		}
				
		if( processFilter.getToDate() != null ) {
			Timestamp endDate = new Timestamp( processFilter.getToDate().getTime() );
			statement.setTimestamp( bindPos++, endDate );
			statement.setTimestamp( bindPos++, endDate );
		}
		
		if( processFilter.getProcessScenario() != null ) {
			statement.setString( bindPos++, processFilter.getProcessScenario().getScenario() );
		}
		
		if( (processFilter.getProcessModells() != null) && ( processFilter.getProcessModells().size() > 0) ) {
			// iterate over all process modells
			for( String parameter : processFilter.getProcessModells() ) {
				statement.setString( bindPos++, parameter );
			} 			
		}
		
		if( (processFilter.getClusterNode() != null) && (processFilter.getClusterNode().length()>0)  ) {
			// The placeholder is bound to the cluster node chosen in the filter.
			statement.setString( bindPos++, processFilter.getClusterNode() );
		}
		
		List<BusinessKeyEntry> bks = processFilter.getBusinessKeys();
		if (bks != null) {
			for (BusinessKeyEntry entry : bks) {
				// Value is bound before name, matching the order of the two conditions in the
				// subquery.
				if (entry.getKeyValue() != null)
					statement.setString(bindPos++, entry.getKeyValue());
				if (entry.getKeyName() != null)
					statement.setString(bindPos++, entry.getKeyName());
			}
		}
	}
	
	
	/**
	 * Method for filtering the selected monitor info prior to adding it to 
	 * the list result
	 * 
	 * @param processInfo the process info to be filtered according to business key restrictions
	 * 
	 * @return true if access is still granted or false if not
	 */
	public boolean onFilterProcessInfo( MonitorProcessInfo processInfo ) {
		// Every row is accepted; business keys are filtered only in the SQL.
		return true;
	}
}
