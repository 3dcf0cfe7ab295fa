/*
 * Opens a new JDBC connection from the db.url, db.user and db.password settings on every call; the
 * caller owns it and must close it, as the DAOs do with try-with-resources.
 */
package database;

import app.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection to the MariaDB database named in the settings.
 */
class Database {

    static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(Settings.get("db.url"), Settings.get("db.user"), Settings.get("db.password"));
    }
}
