/*
 * Reads the ping table over a time window and turns each row into a Ping; each call opens and
 * closes its own connection.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import models.Ping;

public class PingDAO {

    /**
     * The pings recorded from the first time up to, not including, the second.
     */
    public static ArrayList<Ping> getAllPingsBetweenTimestamps(Timestamp from, Timestamp to) throws SQLException {
        // The window includes from and excludes to, so windows laid end to end never return the
        // same ping twice.
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT id, timestamp FROM ping WHERE timestamp >= ? AND timestamp < ?")) {
            statement.setTimestamp(1, from);
            statement.setTimestamp(2, to);
            ResultSet result = statement.executeQuery();
            // No matching row gives an empty list, never null.
            ArrayList<Ping> pings = new ArrayList<>();
            while (result.next()) {
                // Rows come back in whatever order the database returns them, because the query
                // has no ORDER BY.
                pings.add(new Ping(result.getInt("id"), result.getTimestamp("timestamp")));
            }
            return pings;
        }
    }
}
