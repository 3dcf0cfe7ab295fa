/*
 * Fetches the credits changed since a unix time and returns the raw JSON body.
 */
package invoiceninjaApi;

import java.io.IOException;

public class CreditAPI {

    public static String GetAllCreditsSinceLastCheck(long unixTime) throws IOException {
        return Http.get("/api/v1/credits?updated_at=" + unixTime);
    }
}
