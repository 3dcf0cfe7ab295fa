/*
 * Holds the id and time of one ping row as PingDAO reads it.
 */
package models;

import java.sql.Timestamp;

/**
 * A row of the ping table.
 */
public class Ping {

    private int id;
    private Timestamp timestamp;

    public Ping(int id, Timestamp timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }
}
