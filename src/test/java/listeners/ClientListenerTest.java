/*
 * Drives the client listener from outside. Client records go in through give, and the user and VAT
 * messages they cause are picked from MESSAGES by receive and then read field by field. Each test
 * gives receive text parts unique to that test. The tests cover a client's creation, change and
 * deletion, clients lacking contact names, phone or VAT number, and a client already cached from
 * another source.
 */
package listeners;

import static app.Harness.MESSAGES;
import static app.Harness.client;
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

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientListenerTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void newUpdatedAndDeletedClientSendUserAndVatMessagesWithItsUuid() throws Exception {
        // This object is changed in place and given again below, so each later record keeps every
        // earlier field and differs only in the one just put.
        JSONObject ann = client(101, "Ann", "Peeters").put("vat_number", "BE0123456789").put("postal_code", "2000");
        give("clients", ann);
        String user = receive(MESSAGES, "<userMessage>", "<lastName>Peeters</lastName>");
        String uuid = field(user, "userUUID");
        // Called only for its check: it throws, failing the test, if userUUID is not a valid UUID.
        UUID.fromString(uuid);
        assertEquals("Ann", field(user, "firstName"));
        assertEquals("Belgium", field(user, "country"));
        assertEquals("2000", field(user, "postalCode"));
        assertEquals("1", field(user, "entityVersion"));
        assertEquals("1", field(user, "active"));
        String vat = receive(MESSAGES, "<vatMessage>", "BE0123456789");
        // The VAT message links back by the same uuid, though its field is spelt userUuid, not
        // userUUID.
        assertEquals(uuid, field(vat, "userUuid"));

        give("clients", ann.put("vat_number", "BE0987654321"));
        user = receive(MESSAGES, "<userMessage>", "<lastName>Peeters</lastName>");
        assertEquals(uuid, field(user, "userUUID"));
        assertEquals("2", field(user, "entityVersion"));
        vat = receive(MESSAGES, "<vatMessage>", "BE0987654321");
        assertEquals(uuid, field(vat, "userUuid"));
        assertEquals("2", field(vat, "entityVersion"));

        // Deletion is sent, not dropped: both messages come at version 3 with active 0.
        give("clients", ann.put("is_deleted", true));
        user = receive(MESSAGES, "<userMessage>", "<lastName>Peeters</lastName>", "<active>0</active>");
        assertEquals(uuid, field(user, "userUUID"));
        assertEquals("3", field(user, "entityVersion"));
        vat = receive(MESSAGES, "<vatMessage>", "BE0987654321", "<active>0</active>");
        assertEquals(uuid, field(vat, "userUuid"));
    }

    @Test
    void clientWithoutContactNamesPhoneOrVatNumberTakesNamesFromNameAndSendsNoVat() throws Exception {
        JSONObject noPhone = client(107, "Nina", "Wouters");
        noPhone.getJSONArray("contacts").getJSONObject(0).remove("phone");
        give("clients", client(102, "", "").put("name", "Jan de Vries"), client(106, "", "").put("name", "Madonna"), noPhone,
                client(103, "Lies", "Maes").put("vat_number", "BE0111"));
        // Client 103 is given last and is the only one with a VAT number; no message read up to
        // its userMessage may be a vatMessage.
        List<String> received = receiveUntil(MESSAGES, "<userMessage>", "<lastName>Maes</lastName>");
        assertTrue(received.stream().noneMatch(message -> message.contains("<vatMessage>")), received.toString());
        // With empty contact names the name field is used instead. A three-word name gives its
        // first word as firstName and the other two as lastName, and a one-word name gives an
        // empty firstName.
        String jan = receivedWith(received, "<lastName>de Vries</lastName>");
        assertEquals("Jan", field(jan, "firstName"));
        assertEquals("", field(receivedWith(received, "<lastName>Madonna</lastName>"), "firstName"));
        assertEquals("", field(receivedWith(received, "<lastName>Wouters</lastName>"), "phoneNumber"));
    }

    private static String receivedWith(List<String> received, String part) {
        return received.stream().filter(message -> message.contains(part)).findFirst().orElseThrow();
    }

    @Test
    void clientCachedFromAnotherSourceIsMarkedOldAndNotSent() throws Exception {
        // Seeds uuid_cache with a row for local id 104 from another system before client 104 is
        // given. Afterwards its source must read old, and no message about client 104 may come
        // before client 105's.
        sql("INSERT INTO uuid_cache VALUES (?, ?, ?, ?, ?, NOW(3))", "another-system-104", 104, "User", 1, "new");
        give("clients", client(104, "Els", "Wouters"), client(105, "Tom", "Claes"));
        List<String> received = receiveUntil(MESSAGES, "<lastName>Claes</lastName>");
        assertTrue(received.stream().noneMatch(message -> message.contains("Wouters")), received.toString());
        assertEquals("old", sql("SELECT source FROM uuid_cache WHERE local_id = ?", 104));
    }
}
