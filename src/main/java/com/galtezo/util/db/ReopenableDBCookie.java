/*
 * Adds no state to DBCookie and marks a cookie as reopenable by its type alone.
 */
package com.galtezo.util.db;

/**
 * A {@link DBCookie} whose read can be reopened after its connection was given back.
 */
public class ReopenableDBCookie extends DBCookie {

    private static final long serialVersionUID = 1L;
}
