/*
 * Tests the product listener: product records are given and productMessages are picked from
 * MESSAGES by name or notes. A product must keep the uuid stored for its id in uuid_cache through
 * change and deletion as entityVersion goes 1, 2, 3. A product deleted when first seen is still
 * sent, with active 0, and a product already sent must not be sent again.
 */
package listeners;

import static app.Harness.MESSAGES;
import static app.Harness.field;
import static app.Harness.give;
import static app.Harness.receive;
import static app.Harness.receiveUntil;
import static app.Harness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Harness;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProductListenerTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void newChangedAndDeletedProductArePublishedWithTheNextVersion() throws Exception {
        give("products", "{'id': 301, 'product_key': 'Chair', 'notes': 'Oak chair', 'cost': '12.50', 'is_deleted': false}");
        String created = receive(MESSAGES, "<productMessage>", "<name>Chair</name>");
        String uuid = field(created, "uuid");
        UUID.fromString(uuid);
        assertEquals(uuid, sql("SELECT uuid FROM uuid_cache WHERE local_id = ?", 301));
        assertEquals("Oak chair", field(created, "description"));
        // Compared as numbers, so the format is not fixed: cost 12.50 must read back as 12.5.
        assertEquals(12.5, Double.parseDouble(field(created, "price")));
        assertEquals("1", field(created, "entityVersion"));
        assertEquals("1", field(created, "active"));

        // Notes and cost change under id 301: same uuid, version 2, still active.
        give("products", "{'id': 301, 'product_key': 'Chair', 'notes': 'Oiled oak chair', 'cost': '14.00', 'is_deleted': false}");
        String changed = receive(MESSAGES, "<productMessage>", "Oiled oak chair");
        assertEquals(uuid, field(changed, "uuid"));
        assertEquals(14.0, Double.parseDouble(field(changed, "price")));
        assertEquals("2", field(changed, "entityVersion"));
        assertEquals("1", field(changed, "active"));

        give("products", "{'id': 301, 'product_key': 'Chair', 'notes': 'Oiled oak chair', 'cost': '14.00', 'is_deleted': true}");
        String deleted = receive(MESSAGES, "<productMessage>", "<name>Chair</name>", "<active>0</active>");
        assertEquals(uuid, field(deleted, "uuid"));
        assertEquals("3", field(deleted, "entityVersion"));

        // Product 304 is deleted in its first record, yet a message must still come, with active
        // 0.
        give("products", "{'id': 304, 'product_key': 'Stool', 'notes': 'Stool', 'cost': '5', 'is_deleted': true}");
        assertEquals("0", field(receive(MESSAGES, "<name>Stool</name>"), "active"));
    }

    @Test
    void unchangedProductIsNotPublishedAgain() throws Exception {
        give("products", "{'id': 302, 'product_key': 'Desk', 'notes': 'Desk', 'cost': '99', 'is_deleted': false}");
        receive(MESSAGES, "<name>Desk</name>");
        give("products", "{'id': 303, 'product_key': 'Lamp', 'notes': 'Lamp', 'cost': '20', 'is_deleted': false}");
        // Lamp is given after Desk was sent, so no second Desk message may appear up to Lamp's
        // message.
        List<String> received = receiveUntil(MESSAGES, "<name>Lamp</name>");
        assertTrue(received.stream().noneMatch(message -> message.contains("<name>Desk</name>")), received.toString());
    }
}
