/*
 * Shared by all tests. start resets the database tables, the invoicing data file and both queues,
 * copies System.out into a buffer, and launches the program once. The other methods then feed
 * records into the data file and watch the queues and the printed output. The static state (data,
 * output, channel) lasts for the whole test run, so start must run before receive, which needs
 * channel, and before give, which waits for the listeners' checks.
 */
package app;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import database.LastCheckDAO;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the program once for all tests, as the README starts it, against MariaDB, RabbitMQ and the
 * stand-ins that stubs/start-servers started: an empty database, empty queues, and an empty
 * invoicing data file but for the country list. Input is given as a user gives it.
 */
public class Harness {

    /**
     * Read from the same settings as the program, so the tests watch exactly the queues it
     * publishes to.
     */
    public static final String MESSAGES = Settings.get("rabbitmq.queue");
    public static final String PINGS = Settings.get("rabbitmq.pingQueue");
    private static final Path DATA = Path.of("stubs/data.json");
    /**
     * In-memory copy of the data file: give edits it and writeData rewrites the whole file from
     * it, so the file always holds everything given so far plus the single country, id 56.
     */
    private static final JSONObject data = new JSONObject("{'countries': [{'id': 56, 'name': 'Belgium'}]}");
    /**
     * Collects every byte the program prints after start; it is never cleared, so it keeps growing
     * across tests.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Also acts as the started flag: start returns at once once it is set.
     */
    private static Channel channel;

