/*
 * checkBusinessTransaction is a check-and-create: it looks up the row for owner and identifier and
 * answers AVAILABLE when found, else inserts the row with the current time and answers CREATED.
 * undoBusinesTransaction deletes that row. Both borrow the connection of the current runtime
 * context and close only their own statements, leaving commit and the connection to the unit of
 * work.
 */
package emds.epi.impl.business;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Business transactions, kept in the table ORC_BUSINESS_TRANSACTION by owner (the qualified name
 * of the owning element, e.g. a process model) and identifier. They are written on the
 * connection of the current unit of work, so they are committed or rolled back with it.
 */
public class BusinessTransactionImpl implements BusinessTransaction {

	private static final String SQL_SELECT = "select 1 from ORC_BUSINESS_TRANSACTION where BTA_OWNER = ? and BTA_IDENTIFIER = ?";

	private static final String SQL_INSERT = "insert into ORC_BUSINESS_TRANSACTION (BTA_OWNER, BTA_IDENTIFIER, BTA_CREATED) values (?, ?, ?)";

	private static final String SQL_DELETE = "delete from ORC_BUSINESS_TRANSACTION where BTA_OWNER = ? and BTA_IDENTIFIER = ?";

	@Override
	public TransactionState checkBusinessTransaction(Reference<?> owner, String transactionIdentifier)
			throws EpiBaseException {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = connection.prepareStatement(SQL_SELECT);
			// The owner's toString is the stored key, so check and undo find the same row only
			// when the reference renders the same text.
			statement.setString(1, owner.toString());
			statement.setString(2, transactionIdentifier);
			result = statement.executeQuery();
			// A repeated call with the same owner and identifier, such as a message handled twice,
			// gets AVAILABLE; the finally block still closes the result and statement.
			if (result.next()) {
				return TransactionState.AVAILABLE;
			}
			// The select statement is closed before the variable is reused, since the finally
			// block only closes whichever statement the variable holds last.
			ResourceHelper.close(statement);
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, owner.toString());
			statement.setString(2, transactionIdentifier);
			// The creation time comes from the server's clock, not the database's.
			statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			statement.executeUpdate();
			return TransactionState.CREATED;
		} catch (SQLException e) {
			throw new TechnicalException("Failed to check the business transaction " + transactionIdentifier + " of "
					+ owner, e, true);
		} finally {
			ResourceHelper.close(result);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Removes the transaction; a transaction that does not exist leaves nothing to undo.
	 */
	@Override
	public void undoBusinesTransaction(Reference<?> owner, String transactionIdentifier) throws EpiBaseException {
		// This is the same context connection the check uses, so a delete in the same unit of work
		// also removes a row inserted earlier in it.
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_DELETE);
			statement.setString(1, owner.toString());
			statement.setString(2, transactionIdentifier);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to undo the business transaction " + transactionIdentifier + " of "
					+ owner, e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}
}
