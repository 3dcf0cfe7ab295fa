/*
 * Polls the invoicing API every ten seconds for products changed since the stored "Product" unix
 * time and publishes them as product messages. An unknown product gets a UUID, a version-1 cache
 * entry and a message. A known product whose cache source is "new" is only marked "old". Any other
 * known product gets a new version from the record service and a message with active "1" or "0".
 * The held LastCheck gets its unix time at the start of a pass and is saved at the end, as in the
 * invoice listener.
 */
package listeners;

import database.LastCheckDAO;
import database.UUIDCacheDAO;

import invoiceninjaApi.ProductAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.JAXBException;

import models.LastCheck;
import models.Product;
import models.UUIDCacheEntry;

import org.json.JSONObject;

import sender.Helper;
import sender.Sender;

import structures.ProductStructure;

public class ProductListener implements Runnable {

    public void StartListening() throws InterruptedException
    {
        // Begins from the stored unix time stamped with the current time, so polling resumes where
        // the last saved pass ended.
        LastCheck productLastCheck = new LastCheck("Product", LastCheckDAO.getLastUnixTimeOfEntityType("Product"), new java.sql.Timestamp(System.currentTimeMillis()));
        LastCheckDAO.saveLastCheck(productLastCheck);

        JSONObject productJSON = new JSONObject("{}");

        System.out.println("Starting ProductListener Loop...");

        while(true)
        {
            try {
                //update product lastcheck, before the API call so that a change made during it is asked for again
                productLastCheck.setUnixTime(java.time.Instant.now().getEpochSecond());
                // The API is asked from the stored time, not the in-memory one just set: a pass
                // starting at epoch second 2000 with 1990 stored asks from 1990 and saves 2000 at
                // its end.
                productJSON = new JSONObject(ProductAPI.GetAllProductsSinceLastCheck(LastCheckDAO.getLastUnixTimeOfEntityType("Product")));

                    if (productJSON.has("data")) {
                        // The data array is looked up again on each iteration; an API reply
                        // without "data" sends nothing but still advances the check.
                        for (int i = 0; i < productJSON.getJSONArray("data").length(); i++) {

                            JSONObject productobject = (JSONObject) productJSON.getJSONArray("data").get(i);

                            // Types are fixed here. id is an Integer, product_key, notes and cost
                            // are Strings, and is_deleted is a Boolean. Any other type throws and
                            // ends the pass, which is asked for again.
                            Integer currentProductLocalId = (Integer) productobject.get("id");
                            String currentProductName = (String) productobject.get("product_key");
                            String currentProductDescription = (String) productobject.get("notes");
                            String currentProductPrice = (String) productobject.get("cost");
                            // Active is the negation of is_deleted, so a deleted product maps to
                            // false.
                            Boolean currentProductActive = !((Boolean) productobject.get("is_deleted"));


                            Product currentProduct = new Product(currentProductLocalId, currentProductName, currentProductDescription, currentProductPrice, currentProductActive);


                            // Looked up by the API's local id under the "Product" type; null means
                            // the product has not been published from here before.
                            UUIDCacheEntry currentProductCacheEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentProductLocalId, "Product");
                            // A product with no cache entry gets a new UUID, a version-1 entry and
                            // a message, sent with active "0" when is_deleted says so.
                            if (currentProductCacheEntry == null) {
                                System.out.println("New Product detected with the following data: " + currentProductName);
                                String currentProductUUID = createUUIDRecord(currentProductLocalId);
                                currentProduct.setUUID(currentProductUUID);

                                // Creating a new cache entry
                                UUIDCacheEntry cacheEntryToSave = new UUIDCacheEntry(currentProductUUID, currentProductLocalId, "Product", 1, "facturatie", new java.sql.Timestamp(System.currentTimeMillis()));
                                UUIDCacheDAO.saveCacheEntry(cacheEntryToSave);

                                ProductStructure productStructure = new ProductStructure();
                                productStructure.setUuid(currentProductUUID);
                                productStructure.setName(currentProductName);
                                productStructure.setDescription(currentProductDescription);
                                // A cost that does not parse as a double throws
                                // NumberFormatException and ends the pass.
                                productStructure.setPrice(Double.parseDouble(currentProductPrice));
                                productStructure.setEntityVersion("1");
                                productStructure.setActive(currentProductActive ? "1" : "0");
                                productStructure.setTimestamp(getCurrentDateTimeStamp());

                                send(productStructure);
                            } else {
                                // Exactly one of this block and the next runs, since they test
                                // opposite values of currentProductActive.
                                if (currentProductActive) {
                                    // An entry whose source is "new" is switched to "old" and
                                    // saved, with no version change and no message; the product's
                                    // next change is then sent as an update. Entries made by this
                                    // class start with source "facturatie", so they go to the
                                    // update branch.
                                    if(currentProductCacheEntry.getSource().equals("new")) {
                                        currentProductCacheEntry.setSource("old");
                                        UUIDCacheDAO.saveCacheEntry(currentProductCacheEntry);
                                    } else {
                                        System.out.println("The following product has been updated: " + currentProductName);
                                        // The version is bumped and saved, then overwritten by the
                                        // version the record service returns and saved again. For
                                        // example, a cached 3 is saved as 4 and then replaced by
                                        // the returned value; if the update fails, the pass ends.
                                        currentProductCacheEntry.setEntityVersion(currentProductCacheEntry.getEntityVersion() + 1);
                                        UUIDCacheDAO.saveCacheEntry(currentProductCacheEntry);
                                        //get new version
                                        int version = updateUUIDRecord(currentProductCacheEntry.getUUID());
                                        currentProductCacheEntry.setEntityVersion(version);
                                        UUIDCacheDAO.saveCacheEntry(currentProductCacheEntry);


                                        ProductStructure productStructure = new ProductStructure();
                                        productStructure.setUuid(currentProductCacheEntry.getUUID());
                                        productStructure.setName(currentProductName);
                                        productStructure.setDescription(currentProductDescription);
                                        productStructure.setPrice(Double.parseDouble(currentProductPrice));
                                        productStructure.setEntityVersion(String.valueOf(currentProductCacheEntry.getEntityVersion()));
                                        // Set to "1" because this branch runs only for active
                                        // products.
                                        productStructure.setActive("1");
                                        productStructure.setTimestamp(getCurrentDateTimeStamp());

                                        send(productStructure);
                                    }


                                }
                                // A deletion goes through the same steps as an update, with a
                                // bumped and then returned version, but is sent with active "0".
                                if (!currentProductActive) {
                                    if(currentProductCacheEntry.getSource().equals("new")) {
                                        currentProductCacheEntry.setSource("old");
                                        UUIDCacheDAO.saveCacheEntry(currentProductCacheEntry);
                                    } else {
                                        System.out.println("The following product has been deleted: " + currentProductName);
                                        currentProductCacheEntry.setEntityVersion(currentProductCacheEntry.getEntityVersion() + 1);
                                        UUIDCacheDAO.saveCacheEntry(currentProductCacheEntry);
                                        //get new version
                                        int version = updateUUIDRecord(currentProductCacheEntry.getUUID());
                                        currentProductCacheEntry.setEntityVersion(version);
                                        UUIDCacheDAO.saveCacheEntry(currentProductCacheEntry);

                                        ProductStructure productStructure = new ProductStructure();
                                        productStructure.setUuid(currentProductCacheEntry.getUUID());
                                        productStructure.setName(currentProductName);
                                        productStructure.setDescription(currentProductDescription);
                                        productStructure.setPrice(Double.parseDouble(currentProductPrice));
                                        productStructure.setEntityVersion(String.valueOf(currentProductCacheEntry.getEntityVersion()));
                                        productStructure.setActive("0");
                                        productStructure.setTimestamp(getCurrentDateTimeStamp());

                                        send(productStructure);
                                    }
                                }
                            }
                        }


                    }

                // Saved after processing, so products from a pass that throws above are asked for
                // again.
                LastCheckDAO.saveLastCheck(productLastCheck);
            } catch (Exception e) {
                // A failure at any product ends the pass without saving the check, so the products
                // before it are fetched again and, now having cache entries, are sent as updates.
                e.printStackTrace();
            }

            Thread.sleep(10000);
        }
    }

    /**
     * Throws when the version update fails, so callers store and send no made-up version.
     */
    private int updateUUIDRecord(String uuid) {
        try {
            // Asks for the next version of this UUID under "productMessage" and the Facturatie
            // source.
            return Sender.updateUuidRecordVersion("productMessage", Helper.SourceType.Facturatie, uuid);
        }catch (IOException|TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        try {
            StartListening();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Throws when the record cannot be created.
     */
    public String createUUIDRecord(Integer currentProductLocalId) {
        try {
            // Returns the UUID made for this local id with the product entity type; the checked
            // failures are wrapped so the pass's catch handles them and no cache entry is saved.
            return Sender.createUuidRecord("productMessage", currentProductLocalId, Helper.EntityType.product, Helper.SourceType.Facturatie);
        }catch (IOException|TimeoutException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds the product XML and sends it; XML and send failures are printed, not thrown, so the
     * pass carries on and its check still advances.
     */
    public void send(ProductStructure productStructure) {
        String headerDescription = "Standard header description";
        String xmlTotalMessage = "";
        try {
            xmlTotalMessage = Helper.getXmlForProduct("productMessage", headerDescription, Helper.SourceType.Facturatie, productStructure);
        }catch (JAXBException e1) {
            e1.printStackTrace();
        }

        try {
            // Uses sendMessage, like the invoice listener, rather than the ping send.
            Sender.sendMessage(xmlTotalMessage);
            System.out.println("send product message");
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter is shared between threads; the
     * result is "dd/MM/yyyy HH:mm:ss" in the default time zone.
     */
    static String getCurrentDateTimeStamp() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return  sdf.format(date);
    }


}
