/*
 * Builds and runs SQL against any table named at call time: select by id, by column values or all
 * rows, count, insert, update and delete. Each public method first calls Profile.isInitialized,
 * checks its required arguments and throws ProfileException with a numeric code when they are
 * missing, then assembles statement text in a StringBuilder from the SQL_* constants. Id and
 * condition values are written straight into the text, with strings single-quoted and inner quotes
 * doubled, while insert and update column values are bound as ? parameters in map iteration order.
 * Select methods hand the open statement and result set back in a ResultSetWrapper; the others
 * close their statement in finally, and every caught exception goes to Profile.handleError.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.annotations.ProfileAdapterComponent;
import com.galtezo.efs.adapters.profile.beans.ResultSetWrapper;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.GenericAdapter;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Generic adapter performs DB operations (e.g. add, modify, get & delete) for
 * any given table name avaialble in the Target system.
 * 
 */
@ProfileAdapterComponent
public class GenericAdapterImpl extends AbstractDataSourceHandllerAdapterImpl
        implements GenericAdapter
{
	// Constants used in building SQL
	private static final String SQL_INSERT = "INSERT INTO ";
	private static final String SQL_VALUES = " VALUES ";
	private static final String SQL_DELETE = "DELETE ";
	private static final String SQL_UPDATE = "UPDATE ";
	private static final String SQL_SELECT = "SELECT ";
	private static final String SQL_FROM = " FROM ";
	private static final String SQL_WHERE = " WHERE ";
	private static final String SQL_EQUALS = " = ";
	private static final String SQL_NOT_EQUALS = " != ";
	private static final String SQL_GREATER_THAN_EQUAL_TO = " >= ";
	private static final String SQL_LESS_THAN_EQUAL_TO = " <= ";
	private static final String SQL_GREATER_THAN = " > ";
	private static final String SQL_LESS_THAN = " < ";
	private static final String SQL_ORDER_BY = " ORDER BY ";
	private static final String SQL_AND = " AND ";
	private static final String SQL_OR = " OR ";
	private static final String SPACE = " ";
	private static final String COMMA = ", ";
	/**
	 * Wraps string values written directly into the SQL text; every such value has each single
	 * quote doubled before it is wrapped.
	 */
	private static final String QUOTE = "'";
	private static final String STAR = "*";
	/**
	 * A String value equal to this, ignoring case, is bound as an empty string on insert and
	 * update, but is written as the quoted text 'NULL' in getObjectByFieldValue.
	 */
	private static final String NULL = "NULL";

	/**
	 * This method retrieves all rows for a given column Id and assigns the same
	 * into a ResultSetWrapper object.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table for which records are to be fetched.
	 * @param idName
	 *            Name of the primary id of the table.
	 * @param selColumns
	 *            Specifies the columns to select in the query.
	 * @param id
	 *            Id of the item/record.
	 * @return ResultSetWrapper Set ResultSetWrapper result object.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	@Override
	public ResultSetWrapper getObjectById(Connection con, String tableName,
	        String idName, List<String> selColumns, Object id)
	                throws ProfileException
	{
		// Label passed to ProfileException and Profile.handleError so failures name the method.
		final String thisMethod = "GenericAdapter.getObjectById";

		Profile.isInitialized();

		// Both the id column name and the id value are required; tableName is not checked here and
		// is only used in the message.
		if (idName != null && id != null)
		{
			;
		}
		else
		{
			throw new ProfileException(
			        thisMethod,
			        8654,
			        "The specified " + tableName
			                + " primary key or objectId is null");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSetWrapper rsw = null;

		try
		{
			StringBuilder query = new StringBuilder();
			query.append(SQL_SELECT);
			// Joins the column list with ", ": count is the 1-based position and a comma follows
			// every item but the last, so [A, B, C] gives "A, B, C"; a null or empty list selects
			// "*".
			if (selColumns != null && !selColumns.isEmpty())
			{
				int count = 1;
				for (String selCol : selColumns)
				{
					query.append(selCol);
					if (count < selColumns.size())
					{
						query.append(COMMA);
					}
					count++;
				}
			}
			else
			{
				query.append(STAR);
			}
			query.append(SQL_FROM).append(tableName);
			query.append(SQL_WHERE).append(idName).append(SQL_EQUALS);
			// A String id is quoted with its quotes doubled, so O'Brien becomes 'O''Brien'; any
			// other type is appended through its toString, so Integer 42 becomes 42.
			if (id instanceof String)
			{
				query.append(QUOTE).append(((String) id).replace("'", "''"))
				        .append(QUOTE);
			}
			else
			{
				query.append(id);
			}
			// The text has no ? placeholders, so nothing is bound before the query runs; the same
			// text is also passed to executeQuery.
			stmt = DBUtil.prepareStatement(con, query.toString());

			rs = DBUtil.executeQuery(stmt, query.toString());

			// The statement and result set are not closed here; they travel with the wrapper and
			// closing them is left to whoever consumes it.
			rsw = new ResultSetWrapper();
			rsw.setStatement(stmt);
			rsw.setRset(rs);
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		// Null if an exception was caught and Profile.handleError returned instead of throwing.
		return rsw;
	}

	/**
	 * This method retrieves all records of the given table and assigns the same
	 * into a ResultSetWrapper object.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table for which records are to be fetched.
	 * @param selColumns
	 *            Specifies the columns to select in the query.
	 * 
	 * @return ResultSetWrapper Set ResultSetWrapper result object.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	public ResultSetWrapper getObjectList(Connection con, String tableName,
	        List<String> selColumns) throws ProfileException
	{
		final String thisMethod = "GenericAdapter.getObjectList";
		Profile.isInitialized();

		// Only tableName is required; with no columns given the query is simply SELECT * FROM the
		// table.
		if (tableName == null)
		{
			throw new ProfileException(
			        thisMethod,
			        8653,
			        "TableName cannot be null");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSetWrapper rsw = null;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append(SQL_SELECT);
			if (selColumns != null && !selColumns.isEmpty())
			{
				int count = 1;
				for (String selCol : selColumns)
				{
					query.append(selCol);
					if (count < selColumns.size())
					{
						query.append(COMMA);
					}
					count++;
				}
			}
			else
			{
				query.append(STAR);
			}
			// No WHERE clause, so every row of the table is returned.
			query.append(SQL_FROM).append(tableName);
			stmt = DBUtil.prepareStatement(con, query.toString());
			rs = DBUtil.executeQuery(stmt, query.toString());
			// As with the id lookup, the open statement and result set are handed to the caller
			// inside the wrapper.
			rsw = new ResultSetWrapper();
			rsw.setStatement(stmt);
			rsw.setRset(rs);
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		return rsw;
	}

	/**
	 * This method adds a object into the specified table.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table to be accessed.
	 * @param primaryKey
	 *            Name of the primary key of the table.
	 * @param columns
	 *            Map of column names to the values to insert.
	 * @return int The generated primary key value, or -1 if none was
	 *         generated.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	@Override
	public int addObject(Connection con, String tableName, String primaryKey,
	        Map<String, Object> columns) throws ProfileException
	{
		final String thisMethod = "GenericAdapter.addObject";
		// Receives the update count from executeUpdate, but the method returns id, not this count.
		int rowCount = 0;
		Profile.isInitialized();

		// A null or empty column map is rejected because an INSERT needs at least one value.
		if (tableName == null || columns == null || columns.isEmpty())
		{
			throw new ProfileException(
			        thisMethod,
			        8655,
			        "Table name or insert values cannot be null");
		}

		PreparedStatement stmt = null;
		// Stays -1 unless a key value has to be generated below.
		int id = -1;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append(SQL_INSERT);
			query.append(tableName).append(" ( ");
			int count = 1;
			StringBuilder values = new StringBuilder();

			boolean primaryKeyAvailable = false;
			// An empty key name is treated the same as null: no key column is added.
			if (primaryKey != null && !primaryKey.isEmpty())
			{
				primaryKeyAvailable = true;
			}

			// The key column and its placeholder go first, so the key value always takes parameter
			// 1.
			if (primaryKeyAvailable)
			{
				query.append(primaryKey).append(COMMA);
				values.append("?").append(COMMA);
			}

			// Trailing separators are stripped after the loop
			int coulmnSize = columns.size();
			// Entries with a null or empty name or a null value are left out of the statement; the
			// key column is skipped because it was already added first.
			for (Map.Entry<String, Object> entry : columns.entrySet())
			{
				String columnName = entry.getKey();
				if (columnName != null && !columnName.isEmpty()
				        && entry.getValue() != null)
				{
					if (primaryKeyAvailable)
					{
						if (columnName.equalsIgnoreCase(primaryKey))
						{
							continue;
						}
						else
						{
							query.append(columnName);
							values.append("?");
							if (count < coulmnSize)
							{
								query.append(COMMA);
								values.append(COMMA);
							}
						}
					}
					else
					{
						query.append(columnName);
						values.append("?");
						if (count < coulmnSize)
						{
							query.append(COMMA);
							values.append(COMMA);
						}
					}
				}
				// count advances for each map entry that reaches here, so a separator is added
				// whenever later entries remain, even if those later entries are then skipped; the
				// strip below removes a dangling one.
				count++;
			}

			// deleteCharAt removes only the comma of the final ", ", leaving a space, so "?, ?, "
			// becomes "?, ? ".
			if (values != null && values.length() > 0
			        && values.toString().endsWith(", "))
			{
				values = values.deleteCharAt(values.lastIndexOf(", "));
			}
			if (query != null && query.length() > 0
			        && query.toString().endsWith(", "))
			{
				query = query.deleteCharAt(query.lastIndexOf(", "));
			}
			// For key ID and columns {NAME="x", AGE=5} in that order this gives "INSERT INTO T (
			// ID, NAME, AGE) values(?, ?, ?)".
			query.append(") values(").append(values.toString()).append(")");
			stmt = DBUtil.prepareStatement(con, query.toString());

			int idx = 1;
			if (primaryKeyAvailable)
			{
				// Tries an exact map lookup first, then scans for a case-insensitive match on the
				// key name; the scan keeps the first non-null value it finds.
				Object primaryKeyValue = columns.get(primaryKey);
				for (Map.Entry<String, Object> pkEntry : columns.entrySet())
				{
					if (primaryKeyValue == null && pkEntry.getKey() != null
					        && pkEntry.getKey().equalsIgnoreCase(primaryKey))
					{
						primaryKeyValue = pkEntry.getValue();
					}
				}
				if (null != primaryKeyValue)
				{
					// Binds the supplied key by its Java type; strings go through
					// Profile.setStatementString, whose return value becomes the next parameter
					// index.
					if (primaryKeyValue instanceof String)
					{
						idx = Profile.setStatementString(stmt, idx,
						        (String) primaryKeyValue, primaryKey, false);
					}
					else if (primaryKeyValue instanceof Integer)
					{
						stmt.setInt(idx++, (Integer) primaryKeyValue);
					}
					else if (primaryKeyValue instanceof Long)
					{
						stmt.setLong(idx++, (Long) primaryKeyValue);
					}
					else if (primaryKeyValue instanceof Short)
					{
						stmt.setShort(idx++, (Short) primaryKeyValue);
					}
					else if (primaryKeyValue instanceof Double)
					{
						stmt.setDouble(idx++, (Double) primaryKeyValue);
					}
					else
					{
						stmt.setObject(idx++, primaryKeyValue);
					}
				}
				else
				{
					// No key value supplied, so generate the next id
					id = DBUtil.getNextId(con, super.dbType, primaryKey);
					// The generated value is bound as an int and also becomes the method's return
					// value.
					stmt.setInt(idx++, id);
				}
			}
			// This binding pass must apply the same skip rules, in the same entry order, as the
			// text pass above, so that each value lands on its own ?.
			for (Map.Entry<String, Object> entry : columns.entrySet())
			{
				String key = entry.getKey();
				if (primaryKeyAvailable && key.equalsIgnoreCase(primaryKey))
				{
					continue;
				}
				if (key != null && !key.isEmpty() && entry.getValue() != null)
				{
					// Date and Calendar values are bound as Timestamps carrying the same
					// milliseconds; a "NULL" string is bound as an empty string.
					if (entry.getValue() instanceof java.util.Date)
					{
						stmt.setObject(idx++, new Timestamp(
						        (((java.util.Date) entry.getValue())).getTime()));
					}
					else if (entry.getValue() instanceof java.util.Calendar)
					{
						stmt.setObject(idx++,
						        new Timestamp(
						                ((Calendar) entry.getValue()).getTime()
						                        .getTime()));
					}
					else if (entry.getValue() instanceof String
					        && NULL.equalsIgnoreCase((String) entry.getValue()))
					{
						stmt.setObject(idx++, "");
					}
					else if (entry.getValue() instanceof String)
					{
						idx = Profile.setStatementString(stmt, idx,
						        (String) entry.getValue(), entry.getKey(),
						        false);
					}
					else
					{
						stmt.setObject(idx++, entry.getValue());
					}
				}
			}

			rowCount = DBUtil.executeUpdate(stmt, query.toString());
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		finally
		{
			// Closes the statement on success and on failure alike.
			DBUtil.closeStatement(stmt);
		}
		// The generated key, or -1 when the caller supplied a key value or gave no key column.
		return id;
	}

	/**
	 * This method deletes a object from the specified table.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table to be accessed.
	 * @param primaryKey
	 *            Name of the primary id of the table.
	 * @param id
	 *            Id of the item/record.
	 * @return int Number of records deleted.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	@Override
	public int deleteObject(Connection con, String tableName, String primaryKey,
	        Object id) throws ProfileException
	{
		final String thisMethod = "GenericAdapter.deleteObject";

		Profile.isInitialized();

		// Both the key column name and the id are required, since without them the DELETE would
		// have no WHERE clause.
		if (primaryKey != null && id != null)
		{
			;
		}
		else
		{
			throw new ProfileException(
			        thisMethod,
			        8652,
			        "The specified " + tableName
			                + " primary key or objectId is null");
		}
		int rowCount = 0;
		PreparedStatement stmt = null;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append(SQL_DELETE);
			// SQL_DELETE and SQL_FROM each carry a space, so the text reads "DELETE  FROM T WHERE
			// ID = 5".
			query.append(SQL_FROM).append(tableName);
			query.append(SQL_WHERE).append(primaryKey).append(SQL_EQUALS);
			if (id instanceof String)
			{
				query.append(QUOTE).append(((String) id).replace("'", "''"))
				        .append(QUOTE);
			}
			else
			{
				query.append(id);
			}
			stmt = DBUtil.prepareStatement(con, query.toString());

			// The result is the number of rows the database reports as deleted.
			rowCount = DBUtil.executeUpdate(stmt, query.toString());
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		finally
		{
			DBUtil.closeStatement(stmt);
		}
		return rowCount;
	}

	/**
	 * This method deletes a object from the specified table, restricted by
	 * additional column conditions.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table to be accessed.
	 * @param primaryKey
	 *            Name of the primary id of the table.
	 * @param id
	 *            Id of the item/record.
	 * @param customCondition
	 *            Map of column names to values that must also match.
	 * @return int Number of records deleted.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	public int deleteObject(Connection con, String tableName, String primaryKey,
	        Object id, Map<String, Object> customCondition)
	                throws ProfileException
	{
		final String thisMethod = "GenericAdapter.deleteObject";

		Profile.isInitialized();

		if (primaryKey != null && id != null)
		{
			;
		}
		else
		{
			throw new ProfileException(
			        thisMethod,
			        8652,
			        "The specified " + tableName
			                + " primary key or objectId is null");
		}
		int rowCount = 0;
		PreparedStatement stmt = null;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append(SQL_DELETE);
			query.append(SQL_FROM).append(tableName);
			query.append(SQL_WHERE).append(primaryKey).append(SQL_EQUALS);
			if (id instanceof String)
			{
				query.append(QUOTE).append(((String) id).replace("'", "''"))
				        .append(QUOTE);
			}
			else
			{
				query.append(id);
			}
			// customCondition must not be null because it is iterated without a check; each entry
			// adds AND col = value, so {STATUS="A"} appends " AND STATUS = 'A'".
			for (Map.Entry<String, Object> entry : customCondition.entrySet())
			{
				query.append(SQL_AND).append(entry.getKey()).append(SQL_EQUALS);
				// Condition values are formatted the same way as the id: strings quoted with
				// quotes doubled, anything else through toString.
				if (entry.getValue() instanceof String)
				{
					query.append(QUOTE)
					        .append(((String) entry.getValue()).replace("'", "''"))
					        .append(QUOTE);
				}
				else
				{
					query.append(entry.getValue());
				}
			}
			stmt = DBUtil.prepareStatement(con, query.toString());

			rowCount = DBUtil.executeUpdate(stmt, query.toString());
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		finally
		{
			DBUtil.closeStatement(stmt);
		}
		return rowCount;
	}

	/**
	 * This method returns count of the specified records in the table.
	 * 
	 * @return int Number of records in the table.
	 */
	public int getObjectCount(Connection con, String tableName,
	        String primaryKey, Object id) throws ProfileException
	{
		final String thisMethod = "GenericAdapter.getObjectById";
		Profile.isInitialized();

		if (primaryKey != null && id != null)
		{
			;
		}
		else
		{
			throw new ProfileException(
			        thisMethod,
			        8657,
			        "The specified " + tableName
			                + " primary key or objectId is null");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append(SQL_SELECT);
			// Builds for example "SELECT COUNT(*) FROM T WHERE ID = 'x'".
			query.append("COUNT(").append(STAR).append(")");
			query.append(SQL_FROM).append(tableName);

			if (primaryKey != null && id != null)
			{
				query.append(SQL_WHERE).append(primaryKey).append(SQL_EQUALS);
				if (id instanceof String)
				{
					query.append(QUOTE).append(((String) id).replace("'", "''"))
					        .append(QUOTE);
				}
				else
				{
					query.append(id);
				}
			}
			stmt = DBUtil.prepareStatement(con, query.toString());
			rs = DBUtil.executeQuery(stmt, query.toString());

			// COUNT returns a single row; the loop keeps its first column, and count stays 0 if no
			// row comes back.
			while (rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		finally
		{
			// The count has already been read, so both the statement and the result set are closed
			// here, unlike in the select methods.
			DBUtil.closeAll(stmt, rs);
		}
		return count;
	}

	/**
	 * This method updates records for each of the given ids in the specified
	 * table.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table to be accessed.
	 * @param primaryKey
	 *            Name of the primary id of the table.
	 * @param columns
	 *            Map of column names to the values to be updated.
	 * @param ids
	 *            Id values of the records to be updated.
	 * @return int Number of records updated.
	 * @throws ProfileException
	 *             if operation fails
	 */
	public int modifyObjects(Connection con, String tableName,
	        String primaryKey, Map<String, Object> columns, ArrayList<Object> ids)
	                throws ProfileException
	{
		int rowCount = 0;

		// Each id gets its own modifyObject call and its own statement; this method does no commit
		// or rollback, so an exception stops the loop and updates already executed stay as they
		// are.
		for (Object id : ids)
		{
			// The total is the sum of each call's update count, for example 1 + 1 + 0 = 2 for
			// three ids where one matched no row.
			rowCount += modifyObject(con, tableName, primaryKey, columns, id);
		}
		return rowCount;
	}

	/**
	 * This method updates records for an object/item in the specified table.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table to be accessed.
	 * @param primaryKey
	 *            Name of the primary id of the table.
	 * @param columns
	 *            Map of column names to the values to be updated.
	 * @param id
	 *            Id value of the records to be updated.
	 * @return int Number of records updated.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	@Override
	public int modifyObject(Connection con, String tableName, String primaryKey,
	        Map<String, Object> columns, Object id) throws ProfileException
	{
		final String thisMethod = "GenericAdapter.modifyObject";
		Profile.isInitialized();

		// columns must not be null because isEmpty is called on it; the key name and the id are
		// needed for the WHERE clause.
		if (primaryKey != null && !columns.isEmpty() && id != null)
		{
			;
		}
		else
		{
			throw new ProfileException(
			        thisMethod,
			        8651,
			        "The specified " + tableName + " has invalid parameters");
		}
		PreparedStatement stmt = null;
		int rowCount = 0;

		try
		{
			/*
			 * If the primary key column is passed in the column list, split it
			 * out.
			 */
			boolean primaryKeyAvailable = false;
			if (primaryKey != null && !primaryKey.isEmpty())
			{
				primaryKeyAvailable = true;
			}
			StringBuilder query = new StringBuilder();
			query.append(SQL_UPDATE);
			// A null or empty table name returns 0 without preparing or running anything.
			if (tableName != null && !tableName.isEmpty())
			{
				;
			}
			else
			{
				return rowCount;
			}

			query.append(tableName).append(" SET ");
			int count = 1;
			// Set once at least one column is written to SET; if every entry is skipped, no
			// statement runs and 0 is returned.
			boolean modify = false;
			for (Map.Entry<String, Object> entry : columns.entrySet())
			{
				if (entry.getKey() != null && !entry.getKey().isEmpty()
				        && entry.getValue() != null)
				{
					if (primaryKeyAvailable)
					{
						if (entry.getKey().equalsIgnoreCase(primaryKey))
						{
							continue;
						}
						query.append(entry.getKey());
						query.append("=?");
						// The separator rule is the same as in addObject; for {NAME="x", AGE=5},
						// key ID and id 7 the final text is "UPDATE T SET NAME=?, AGE=? WHERE ID =
						// 7".
						if (count < columns.size())
						{
							query.append(", ");
						}
						modify = true;
					}
					else
					{
						query.append(entry.getKey());
						query.append("=?");
						if (count < columns.size())
						{
							query.append(", ");
						}
						modify = true;
					}
				}
				count++;
			}
			if (modify)
			{
				if (query != null && query.length() > 0
				        && query.toString().endsWith(", "))
				{
					// Removes the comma of a trailing ", " left when the last map entries were
					// skipped.
					query = query.deleteCharAt(query.lastIndexOf(", "));
				}
				// The id is written into the text, not bound, so the only placeholders are the SET
				// columns.
				query.append(SQL_WHERE).append(primaryKey).append(SQL_EQUALS);
				if (id instanceof String)
				{
					query.append(QUOTE).append(((String) id).replace("'", "''"))
					        .append(QUOTE);
				}
				else
				{
					query.append(id);
				}

				stmt = DBUtil.prepareStatement(con, query.toString());

				int idx = 1;

				// The binding pass repeats the skip rules of the text pass so the values line up
				// one to one with the ?s.
				for (Map.Entry<String, Object> entry : columns.entrySet())
				{
					if (entry.getKey() != null && !entry.getKey().isEmpty()
					        && entry.getValue() != null)
					{
						if (primaryKeyAvailable)
						{
							if (entry.getKey().equalsIgnoreCase(primaryKey))
							{
								continue;
							}
						}
						// Dates and Calendars become Timestamps, "NULL" strings become empty
						// strings, other strings go through Profile.setStatementString, and
						// everything else goes through setObject.
						if (entry.getValue() instanceof Date)
						{
							stmt.setObject(idx++,
							        new Timestamp(
							                ((Date) entry.getValue()).getTime()));
						}
						else if (entry.getValue() instanceof Calendar)
						{
							stmt.setObject(idx++,
							        new Timestamp(
							                ((Calendar) entry.getValue())
							                        .getTime().getTime()));
						}
						else if (entry.getValue() instanceof String
						        && NULL.equalsIgnoreCase(
						                (String) entry.getValue()))
						{
							stmt.setObject(idx++, "");
						}
						else if (entry.getValue() instanceof String)
						{
							idx = Profile.setStatementString(stmt, idx,
							        (String) entry.getValue(), entry.getKey(),
							        false);
						}
						else
						{
							stmt.setObject(idx++, entry.getValue());
						}
					}
				}
				// Reports the number of rows the database updated.
				rowCount = DBUtil.executeUpdate(stmt, query.toString());
			}
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		finally
		{
			DBUtil.closeStatement(stmt);
		}
		return rowCount;
	}

	/**
	 * This method updates records for an object/item in the specified table,
	 * restricted by additional column conditions.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table to be accessed.
	 * @param primaryKey
	 *            Name of the primary id of the table.
	 * @param columns
	 *            Map of column names to the values to be updated.
	 * @param id
	 *            Id value of the records to be updated.
	 * @param conditions
	 *            Map of column names to values that must also match.
	 * @return int Number of records updated.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	@Override
	public int modifyObject(Connection con, String tableName, String primaryKey,
	        Map<String, Object> columns, Object id,
	        Map<String, Object> conditions) throws ProfileException
	{
		final String thisMethod = "GenericAdapter.modifyObject";
		Profile.isInitialized();

		// Same argument rules as the single-condition version; conditions is iterated later
		// without a check, so it must not be null.
		if (primaryKey != null && !columns.isEmpty() && id != null)
		{
			;
		}
		else
		{
			throw new ProfileException(
			        thisMethod,
			        8651,
			        "The specified " + tableName + " has invalid parameters");
		}
		PreparedStatement stmt = null;
		int rowCount = 0;

		try
		{
			/*
			 * If the primary key column is passed in the column list, split it
			 * out.
			 */
			boolean primaryKeyAvailable = false;
			if (primaryKey != null && !primaryKey.isEmpty())
			{
				primaryKeyAvailable = true;
			}
			StringBuilder query = new StringBuilder();
			query.append(SQL_UPDATE);
			// Unlike the other modifyObject, this version does not check tableName for null or
			// empty.
			query.append(tableName).append(" SET ");
			int count = 1;
			for (Map.Entry<String, Object> entry : columns.entrySet())
			{
				if (entry.getKey() != null && !entry.getKey().isEmpty()
				        && entry.getValue() != null)
				{
					if (primaryKeyAvailable)
					{
						if (entry.getKey().equalsIgnoreCase(primaryKey))
						{
							continue;
						}
						query.append(entry.getKey());
						query.append("=?");
						if (count < columns.size())
						{
							query.append(", ");
						}
					}
					else
					{
						query.append(entry.getKey());
						query.append("=?");
						if (count < columns.size())
						{
							query.append(", ");
						}
					}
				}
				count++;
			}

			// Strips the comma of a trailing separator left by skipped entries, as in the other
			// update.
			if (query != null && query.length() > 0
			        && query.toString().endsWith(", "))
			{
				query = query.deleteCharAt(query.lastIndexOf(", "));
			}
			query.append(SQL_WHERE).append(primaryKey).append(SQL_EQUALS);
			if (id instanceof String)
			{
				query.append(QUOTE).append(((String) id).replace("'", "''"))
				        .append(QUOTE);
			}
			else
			{
				query.append(id);
			}
			// Each extra condition is appended after the id match with AND, so {STATUS="A"} gives
			// "... WHERE ID = 7 AND STATUS = 'A'"; these values are written into the text, not
			// bound.
			for (Map.Entry<String, Object> entry : conditions.entrySet())
			{
				query.append(SQL_AND).append(entry.getKey()).append(SQL_EQUALS);
				if (entry.getValue() instanceof String)
				{
					query.append(QUOTE)
					        .append(((String) entry.getValue()).replace("'", "''"))
					        .append(QUOTE);
				}
				else
				{
					query.append(entry.getValue());
				}
			}
			stmt = DBUtil.prepareStatement(con, query.toString());

			int idx = 1;
			// Placeholders appear only in SET, so binding walks columns alone, with the same skip
			// rules as the text pass.
			for (Map.Entry<String, Object> entry : columns.entrySet())
			{
				if (entry.getKey() != null && !entry.getKey().isEmpty()
				        && entry.getValue() != null)
				{
					if (primaryKeyAvailable)
					{
						if (entry.getKey().equalsIgnoreCase(primaryKey))
						{
							continue;
						}
					}
					if (entry.getValue() instanceof java.util.Date)
					{
						stmt.setObject(idx++, new Timestamp(
						        (((java.util.Date) entry.getValue())).getTime()));
					}
					else if (entry.getValue() instanceof java.util.Calendar)
					{
						stmt.setObject(idx++,
						        new Timestamp(
						                ((Calendar) entry.getValue()).getTime()
						                        .getTime()));
					}
					else if (entry.getValue() instanceof String
					        && NULL.equalsIgnoreCase((String) entry.getValue()))
					{
						stmt.setObject(idx++, "");
					}
					else if (entry.getValue() instanceof String)
					{
						idx = Profile.setStatementString(stmt, idx,
						        (String) entry.getValue(), entry.getKey(),
						        false);
					}
					else
					{
						stmt.setObject(idx++, entry.getValue());
					}
				}
			}

			// The count covers only rows matching both the id and every extra condition.
			rowCount = DBUtil.executeUpdate(stmt, query.toString());
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		finally
		{
			DBUtil.closeStatement(stmt);
		}
		return rowCount;
	}

	/**
	 * This method retrieves all columns for the given conditions on the columns
	 * and assigns the same into a ResultSetWrapper object.
	 * 
	 * @param con
	 *            The connection to use for the query.
	 * @param tableName
	 *            Name of the table for which records are to be fetched.
	 * @param selColumns
	 *            List of columns to select in the query, if null or empty use
	 *            *.
	 * @param columns
	 *            Map contains combination of columns and values to create
	 *            condition/filter..
	 * @return ResultSetWrapper Set ResultSetWrapper result object.
	 * @throws ProfileException
	 *             if any error occurs
	 */
	@Override
	public ResultSetWrapper getObjectByFieldValue(Connection con,
	        String tableName, List<String> selColumns,
	        Map<String, Object> columns) throws ProfileException
	{
		final String thisMethod = "GenericAdapter.getObjectByFieldValue";
		Profile.isInitialized();

		if (tableName == null)
		{
			throw new ProfileException(
			        thisMethod,
			        8654,
			        "TableName cannot be null");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSetWrapper rsw = null;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append(SQL_SELECT);
			if (selColumns != null && !selColumns.isEmpty())
			{
				int count = 1;
				for (String selCol : selColumns)
				{
					query.append(selCol);
					if (count < selColumns.size())
					{
						query.append(COMMA);
					}
					count++;
				}
			}
			else
			{
				query.append(STAR);
			}
			query.append(SQL_FROM).append(tableName);
			// "1=1" lets every condition begin with AND; with an empty map the query selects all
			// rows.
			query.append(SQL_WHERE).append("1=1");
			List<String> stringValues = new ArrayList<String>();
			// columns must not be null, since it is iterated without a check.
			for (Map.Entry<String, Object> entry : columns.entrySet())
			{
				query.append(SQL_AND).append(entry.getKey()).append(SQL_EQUALS);
				// Dates and Calendars are written as quoted literal text in MM/dd/yyyy HH:mm:ss
				// form, with a new SimpleDateFormat made for each value.
				if (entry.getValue() instanceof java.util.Date)
				{
					DateFormat dateFormat = new SimpleDateFormat(
					        "MM/dd/yyyy HH:mm:ss");
					String strDate = dateFormat
					        .format((java.util.Date) entry.getValue());
					query.append(QUOTE).append(strDate).append(QUOTE);
				}
				else if (entry.getValue() instanceof java.util.Calendar)
				{
					DateFormat dateFormat = new SimpleDateFormat(
					        "MM/dd/yyyy HH:mm:ss");
					Calendar cal = (Calendar) entry.getValue();
					String strDate = dateFormat.format(cal.getTime());
					query.append(QUOTE).append(strDate).append(QUOTE);
				}
				else if (entry.getValue() instanceof String
				        && NULL.equalsIgnoreCase((String) entry.getValue()))
				{
					// The value is written as the quoted string 'NULL', so the column is compared
					// with that text.
					query.append(QUOTE).append(entry.getValue()).append(QUOTE);
				}
				else if (entry.getValue() instanceof String)
				{
					// Ordinary strings become ? placeholders, and their values are queued in the
					// same order as the ?s appear.
					query.append("?");
					stringValues.add((String) entry.getValue());
				}
				else
				{
					// Other values, such as numbers, are written directly through toString.
					query.append(entry.getValue());
				}
			}
			stmt = DBUtil.prepareStatement(con, query.toString());
			int idx = 1;
			// Binds the queued strings from index 1 upward; for {NAME="x", AGE=5} the text is
			// "SELECT * FROM T WHERE 1=1 AND NAME = ? AND AGE = 5", with "x" bound to parameter 1.
			for (String value : stringValues)
			{
				stmt.setString(idx++, value);
			}
			rs = DBUtil.executeQuery(stmt, query.toString());

			// The statement and result set stay open inside the wrapper for the caller to read and
			// close.
			rsw = new ResultSetWrapper();
			rsw.setStatement(stmt);
			rsw.setRset(rs);
		}
		catch (Exception ex)
		{
			Profile.handleError(ex, thisMethod);
		}
		return rsw;
	}
}
