/*
 * Fetches the products changed since a unix time and returns the raw JSON body.
 */
package invoiceninjaApi;

import java.io.IOException;

public class ProductAPI {

    public static String GetAllProductsSinceLastCheck(long unixTime) throws IOException {
        return Http.get("/api/v1/products?updated_at=" + unixTime);
    }
}
