/*
 * A plain holder that pairs a JDBC Statement with the ResultSet it produced, as returned by the
 * GenericAdapter lookups. Both fields stay null until set. Nothing here closes them, so closing
 * falls to whoever reads the rows.
 */
package com.galtezo.efs.adapters.profile.beans;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Holds the open statement and result set of a generic adapter query, so the caller can read the
 * rows and close both when done. It holds live JDBC resources and is not serializable.
 */
public class ResultSetWrapper {

    private Statement statement;
    private ResultSet rset;

    public Statement getStatement() {
        return statement;
    }

    public void setStatement(Statement statement) {
        this.statement = statement;
    }

    public ResultSet getRset() {
        return rset;
    }

    public void setRset(ResultSet rset) {
        this.rset = rset;
    }
}
