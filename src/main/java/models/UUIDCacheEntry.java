/*
 * Value object for one uuid_cache row, built by UUIDCacheDAO on reads and passed back to it on
 * saves.
 */
package models;

import java.sql.Timestamp;

/**
 * The UUID, version and source of one published record, found by its local id.
 */
public class UUIDCacheEntry {

    private String UUID;
    private Integer localId;
    private String entityType;
    /**
     * setEntityVersion lets a caller record the new version on the entry before saving it back.
     */
    private int entityVersion;
    private String source;
    /**
     * Saved exactly as given; neither setter touches it.
     */
    private Timestamp timestamp;

    public UUIDCacheEntry(String UUID, Integer localId, String entityType, int entityVersion, String source, Timestamp timestamp) {
        this.UUID = UUID;
        this.localId = localId;
        this.entityType = entityType;
        this.entityVersion = entityVersion;
        this.source = source;
        this.timestamp = timestamp;
    }

    public String getUUID() {
        return UUID;
    }

    public Integer getLocalId() {
        return localId;
    }

    public String getEntityType() {
        return entityType;
    }

    public int getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(int entityVersion) {
        this.entityVersion = entityVersion;
    }

    public String getSource() {
        return source;
    }

    /**
     * Along with setEntityVersion, one of the two fields a caller can change before saving the
     * entry back.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
