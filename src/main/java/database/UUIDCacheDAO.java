/*
 * Reads and upserts uuid_cache rows. Lookups go by local id together with entity type, so the same
 * local id can appear once under each type, while a save updates the row whose duplicate key it
 * hits. A lookup returns null when nothing is cached.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import models.UUIDCacheEntry;

/**
 * The UUID cache: the UUID, version and source of each published record, by its local id and entity type.
 */
public class UUIDCacheDAO {

    /**
     * Returns null when no record of this entity type with this local id was cached.
     */
    public static UUIDCacheEntry getCacheEntryByLocalID(Integer localId, String entityType) throws SQLException {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM uuid_cache WHERE local_id = ? AND entity_type = ?")) {
            // setInt unboxes localId, so a null id throws NullPointerException before the query is
            // sent.
            statement.setInt(1, localId);
            statement.setString(2, entityType);
            ResultSet result = statement.executeQuery();
            // Only the first matching row is read; if several rows share a local id and type, the
            // rest are ignored.
            if (!result.next()) {
                return null;
            }
            // Columns are read by name, so SELECT * keeps working if the table's column order
            // changes.
            return new UUIDCacheEntry(result.getString("uuid"), result.getInt("local_id"), result.getString("entity_type"),
                    result.getInt("entity_version"), result.getString("source"), result.getTimestamp("timestamp"));
        }
    }

    /**
     * Inserts the entry, or updates the one with the same UUID.
     */
    public static void saveCacheEntry(UUIDCacheEntry entry) throws SQLException {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO uuid_cache (uuid, local_id, entity_type, entity_version, source, timestamp) "
                     + "VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE local_id = VALUES(local_id), entity_type = VALUES(entity_type), "
                     + "entity_version = VALUES(entity_version), source = VALUES(source), timestamp = VALUES(timestamp)")) {
            statement.setString(1, entry.getUUID());
            // A null local id fails here in the same way, because getLocalId is unboxed by setInt.
            statement.setInt(2, entry.getLocalId());
            statement.setString(3, entry.getEntityType());
            statement.setInt(4, entry.getEntityVersion());
            statement.setString(5, entry.getSource());
            statement.setTimestamp(6, entry.getTimestamp());
            statement.executeUpdate();
        }
    }
}
