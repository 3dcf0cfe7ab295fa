/*
 * Value object pairing an entity type with the unix time of its last check and the Timestamp of
 * that check; LastCheckDAO both reads and writes it.
 */
package models;

import java.sql.Timestamp;

/**
 * The last check of one entity type: the unix time asked of the invoicing API and when it was made.
 */
public class LastCheck {

    private String entityType;
    /**
     * 0 in the default LastCheckDAO builds for a type that has never been saved.
     */
    private long unixTime;
    private Timestamp timestamp;

    public LastCheck(String entityType, long unixTime, Timestamp timestamp) {
        this.entityType = entityType;
        this.unixTime = unixTime;
        this.timestamp = timestamp;
    }

    public String getEntityType() {
        return entityType;
    }

    public long getUnixTime() {
        return unixTime;
    }

    /**
     * Only unixTime can change; entityType and timestamp keep their constructor values.
     */
    public void setUnixTime(long unixTime) {
        this.unixTime = unixTime;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