    /**
     * Being synchronized, a test that calls start while another is still starting waits until the
     * program is fully launched.
     */
    public static synchronized void start() throws Exception {
        if (channel != null) {
            return;
        }
        // Emptying last_check before launch means every listener finds no saved check and starts
        // from unix time 0.
        sql("TRUNCATE last_check");
        sql("TRUNCATE uuid_cache");
        sql("TRUNCATE ping");
        sql("TRUNCATE error");
        // Leaves only the country list in the file, replacing records from an earlier run.
        writeData();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(Settings.get("rabbitmq.host"));
        factory.setPort(Integer.parseInt(Settings.get("rabbitmq.port")));
        factory.setUsername(Settings.get("rabbitmq.user"));
        factory.setPassword(Settings.get("rabbitmq.password"));
        // Stays open for the whole run; receiveUntil takes messages through it.
        channel = factory.newConnection().createChannel();
        for (String queue : new String[]{MESSAGES, PINGS}) {
            channel.queueDeclare(queue, true, false, false, null);
            // Declaring the queue first, with the program's arguments, keeps the purge from
            // failing on a missing queue; the purge then drops messages an earlier run left in the
            // durable queues.
            channel.queuePurge(queue);
        }
        PrintStream console = System.out;
        // Every byte goes to the real console and also into output; autoflush is on, so printed
        // lines show up without delay.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                output.write(b);
            }
        }, true));
        // Main.main returns as soon as the listener threads are started, so start returns while
        // they keep running.
        Main.main(new String[0]);
    }

    /** What the program printed so far. */
    public static String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs a statement on the program's database; a query gives the first column of its first row. */
    public static String sql(String statement, Object... values) throws Exception {
        try (Connection connection = connect(); PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, hence i + 1; setObject lets the driver choose the
                // SQL type.
                prepared.setObject(i + 1, values[i]);
            }
            // execute returns false for an update count, as with TRUNCATE or INSERT, in which case
            // there is no row to return.
            if (!prepared.execute()) {
                return null;
            }
            ResultSet result = prepared.getResultSet();
            // Takes only the first column of the first row; an empty result gives null.
            return result.next() ? result.getString(1) : null;
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(Settings.get("db.url"), Settings.get("db.user"), Settings.get("db.password"));
    }

    /**
     * Writes records of a kind ("clients", "products", ...) into the invoicing stand-in's file, in
     * place of those with the same id, changed at the unix time of its listener's last check, at
     * most a few seconds after that check: the next check returns them, and only that one. A record
     * that names its own updated_at keeps it.
     */
    public static void give(String kind, Object... records) throws Exception {
        // Singular and capitalised: "clients" becomes "C" + "lient" = "Client". The kind must end
        // in one letter to drop and be at least two characters long.
        String entityType = Character.toUpperCase(kind.charAt(0)) + kind.substring(1, kind.length() - 1);
        // The unix time of the listener's last saved check, or 0 if it has never saved one.
        long changedAt = LastCheckDAO.getLastUnixTimeOfEntityType(entityType);
        // Polls every 50 ms until the check is at most 5 seconds old or 30 seconds have passed,
        // and after a timeout uses the last value read anyway. Example: a check at 1000 with the
        // clock at 1003 gives 3, so no waiting happens.
        for (long end = System.currentTimeMillis() + 30000; Instant.now().getEpochSecond() - changedAt > 5 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            changedAt = LastCheckDAO.getLastUnixTimeOfEntityType(entityType);
        }
        // A kind that has not been given yet starts with an empty array.
        JSONArray stored = data.has(kind) ? data.getJSONArray(kind) : new JSONArray();
        for (Object given : records) {
            // Going through toString accepts either a JSONObject or JSON text and parses a new
            // object, so the caller's record is not modified.
            JSONObject record = new JSONObject(given.toString());
            // A record that already has an updated_at keeps it; any other record is stamped with
            // changedAt.
            record.put("updated_at", record.optLong("updated_at", changedAt));
            // Walking backwards keeps the indexes valid while removing; every stored record with
            // the same id is removed, so the new one replaces old ones instead of duplicating
            // them.
            for (int i = stored.length() - 1; i >= 0; i--) {
                if (stored.getJSONObject(i).getInt("id") == record.getInt("id")) {
                    stored.remove(i);
                }
            }
            stored.put(record);
        }
        data.put(kind, stored);
        writeData();
    }

    private static void writeData() throws Exception {
        // Writes a sibling file and then moves it over the real one with ATOMIC_MOVE, so a reader
        // never sees a half-written file; the move throws if the file system cannot do it
        // atomically.
        Path next = Path.of(DATA + ".next");
        Files.writeString(next, data.toString());
        Files.move(next, DATA, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** A client of the invoicing API with one contact. */
    public static JSONObject client(int id, String firstName, String lastName) {
        // country_id 56 matches the one country in the data file. The contact repeats the first
        // and last names that name joins with a space: first name X and last name Y give name "X
        // Y".
        return new JSONObject("{'id': " + id + ", 'name': '" + firstName + " " + lastName + "', 'country_id': 56, 'is_deleted': false, "
                + "'contacts': [{'first_name': '" + firstName + "', 'last_name': '" + lastName + "', 'email': 'mail@example.com', 'phone': '0470'}]}");
    }

    /** Gives a new client and returns the UUID its userMessage carries. */
    public static String publishedClient(int id, String firstName, String lastName) throws Exception {
        give("clients", client(id, firstName, lastName));
        // Waits for the userMessage whose lastName matches and returns its body's userUUID; any
        // messages taken before the match are consumed along with it.
        return field(receive(MESSAGES, "<userMessage>", "<lastName>" + lastName + "</lastName>"), "userUUID");
    }

    /**
     * The messages taken from a queue up to the first that holds every part, within 30 seconds.
     */
    public static List<String> receiveUntil(String queue, String... parts) throws Exception {
        List<String> received = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // With autoAck set, a message is removed as soon as it is fetched, so messages taken
            // before the match are gone for later calls.
            GetResponse response = channel.basicGet(queue, true);
            if (response == null) {
                // basicGet returns null on an empty queue, so wait 100 ms and poll again.
                Thread.sleep(100);
                continue;
            }
            String message = new String(response.getBody(), StandardCharsets.UTF_8);
            received.add(message);
            // Plain substring checks on the XML text, so each part may be a tag, a value or both.
            if (Arrays.stream(parts).allMatch(message::contains)) {
                return received;
            }
        }
        // fail throws, listing every message taken, so the return below never runs.
        fail("no message with " + Arrays.toString(parts) + " on " + queue + "; received " + received);
        return received;
    }

    /** Waits up to 30 seconds for the program to print a text. */
    public static void awaitOutput(String text) throws Exception {
        // Returns after 30 seconds without failing if the text never appears.
        for (long end = System.currentTimeMillis() + 30000; !output().contains(text) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
    }

    /** The first message on a queue that holds every part, within 30 seconds. */
    public static String receive(String queue, String... parts) throws Exception {
        List<String> received = receiveUntil(queue, parts);
        // The last message taken is the one that matched every part.
        return received.get(received.size() - 1);
    }

    /** The text of an element of a message's body, or of its header when it has no body. */
    public static String field(String message, String tag) {
        // The search starts at <body> when there is one, otherwise at the start, so body fields
        // take precedence over header fields. Example: for tag uuid, found at index s, the text
        // begins at s + 4 + 2, just after the <uuid> tag, and runs up to </uuid>. An element
        // written as an empty <tag/> is not found and fails the test.
        int start = message.indexOf("<" + tag + ">", Math.max(0, message.indexOf("<body>")));
        if (start < 0) {
            fail("no " + tag + " in " + message);
        }
        return message.substring(start + tag.length() + 2, message.indexOf("</" + tag + ">", start));
    }
}
