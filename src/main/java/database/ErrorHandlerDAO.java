/*
 * Reads the error table over a time window; each call opens its own connection, and
 * try-with-resources closes it along with the statement.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ErrorHandlerDAO {

    /**
     * The texts of the errors recorded from the first time up to, not including, the second.
     */
    public static ArrayList<String> getAllErrorsBetweenTimestamps(Timestamp from, Timestamp to) throws SQLException {
        // Because the window is half-open, two calls where the second's from equals the first's to
        // never return the same row twice.
        try (Connection connection = Database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT error FROM error WHERE timestamp >= ? AND timestamp < ?")) {
            statement.setTimestamp(1, from);
            statement.setTimestamp(2, to);
            ResultSet result = statement.executeQuery();
            // No matching row gives an empty list, never null.
            ArrayList<String> errors = new ArrayList<>();
            while (result.next()) {
                errors.add(result.getString("error"));
            }
            return errors;
        }
    }
}
