/*
 * Tests the credit listener. A client is first published with publishedClient, which returns its
 * userUuid, and then credit records are given and their creditMessages picked from MESSAGES. One
 * credit is followed through creation, change and deletion under one uuid as entityVersion goes 1,
 * 2, 3. Another is given before its client is published and must still be sent once the client is.
 */
package listeners;

import static app.Harness.MESSAGES;
import static app.Harness.field;
import static app.Harness.give;
import static app.Harness.publishedClient;
import static app.Harness.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.Harness;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreditListenerTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void newChangedAndDeletedCreditArePublishedForItsClient() throws Exception {
        String userUuid = publishedClient(121, "Bart", "Smets");

        // Amount 25.5 must come back as the text 25.5, and 30 below as 30 with no decimals.
        give("credits", "{'id': 421, 'client_id': 121, 'amount': 25.5, 'public_notes': 'Damaged chair', 'is_deleted': false}");
        String created = receive(MESSAGES, "<creditMessage>", "Damaged chair");
        String uuid = field(created, "uuid");
        UUID.fromString(uuid);
        assertEquals(userUuid, field(created, "userUuid"));
        assertEquals("25.5", field(created, "amount"));
        assertEquals("1", field(created, "entityVersion"));
        assertEquals("1", field(created, "active"));

        // The same id 421 makes this an update: same uuid, version 2.
        give("credits", "{'id': 421, 'client_id': 121, 'amount': 30, 'public_notes': 'Damaged chair, refunded', 'is_deleted': false}");
        String changed = receive(MESSAGES, "<creditMessage>", "Damaged chair, refunded");
        assertEquals(uuid, field(changed, "uuid"));
        assertEquals("30", field(changed, "amount"));
        assertEquals("2", field(changed, "entityVersion"));

        give("credits", "{'id': 421, 'client_id': 121, 'amount': 30, 'public_notes': 'Damaged chair, refunded', 'is_deleted': true}");
        String deleted = receive(MESSAGES, "<creditMessage>", "Damaged chair, refunded", "<active>0</active>");
        assertEquals(uuid, field(deleted, "uuid"));
        assertEquals("3", field(deleted, "entityVersion"));
    }

    @Test
    void creditsWaitForAClientNotYetPublishedAndKeepTheirOwnUuid() throws Exception {
        publishedClient(118, "An", "Mertens");
        // Credit 117 has the id of its client, which is not yet published.
        give("credits", "{'id': 418, 'client_id': 118, 'amount': 5, 'public_notes': 'Late delivery', 'is_deleted': false}",
                "{'id': 117, 'client_id': 117, 'amount': 8, 'public_notes': 'Broken lamp', 'is_deleted': false}");
        // Credit 418 must arrive although credit 117, given with it, has no published client yet.
        receive(MESSAGES, "<creditMessage>", "Late delivery");
        String userUuid = publishedClient(117, "Koen", "Janssens");
        String created = receive(MESSAGES, "<creditMessage>", "Broken lamp");
        assertEquals("1", field(created, "entityVersion"));
        assertEquals(userUuid, field(created, "userUuid"));
        // Credit and client share local id 117, yet the credit must get a uuid of its own.
        assertNotEquals(userUuid, field(created, "uuid"));
    }
}
