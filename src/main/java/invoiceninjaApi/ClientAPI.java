/*
 * Builds the client paths of the invoicing API and returns the raw JSON text from Http.get,
 * leaving all parsing to the caller.
 */
package invoiceninjaApi;

import java.io.IOException;

public class ClientAPI {

    public static String GetAllClientsSinceLastCheck(long unixTime) throws IOException {
        return Http.get("/api/v1/clients?updated_at=" + unixTime);
    }

    public static String GetClientById(String id) throws IOException {
        return Http.get("/api/v1/clients/" + id);
    }
}
