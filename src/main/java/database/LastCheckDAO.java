/*
 * Keeps one check record per entity type in last_check: getLastCheckOfEntityType reads it or
 * builds a zero default, and saveLastCheck upserts it. SQL failures are rethrown as
 * RuntimeException, so callers need no throws clause, but a database outage surfaces as an
 * unchecked exception in the calling thread.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import models.LastCheck;

/**
 * Stores one last check per entity type. An entity type that was never checked starts at unix time
 * 0 and at time 0.
 */
public class LastCheckDAO {

    public static LastCheck getLastCheckOfEntityType(String entityType) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT unix_time, timestamp FROM last_check WHERE entity_type = ?")) {
            statement.setString(1, entityType);
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                return new LastCheck(entityType, result.getLong("unix_time"), result.getTimestamp("timestamp"));
            }
            // No row yet: the zero default exists only in memory and is not written back; the
            // table gains a row only when saveLastCheck runs.
            return new LastCheck(entityType, 0, new Timestamp(0));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static long getLastUnixTimeOfEntityType(String entityType) {
        // Opens a connection and reads the full row just like getLastCheckOfEntityType, then keeps
        // only the unix time.
        return getLastCheckOfEntityType(entityType).getUnixTime();
    }

    public static void saveLastCheck(LastCheck lastCheck) {
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO last_check (entity_type, unix_time, timestamp) VALUES (?, ?, ?) "
                     + "ON DUPLICATE KEY UPDATE unix_time = VALUES(unix_time), timestamp = VALUES(timestamp)")) {
            statement.setString(1, lastCheck.getEntityType());
            statement.setLong(2, lastCheck.getUnixTime());
            statement.setTimestamp(3, lastCheck.getTimestamp());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
