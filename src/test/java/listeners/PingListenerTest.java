/*
 * Checks that each row inserted into the ping table is answered on PINGS by a pingMessage with the
 * expected sender; two inserts must yield two such messages.
 */
package listeners;

import static app.Harness.PINGS;
import static app.Harness.receive;
import static app.Harness.sql;

import app.Harness;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PingListenerTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void eachPingRowSendsAPingMessage() throws Exception {
        sql("INSERT INTO ping () VALUES ()");
        sql("INSERT INTO ping () VALUES ()");
        receive(PINGS, "<pingMessage>", "<sender>Facturatie</sender>");
        receive(PINGS, "<pingMessage>", "<sender>Facturatie</sender>");
    }
}
