/*
 * Shared, read-only configuration: the properties are loaded once, when the class is first used,
 * and every other class reads its database, API and queue settings through get.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads config.properties from the classpath once and hands out its values.
 */
public class Settings {

    private static final Properties properties = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Wrapping the failure makes class initialization fail, so later uses of Settings
            // raise NoClassDefFoundError instead of returning values from an empty map.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String get(String key) {
        // Returns null for a key the file does not define.
        return properties.getProperty(key);
    }
}
