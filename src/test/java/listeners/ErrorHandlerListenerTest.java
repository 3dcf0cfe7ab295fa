/*
 * Checks that a row inserted into the error table gives an errorMessage on PINGS whose description
 * is the row's error text and whose sender is the fixed value Facturatie.
 */
package listeners;

import static app.Harness.PINGS;
import static app.Harness.field;
import static app.Harness.receive;
import static app.Harness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.Harness;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ErrorHandlerListenerTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void eachErrorRowSendsAnErrorMessageWithItsText() throws Exception {
        sql("INSERT INTO error (error) VALUES (?)", "Invoicing API unreachable");
        String message = receive(PINGS, "<errorMessage>");
        assertEquals("Invoicing API unreachable", field(message, "description"));
        assertEquals("Facturatie", field(message, "sender"));
    }
}
