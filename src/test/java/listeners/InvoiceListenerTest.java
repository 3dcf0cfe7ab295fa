/*
 * Tests the invoice listener: clients are published first, invoice records are given, and
 * invoiceMessages are picked from MESSAGES by the end of their link. An invoice must keep one uuid
 * across updates, carry its client's userUuid, and have mailSucces 1 only when its invitation has
 * a sent date. An invoice whose client is not yet published must be sent as new once that client
 * is.
 */
package listeners;

import static app.Harness.MESSAGES;
import static app.Harness.awaitOutput;
import static app.Harness.client;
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

class InvoiceListenerTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void newAndUpdatedInvoiceCarryLinkMailSuccessAndUserUuid() throws Exception {
        String userUuid = publishedClient(111, "Sara", "Jacobs");

        give("invoices", "{'id': 211, 'client_id': 111, 'invitations': [{'link': 'http://localhost/invoice/211', 'sent_date': '2026-12-01'}]}");
        // The closing < ends the link, so this cannot match the later message whose link ends in
        // /invoice/211/2.
        String created = receive(MESSAGES, "<invoiceMessage>", "/invoice/211<");
        String uuid = field(created, "uuid");
        UUID.fromString(uuid);
        assertEquals(userUuid, field(created, "userUuid"));
        assertEquals("1", field(created, "mailSucces"));
        assertEquals("1", field(created, "entityVersion"));

        // Only the link changes under the same id: same uuid, version 2.
        give("invoices", "{'id': 211, 'client_id': 111, 'invitations': [{'link': 'http://localhost/invoice/211/2', 'sent_date': '2026-12-01'}]}");
        String updated = receive(MESSAGES, "<invoiceMessage>", "/invoice/211/2<");
        assertEquals(uuid, field(updated, "uuid"));
        assertEquals(userUuid, field(updated, "userUuid"));
        assertEquals("2", field(updated, "entityVersion"));
    }

    @Test
    void invoiceOfAClientNotYetPublishedIsAnnouncedAsNewOnceItsClientIs() throws Exception {
        // The API holds client 113, changed before ClientListener's last check; invoice 113 has its id.
        give("clients", client(113, "Lotte", "Aerts").put("updated_at", 0));
        give("invoices", "{'id': 113, 'client_id': 113, 'invitations': [{'link': 'http://localhost/invoice/113'}]}");
        // Waits until the output mentions localId=113, with the comma keeping it from matching ids
        // such as 1130; only then is client 113 published.
        awaitOutput("localId=113,");
        String userUuid = publishedClient(113, "Lotte", "Aerts");
        String created = receive(MESSAGES, "<invoiceMessage>", "/invoice/113<");
        assertEquals("1", field(created, "entityVersion"));
        assertEquals(userUuid, field(created, "userUuid"));
        // Invoice and client share id 113, yet the invoice must get a uuid of its own.
        assertNotEquals(userUuid, field(created, "uuid"));
    }

    @Test
    void invoiceThatWasNotSentHasNoMailSuccess() throws Exception {
        publishedClient(112, "Wim", "Goossens");
        give("invoices", "{'id': 212, 'client_id': 112, 'invitations': [{'link': 'http://localhost/invoice/212', 'sent_date': null}]}");
        assertEquals("0", field(receive(MESSAGES, "<invoiceMessage>", "/invoice/212<"), "mailSucces"));
    }
}
