/*
 * Checks that starting the application through Harness makes its output show a start line for each
 * of six listener loops. It polls every 100 ms against one ten-second deadline shared by all six,
 * so a missing line fails with the name of its loop.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startsTheSixListeners() throws Exception {
        Harness.start();
        String[] loops = {"Client", "Invoice", "Product", "Credit", "Ping", "Error"};
        long end = System.currentTimeMillis() + 10000;
        for (String loop : loops) {
            while (!Harness.output().contains("Starting " + loop + "Listener Loop...") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(Harness.output().contains("Starting " + loop + "Listener Loop..."), loop + " did not start");
        }
    }
}
