/*
 * Fetches the invoices changed since a unix time and returns the raw JSON body.
 */
package invoiceninjaApi;

import java.io.IOException;

public class InvoiceAPI {

    public static String GetAllInvoicesSinceLastCheck(long unixTime) throws IOException {
        return Http.get("/api/v1/invoices?updated_at=" + unixTime);
    }
}
