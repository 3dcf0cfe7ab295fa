/*
 * Fetches the country list on every call and turns its data array into an id-to-name map, so a
 * caller can turn a client's numeric country id into a name.
 */
package invoiceninjaApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountriesAPI {

    /**
     * The country list of the invoicing API, from the numeric country id to the country's name.
     */
    public static Map<Integer, String> getInverseCountries() throws IOException {
        JSONArray countries = new JSONObject(Http.get("/api/v1/countries")).getJSONArray("data");
        Map<Integer, String> names = new HashMap<>();
        for (int i = 0; i < countries.length(); i++) {
            // A repeated id keeps the last name seen; an entry without an id or name makes getInt
            // or getString throw JSONException.
            names.put(countries.getJSONObject(i).getInt("id"), countries.getJSONObject(i).getString("name"));
        }
        return names;
    }
}
