/*
 * initialize must run before the adapters use the profile layer. It parses the extended-column
 * settings into a map keyed by lower-cased table name and publishes it together with the
 * initialized flag. A search query is built by threading a bAdded flag through successive
 * appendSQL* calls: the first condition writes " where " and later ones write " and ". The
 * statement is then filled by calling the matching setStatement* methods in the same order, each
 * taking and returning the next parameter index. dbEncrypt and dbDecrypt derive an AES key and a
 * MAC key from the configured secret and cache the pair until the secret changes.
 */
package com.galtezo.efs.adapters.profile.util;

import com.galtezo.beans.ExtendABean;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the profile adapters: initialization state, error handling, value
 * conversions, and the building and binding of search SQL.
 * <p>
 * Every appendSQL* method and the matching setStatement* method apply the same rule for whether
 * a value takes part, so the placeholders appended and the values bound stay in step: a string
 * takes part when it is not blank, an int when it is not negative, a comma-separated list of ints
 * when it holds at least one such int, and a date when it is not null. Outside a search (the last
 * boolean false) every value is bound, null as SQL NULL.
 * <p>
 * Extended columns are extra table columns, listed per table in the settings under
 * {@value #SETTING_EXTENDED_COLUMNS} (a map of table name to comma-separated column names). Their
 * values travel in an {@link ExtendABean} under the upper-cased column name.
 * <p>
 * dbEncrypt and dbDecrypt use the secret under {@value #ENCRYPTION_KEY_PROPERTY} in the common
 * encryption properties. The encryption is deterministic, so encrypted values can be searched
 * for. Without a secret, values pass through unchanged.
 */
public final class Profile {

    private static final Logger logger = LoggerFactory.getLogger(Profile.class);

    /** Settings key of the map of table name to its extended columns. */
    public static final String SETTING_EXTENDED_COLUMNS = "ExtendedColumns";

    /** Key of the secret in the common encryption properties. */
    public static final String ENCRYPTION_KEY_PROPERTY = "db.encryption.key";

    /** Key in the extra map of the maximum number of rows to return; absent or 0 means no limit. */
    public static final String EXTRA_MAX_ROWS = "MAX_ROWS";

    /** Value of convertToInt for a missing or non-numeric value. */
    public static final int INVALID_ID = -1;

    /** Encryption type of setStatementString: a one-way hash salted with the given ID. */
    public static final int ENCRYPTION_ONE_WAY_HASH = 1;

    /**
     * Code carried only by the exception from isInitialized.
     */
    private static final int ERROR_NOT_INITIALIZED = 1;
    /**
     * Code for wrapped exceptions, bad date text and encryption failures.
     */
    private static final int ERROR_GENERAL = 2;

    /**
     * Tried in order. Because a pattern must consume the whole text, the forms with time and
     * without time never steal each other's input.
     */
    private static final String[] DATE_PATTERNS = { "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };

    /**
     * Set once by initialize and never reset. It is volatile so that other threads see it.
     */
    private static volatile boolean initialized = false;
    /**
     * Never null, because the setter substitutes an empty object. Until a secret is set,
     * encryption passes values through.
     */
    private static volatile Properties commonEncryptionConfigProp = new Properties();
    /**
     * Replaced as a whole by initialize, so readers see either the old map or the new one. Before
     * initialize, every extended-column helper works on an empty list.
     */
    private static volatile Map<String, List<String>> extendedColumns = Collections.emptyMap();

    /**
     * Guarded by the synchronized getKeys. The keys are rebuilt only when the secret text differs
     * from this one.
     */
    private static String cachedSecret;
    private static byte[][] cachedKeys;

    /**
     * No instances; all members are static.
     */
    private Profile() {
    }

    // ------------------------------------------------------------------ initialization

    /**
     * Sets the encryption properties. The object is kept, not copied, so later updates to it are
     * seen.
     */
    public static void setCommonEncryptionConfigProp(Properties properties) {
        // Passing null disables encryption instead of leaving a null that getKeys would
        // dereference.
        commonEncryptionConfigProp = properties != null ? properties : new Properties();
    }

    /**
     * Reads the extended columns from the settings and marks the profile layer initialized.
     */
    public static void initialize(String poolName, String dbType, String dbName, String user, HashMap settings)
            throws ProfileException {
        // Filled locally and published in one assignment below, so no thread sees a half-built
        // map.
        Map<String, List<String>> columns = new HashMap<String, List<String>>();
        // Null settings, a missing key or a value that is not a Map all give no extended columns.
        Object configured = settings != null ? settings.get(SETTING_EXTENDED_COLUMNS) : null;
        if (configured instanceof Map) {
            for (Object entryObj : ((Map<?, ?>) configured).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObj;
                List<String> names = new ArrayList<String>();
                // Blank entries are dropped. Example: "ext_a, ext_b,," gives [ext_a, ext_b].
                for (String name : String.valueOf(entry.getValue()).split(",")) {
                    if (!name.trim().isEmpty()) {
                        names.add(name.trim());
                    }
                }
                // Table names are trimmed and lower-cased with Locale.ROOT, so lookups ignore
                // case. Two keys that differ only in case collapse into one, and the last one
                // iterated wins. Column names keep their case.
                columns.put(String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT),
                        Collections.unmodifiableList(names));
            }
        }
        // The map is assigned before the volatile flag is set, so a thread that sees initialized
        // as true also sees these columns.
        extendedColumns = columns;
        initialized = true;
        logger.info("Profile initialized: pool={}, dbType={}, dbName={}, user={}, extended columns={}", poolName,
                dbType, dbName, user, columns);
    }

    /**
     * Returns true once initialize has run, and throws otherwise.
     */
    public static boolean isInitialized() throws ProfileException {
        // The method never returns false, so callers use it as a guard and rely on the exception.
        if (!initialized) {
            throw new ProfileException("Profile.isInitialized", ERROR_NOT_INITIALIZED,
                    "The profile layer is not initialized");
        }
        return true;
    }

    // ------------------------------------------------------------------ errors

    /**
     * Rethrows a ProfileException unchanged and wraps any other exception in one.
     */
    public static void handleError(Exception ex, String where) throws ProfileException {
        // A ProfileException keeps its original code and where.
        if (ex instanceof ProfileException) {
            throw (ProfileException) ex;
        }
        // Logged at debug level only, with where as the message.
        logger.debug(where, ex);
        // The message is the exception's toString. The method always throws, but it is declared
        // void, so callers still need a return or throw after it to satisfy the compiler.
        throw new ProfileException(where, ERROR_GENERAL, String.valueOf(ex), ex);
    }

    /**
     * Throws a ProfileException with the given message and code.
     */
    public static void handleError(String where, String message, int code) throws ProfileException {
        // Always throws, with no cause.
        throw new ProfileException(where, code, message);
    }

    /**
     * Throws a ProfileException with the given message and code, caused by ex.
     */
    public static void handleError(Exception ex, String where, String message, int code) throws ProfileException {
        // Unlike the two-argument form, this wraps even a ProfileException and uses the caller's
        // code instead of ERROR_GENERAL.
        logger.debug(where, ex);
        throw new ProfileException(where, code, message, ex);
    }

    // ------------------------------------------------------------------ conversions

    /**
     * Converts a date, calendar or date string to a java.sql.Date that keeps the time of day.
     * Null and blank strings give null.
     */
    public static java.sql.Date convertToDate(Object value) throws ProfileException {
        // java.sql.Date only wraps the milliseconds, so the time of day parsed from the text
        // survives the conversion.
        Long millis = toMillis(value, "Profile.convertToDate");
        return millis == null ? null : new java.sql.Date(millis);
    }

    /**
     * Converts a date, calendar or date string to a Timestamp. Null and blank strings give null.
     */
    public static Timestamp convertToTimestamp(Object value) throws ProfileException {
        // A Timestamp is returned as the same object, so its nanoseconds are kept; every other
        // input goes through milliseconds.
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        Long millis = toMillis(value, "Profile.convertToTimestamp");
        return millis == null ? null : new Timestamp(millis);
    }

    /**
     * Gives null for null or blank input. Any java.util.Date, including its SQL subclasses, or a
     * Calendar is used directly. Everything else is parsed from its toString.
     */
    private static Long toMillis(Object value, String where) throws ProfileException {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        // Other objects, such as a Long, are parsed as text, so a plain number matches no pattern
        // and throws.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            // A new format is made on each pass because SimpleDateFormat keeps state and is not
            // thread-safe. It uses the JVM default time zone and locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            java.util.Date parsed = format.parse(text, position);
            // The parse position must reach the end of the text, so trailing characters make the
            // pattern fail and the next one is tried.
            if (parsed != null && position.getIndex() == text.length()) {
                return parsed.getTime();
            }
        }
        // Reached only when no pattern matches the whole text.
        throw new ProfileException(where, ERROR_GENERAL, "Invalid date: " + text);
    }

    /**
     * Parses an int, giving {@link #INVALID_ID} for a missing or non-numeric value.
     */
    public static int convertToInt(String value) {
        if (value == null) {
            return INVALID_ID;
        }
        try {
            // Surrounding spaces are ignored, so " 42 " gives 42.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return INVALID_ID;
        }
    }

    /**
     * An ID is valid when it is not negative; negative values stand for "no ID".
     */
    public static boolean isValidId(int id) {
        // Zero counts as a valid ID.
        return id >= 0;
    }

    /**
     * Returns the date one day later, or null for null.
     */
    public static java.sql.Date getNextDay(java.sql.Date date) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone. Adding a calendar day keeps the wall-clock time even across
        // a daylight-saving change, where adding a fixed number of milliseconds would shift it.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    /**
     * Reads a string column; throws when the result set has no such column.
     */
    public static String getRSString(ResultSet rs, String column) throws SQLException {
        return rs.getString(column);
    }

    /**
     * True when the extra map asks for a row limit.
     */
    public static boolean useMaxRows(Map extra) {
        // Negative limits count as no limit, because getMaxRowCount clamps them to 0.
        return getMaxRowCount(extra) > 0;
    }

    /**
     * The row limit under {@link #EXTRA_MAX_ROWS} in the extra map, or 0 when none is given.
     */
    public static int getMaxRowCount(Map extra) {
        Object value = extra != null ? extra.get(EXTRA_MAX_ROWS) : null;
        if (value instanceof Number) {
            // Example: an Integer -5 gives 0 and an Integer 50 gives 50.
            return Math.max(0, ((Number) value).intValue());
        }
        // Text is parsed with convertToInt, so "50" gives 50 and "abc" gives -1, which is clamped
        // to 0.
        return value != null ? Math.max(0, convertToInt(value.toString())) : 0;
    }

    // ------------------------------------------------------------------ SQL building

    public static boolean appendSQLSelectString(StringBuffer sql, String column, String value, boolean bAdded) {
        // Exact match with no case change and no prefix.
        return appendSQLSelectString(sql, "", column, value, false, false, bAdded, false);
    }

    public static boolean appendSQLSelectString(StringBuffer sql, String column, String value, boolean useLike,
            boolean bAdded) {
        return appendSQLSelectString(sql, "", column, value, useLike, false, bAdded, false);
    }

    public static boolean appendSQLSelectString(StringBuffer sql, String prefix, String column, String value,
            boolean useLike, boolean lowerCase, boolean bAdded) {
        return appendSQLSelectString(sql, prefix, column, value, useLike, lowerCase, bAdded, false);
    }

    /**
     * Appends "prefix.column = ?" (or "like ?") for a non-blank value, with " and " when a
     * condition was already added and " where " otherwise. lowerCase and upperCase compare the
     * lower or upper-cased column. Returns whether a condition has been added so far.
     */
    public static boolean appendSQLSelectString(StringBuffer sql, String prefix, String column, String value,
            boolean useLike, boolean lowerCase, boolean bAdded, boolean upperCase) {
        // Skipping a blank value here matches bindString, which skips the same value when search
        // is true. This keeps placeholders and bindings aligned.
        if (isBlank(value)) {
            return bAdded;
        }
        // The prefix is joined to the column without a separator, so an alias is passed with its
        // dot; for example, "u." and "name" give "u.name".
        String name = prefix + column;
        // With both flags set the result is upper(lower(col)). bindString applies the same two
        // steps in the same order, so the value is bound upper-cased.
        if (lowerCase) {
            name = "lower(" + name + ")";
        }
        if (upperCase) {
            name = "upper(" + name + ")";
        }
        // Example: with bAdded false and useLike true, " where name like ?" is appended and true
        // is returned, so the next call writes " and ".
        sql.append(bAdded ? " and " : " where ").append(name).append(useLike ? " like ?" : " = ?");
        return true;
    }

    public static boolean appendSQLSelectInt(StringBuffer sql, String column, int value, boolean bAdded) {
        return appendSQLSelectInt(sql, "", column, value, bAdded);
    }

    /**
     * Appends "prefix.column = ?" for a non-negative value.
     */
    public static boolean appendSQLSelectInt(StringBuffer sql, String prefix, String column, int value,
            boolean bAdded) {
        // Negative values are skipped and 0 is kept, as in setStatementInt with search set.
        if (!isValidId(value)) {
            return bAdded;
        }
        sql.append(bAdded ? " and " : " where ").append(prefix).append(column).append(" = ?");
        return true;
    }

    public static boolean appendSQLSelectInt(StringBuffer sql, String column, String values, boolean bAdded) {
        return appendSQLSelectInt(sql, "", column, values, bAdded);
    }

    /**
     * Appends "prefix.column = ?" for one int, or "prefix.column in (?, ...)" for a comma-separated
     * list such as "5,8,". Nothing is appended when the list holds no valid ID.
     */
    public static boolean appendSQLSelectInt(StringBuffer sql, String prefix, String column, String values,
            boolean bAdded) {
        // Example: "5,8," gives " where col in (?, ?)", "7" gives " where col = ?", and ",-1,x"
        // appends nothing. Duplicates are kept, so "5,5" gets two placeholders.
        List<Integer> tokens = splitInts(values);
        if (tokens.isEmpty()) {
            return bAdded;
        }
        sql.append(bAdded ? " and " : " where ").append(prefix).append(column);
        if (tokens.size() == 1) {
            sql.append(" = ?");
        } else {
            sql.append(" in (").append(placeholders(tokens.size())).append(")");
        }
        return true;
    }

    /**
     * Appends "column op ?" for a non-null date.
     */
    public static boolean appendSQLSelectDate(StringBuffer sql, String column, java.sql.Date value, String operator,
            boolean bAdded) {
        // There is no prefix parameter, so the column carries any alias. The operator text, such
        // as ">=", is written as given.
        if (value == null) {
            return bAdded;
        }
        sql.append(bAdded ? " and " : " where ").append(column).append(' ').append(operator).append(" ?");
        return true;
    }

    /**
     * Appends " and column = ?" for each extended column of the table that has a value in the bean.
     * The SQL must already hold a where clause.
     */
    public static void appendSQLSelectColumns(StringBuffer sql, String table, ExtendABean bean) {
        // Walks the same configured column list with the same hasValue test as setStatementValues,
        // so a search binding with search set to true fills exactly these placeholders. Bean keys
        // are the upper-cased column names.
        for (String column : getExtendedColumns(table)) {
            if (hasValue(bean.get(beanKey(column)))) {
                sql.append(" and ").append(column).append(" = ?");
            }
        }
    }

    /**
     * Appends ", column = ?" for each extended column of the table that has a value in the bean.
     */
    public static void appendSQLUpdateColumns(StringBuffer sql, String table, ExtendABean bean) {
        // Assumes at least one SET assignment is already written. The caller binds these columns
        // with setStatementValues and search set to true, so that empty columns are skipped here
        // and there alike.
        for (String column : getExtendedColumns(table)) {
            if (hasValue(bean.get(beanKey(column)))) {
                sql.append(", ").append(column).append(" = ?");
            }
        }
    }

    /**
     * Appends ", column" for each extended column of the table to an open insert column list. With
     * closeStatement, also closes the list and appends the values clause with one placeholder per
     * column, those already listed included.
     */
    public static void appendSQLInsertColumns(StringBuffer sql, String table, boolean closeStatement) {
        // Example: "insert into t (id, name" with extended column ext_a and closeStatement set
        // becomes "insert into t (id, name, ext_a) values (?, ?, ?)".
        List<String> columns = getExtendedColumns(table);
        for (String column : columns) {
            sql.append(", ").append(column);
        }
        if (closeStatement) {
            // Counts every name after the last "(", so the column list must contain no parenthesis
            // of its own.
            String listed = sql.substring(sql.lastIndexOf("(") + 1);
            int count = listed.trim().isEmpty() ? 0 : listed.split(",").length;
            // Without closeStatement, the caller closes the list and writes the values clause.
            // Binding with setStatementValues and search set to false gives every column a value,
            // NULL when it is missing, matching a placeholder per column.
            sql.append(") values (").append(placeholders(count)).append(")");
        }
    }

    // ------------------------------------------------------------------ binding

    public static int setStatementString(PreparedStatement stmt, int idx, String value, String column,
            boolean search) throws SQLException {
        // Plain binding with no case change, like clause or hashing. encryptionType 0 means no
        // hash.
        return bindString(stmt, idx, value, column, false, false, search, false, 0, 0);
    }

    public static int setStatementString(PreparedStatement stmt, int idx, String value, String column,
            boolean useLike, boolean search) throws SQLException {
        return bindString(stmt, idx, value, column, useLike, false, search, false, 0, 0);
    }

    public static int setStatementString(PreparedStatement stmt, int idx, String value, String column,
            boolean useLike, boolean lowerCase, boolean search) throws SQLException {
        return bindString(stmt, idx, value, column, useLike, lowerCase, search, false, 0, 0);
    }

    /**
     * Binds the value, hashed with the ID as salt when encryptionType is
     * {@link #ENCRYPTION_ONE_WAY_HASH}.
     */
    public static int setStatementString(PreparedStatement stmt, int idx, String value, String column,
            boolean search, int id, int encryptionType) throws SQLException {
        // The ID is used only as the salt of the hash. With any other encryptionType the value is
        // bound as given.
        return bindString(stmt, idx, value, column, false, false, search, false, id, encryptionType);
    }

    public static int setStatementString(PreparedStatement stmt, int idx, String value, String column,
            boolean useLike, boolean lowerCase, boolean search, boolean upperCase) throws SQLException {
        return bindString(stmt, idx, value, column, useLike, lowerCase, search, upperCase, 0, 0);
    }

    /**
     * Identical to the full bindString call. The "%" suffix still depends on useLike, not on the
     * method name.
     */
    public static int setStatementLikeString(PreparedStatement stmt, int idx, String value, String column,
            boolean useLike, boolean lowerCase, boolean search, boolean upperCase, int id, int encryptionType)
            throws SQLException {
        return bindString(stmt, idx, value, column, useLike, lowerCase, search, upperCase, id, encryptionType);
    }

    /**
     * Binds a string the way the matching appendSQLSelectString call compares it: lower or upper
     * cased as asked, hashed when asked, and followed by "%" for a like comparison. Returns the
     * next parameter index.
     */
    private static int bindString(PreparedStatement stmt, int idx, String value, String column, boolean useLike,
            boolean lowerCase, boolean search, boolean upperCase, int id, int encryptionType) throws SQLException {
        // The skip happens only in a search. Outside one, a blank but non-null string is still
        // bound, unchanged apart from any case change, hash or suffix.
        if (search && isBlank(value)) {
            return idx;
        }
        if (value == null) {
            // Only reached outside a search, where null becomes SQL NULL.
            stmt.setNull(idx, Types.VARCHAR);
            return idx + 1;
        }
        String bound = value;
        // Java case mapping uses the default locale here.
        if (lowerCase) {
            bound = bound.toLowerCase();
        }
        if (upperCase) {
            bound = bound.toUpperCase();
        }
        // The hash is taken after the case change and before any "%". Example: value "Ab",
        // lowerCase set and id 7 bind the hash of "7:ab".
        if (encryptionType == ENCRYPTION_ONE_WAY_HASH) {
            bound = doOneWayHash(bound, String.valueOf(id));
        }
        if (useLike) {
            // Only a trailing "%" is added, making a prefix match; for example, "smi" matches
            // "smith".
            bound = bound + "%";
        }
        try {
            stmt.setString(idx, bound);
        } catch (SQLException e) {
            // Rethrown with the column name so a failed bind can be traced to its column; the
            // original exception is kept as the cause.
            throw new SQLException("Cannot bind column " + column + ": " + e.getMessage(), e);
        }
        // Callers chain the result, as in idx = setStatementString(stmt, idx, ...), so skipped
        // values do not leave gaps.
        return idx + 1;
    }

    /**
     * Binds an int; in a search, negative values are skipped.
     */
    public static int setStatementInt(PreparedStatement stmt, int idx, int value, boolean search)
            throws SQLException {
        // Outside a search a negative value such as -1 is bound as that number, not as NULL.
        if (search && !isValidId(value)) {
            return idx;
        }
        stmt.setInt(idx, value);
        return idx + 1;
    }

    /**
     * Binds each valid ID of a comma-separated list; a list without one is skipped in a search and
     * bound as NULL otherwise.
     */
    public static int setStatementInt(PreparedStatement stmt, int idx, String values, boolean search)
            throws SQLException {
        List<Integer> tokens = splitInts(values);
        if (tokens.isEmpty()) {
            if (search) {
                return idx;
            }
            // Outside a search, a list without a valid ID still fills its single placeholder, with
            // NULL.
            stmt.setNull(idx, Types.INTEGER);
            return idx + 1;
        }
        // Each ID takes its own parameter, matching the "in (?, ...)" that appendSQLSelectInt
        // wrote. Example: "5,8," binds 5 at idx and 8 at idx+1 and returns idx+2.
        for (Integer token : tokens) {
            stmt.setInt(idx++, token);
        }
        return idx;
    }

    /**
     * Binds a date as a timestamp; a null date is skipped in a search and bound as NULL otherwise.
     */
    public static int setStatementDate(PreparedStatement stmt, int idx, java.sql.Date value, boolean search)
            throws SQLException {
        if (value == null) {
            if (search) {
                return idx;
            }
            stmt.setNull(idx, Types.TIMESTAMP);
            return idx + 1;
        }
        // Binding as a timestamp passes the full milliseconds, including the time of day that
        // convertToDate keeps.
        stmt.setTimestamp(idx, new Timestamp(value.getTime()));
        return idx + 1;
    }

    /**
     * Binds the bean's values of the table's extended columns, in column order. In a search (and an
     * update) only the columns with a value are bound, as appendSQLSelectColumns and
     * appendSQLUpdateColumns listed them; otherwise every column is bound, missing ones as NULL.
     */
    public static int setStatementValues(PreparedStatement stmt, int idx, ExtendABean bean, String table,
            boolean search) throws SQLException {
        for (String column : getExtendedColumns(table)) {
            Object value = bean.get(beanKey(column));
            // Null and blank strings count as missing. Numbers such as 0 and booleans count as
            // values.
            if (!hasValue(value)) {
                if (search) {
                    continue;
                }
                // Example: with columns [ext_a, ext_b], EXT_A "x" and EXT_B null, a search binds
                // only "x" and returns idx+1; otherwise "x" and NULL are bound and idx+2 is
                // returned.
                stmt.setNull(idx++, Types.NULL);
            } else if (value instanceof java.util.Date) {
                // Dates and calendars are bound as timestamps. Any other type goes through
                // setObject, leaving the SQL type to the driver.
                stmt.setTimestamp(idx++, new Timestamp(((java.util.Date) value).getTime()));
            } else if (value instanceof Calendar) {
                stmt.setTimestamp(idx++, new Timestamp(((Calendar) value).getTimeInMillis()));
            } else {
                stmt.setObject(idx++, value);
            }
        }
        return idx;
    }

    /**
     * Copies the table's extended columns of the current row into the bean.
     */
    public static void setXBeanFields(ResultSet rs, ExtendABean bean, String table) throws SQLException {
        for (String column : getExtendedColumns(table)) {
            // Every extended column is read as a string whatever its SQL type, and SQL NULL stores
            // null. The result set must select each configured column.
            bean.set(beanKey(column), rs.getString(column));
        }
    }

    // ------------------------------------------------------------------ encryption

    /**
     * Encrypts a value for storage or search. Null and blank values are returned unchanged, and so
     * is every value when no secret is configured.
     */
    public static String dbEncrypt(String value) throws ProfileException {
        // Values written while no secret is configured stay in plain text, and dbDecrypt fails on
        // them once a secret is set.
        byte[][] keys = getKeys();
        if (isBlank(value) || keys == null) {
            return value;
        }
        try {
            byte[] plain = value.getBytes(StandardCharsets.UTF_8);
            // The IV is a keyed MAC of the plaintext, so equal plaintexts always give the same IV
            // and ciphertext. This is what makes the output deterministic and searchable.
            byte[] iv = syntheticIv(keys[1], plain);
            byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, keys[0], iv, plain);
            // Layout: the 16-byte IV followed by the ciphertext, which in CTR mode is as long as
            // the plaintext. Example: 5 bytes of text give 21 bytes, which become 28 unpadded
            // URL-safe Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + cipherText.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new ProfileException("Profile.dbEncrypt", ERROR_GENERAL, "Encryption failed", e);
        }
    }

    /**
     * Decrypts a value made by dbEncrypt with the same secret. Null and blank values are returned
     * unchanged, and so is every value when no secret is configured.
     */
    public static String dbDecrypt(String value) throws ProfileException {
        byte[][] keys = getKeys();
        if (isBlank(value) || keys == null) {
            return value;
        }
        try {
            // The input is trimmed, then decoded with the URL-safe alphabet. Characters from
            // standard Base64 raise IllegalArgumentException, which is caught below.
            byte[] in = Base64.getUrlDecoder().decode(value.trim());
            // Anything shorter cannot hold the 16-byte IV.
            if (in.length < 16) {
                throw new GeneralSecurityException("value too short");
            }
            byte[] iv = Arrays.copyOf(in, 16);
            byte[] plain = crypt(Cipher.DECRYPT_MODE, keys[0], iv, Arrays.copyOfRange(in, 16, in.length));
            // Recomputing the IV from the recovered plaintext detects a different key or an
            // altered value. MessageDigest.isEqual compares without stopping at the first
            // difference.
            if (!MessageDigest.isEqual(iv, syntheticIv(keys[1], plain))) {
                throw new GeneralSecurityException("value was not encrypted with this key");
            }
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ProfileException("Profile.dbDecrypt", ERROR_GENERAL, "Decryption failed: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Returns the Base64 SHA-256 hash of the salt and value, or null for a null value.
     */
    public static String doOneWayHash(String value, String salt) {
        if (value == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest covers the salt bytes, one ':' byte and then the value bytes, all as
            // UTF-8; a null salt counts as empty. Example: salt "7" and value "ab" hash "7:ab".
            digest.update((salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) ':');
            // Standard Base64 with padding, always 44 characters for the 32-byte digest. A hash
            // cannot be reversed, so a hashed column is only matched by hashing the search value
            // the same way, as bindString does.
            return Base64.getEncoder().encodeToString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static byte[] syntheticIv(byte[] macKey, byte[] plain) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        // Cut to 16 bytes, the AES block size that an IV needs.
        return Arrays.copyOf(mac.doFinal(plain), 16);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // In CTR mode no padding is needed, and the IV serves as the starting counter block.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * The AES key and the MAC key derived from the configured secret, or null without a secret.
     */
    private static synchronized byte[][] getKeys() {
        // The secret is read on every call, so a change to the kept Properties object takes effect
        // on the next call.
        String secret = commonEncryptionConfigProp.getProperty(ENCRYPTION_KEY_PROPERTY);
        if (isBlank(secret)) {
            return null;
        }
        if (!secret.equals(cachedSecret)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Distinct prefixes give separate encryption and MAC keys from one secret. The
                // encryption key is cut to 16 bytes for AES-128, while the MAC key keeps all 32.
                // Each digest call resets the digest, so reusing it is fine.
                byte[] encKey = Arrays.copyOf(digest.digest(("enc:" + secret).getBytes(StandardCharsets.UTF_8)), 16);
                byte[] macKey = digest.digest(("mac:" + secret).getBytes(StandardCharsets.UTF_8));
                cachedKeys = new byte[][] { encKey, macKey };
                cachedSecret = secret;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("SHA-256 is not available", e);
            }
        }
        // The shared cached arrays are returned. dbEncrypt and dbDecrypt only read them, and any
        // new caller must not change them.
        return cachedKeys;
    }

    // ------------------------------------------------------------------ helpers

    private static List<String> getExtendedColumns(String table) {
        // Lower-cased to match the keys built in initialize. A null or unknown table gives an
        // empty list, so every extended-column helper then does nothing.
        List<String> columns = table == null ? null : extendedColumns.get(table.toLowerCase(Locale.ROOT));
        return columns != null ? columns : Collections.<String>emptyList();
    }

    private static String beanKey(String column) {
        // Example: column "ext_a" is stored in the bean as "EXT_A".
        return column.toUpperCase(Locale.ROOT);
    }

    private static boolean hasValue(Object value) {
        // A blank string counts as no value.
        return value != null && !(value instanceof String && isBlank((String) value));
    }

    private static boolean isBlank(String value) {
        // trim strips every character at or below a space, so tabs and newlines alone are blank
        // too.
        return value == null || value.trim().isEmpty();
    }

    /**
     * The entries of a comma-separated list that are valid IDs; blank, non-numeric and negative
     * entries are left out.
     */
    private static List<Integer> splitInts(String values) {
        List<Integer> ints = new ArrayList<Integer>();
        if (values != null) {
            // Example: "5, x,,-2,8" gives [5, 8], because convertToInt trims each entry and
            // rejects the rest.
            for (String token : values.split(",")) {
                int value = convertToInt(token);
                if (isValidId(value)) {
                    ints.add(value);
                }
            }
        }
        return ints;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        // Example: 3 gives "?, ?, ?" and 0 gives an empty string.
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }
}
