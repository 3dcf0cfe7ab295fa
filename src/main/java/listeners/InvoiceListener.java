/*
 * Polls the invoicing API every ten seconds for invoices changed since the stored "Invoice" unix
 * time and publishes each one as an invoice message. A new invoice gets a UUID from the record
 * service, a version-1 cache entry and a message. A known invoice gets its version from the record
 * service, saves it to its cache entry and sends a message with that version. Both cases need the
 * client's "User" cache entry for the user UUID. One LastCheck object is held across passes: its
 * unix time is set at the start of a pass and saved only at the end.
 */
package listeners;

import database.LastCheckDAO;
import database.UUIDCacheDAO;

import invoiceninjaApi.ClientAPI;
import invoiceninjaApi.InvoiceAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import models.Invoice;
import models.LastCheck;
import models.UUIDCacheEntry;

import org.eclipse.persistence.exceptions.JAXBException;
import org.json.JSONObject;

import sender.Helper;
import sender.Sender;

import structures.InvoiceStructure;

public class InvoiceListener implements Runnable {

    public void StartListening() throws InterruptedException
    {
        // Starts from the stored unix time with the current timestamp, so a restart resumes from
        // the last saved pass.
        LastCheck invoiceLastCheck = new LastCheck("Invoice", LastCheckDAO.getLastUnixTimeOfEntityType("Invoice"), new java.sql.Timestamp(System.currentTimeMillis()));
        LastCheckDAO.saveLastCheck(invoiceLastCheck);

        JSONObject invoiceJSON = new JSONObject("{}");
        System.out.println("Starting InvoiceListener Loop...");

        // For example, a pass beginning at epoch second 1000 asks for changes since the stored 990
        // and then saves 1000; if it throws instead, 990 stays stored and the next pass asks from
        // 990 again.
        while(true)
        {

            try{

                //update Entity, before the API call so that a change made during it is asked for again
                invoiceLastCheck.setUnixTime(java.time.Instant.now().getEpochSecond());

                //get unix timestamp from lastcheck entity
                invoiceJSON = new JSONObject(InvoiceAPI.GetAllInvoicesSinceLastCheck(LastCheckDAO.getLastUnixTimeOfEntityType("Invoice")));


                if(invoiceJSON.has("data"))
                {
                    // Each element must hold integer id and client_id and at least one invitation.
                    // A missing key or another type throws and ends this pass; the invoices are
                    // asked for again in the next pass.
                    for(int i = 0; i < invoiceJSON.getJSONArray("data").length(); i++){

                        JSONObject invoiceobject = (JSONObject)invoiceJSON.getJSONArray("data").get(i);
                        Integer currentId = (Integer) invoiceobject.get("id");
                        Integer currentUserId = (Integer) invoiceobject.get("client_id");
                        JSONObject currentInvoiceLinkObject = (JSONObject) invoiceobject.getJSONArray("invitations").get(0);
                        String currentLink = (String) currentInvoiceLinkObject.get("link");

                        // A failing client lookup or a response without a "data" object throws and
                        // ends the pass.
                        JSONObject invoiceClientObject = new JSONObject(ClientAPI.GetClientById(currentUserId.toString()));
                        JSONObject invoiceClientdata = (JSONObject) invoiceClientObject.get("data");


                        //get the mailSucces from the invoice here
                        String currentSendSuccess = "0";

                        // Mail success is "1" only when the first invitation has a String
                        // "sent_date"; a missing key throws JSONException and a null or other type
                        // throws ClassCastException, and both leave "0".
                        try{


                            String currentSendTime = (String) currentInvoiceLinkObject.get("sent_date");
                            currentSendSuccess = "1";


                        } catch (Exception e){
                            currentSendSuccess = "0";
                        }


                        Invoice currentInvoice = new Invoice(currentId, currentUserId, currentLink, currentSendSuccess);




                        // The cache is keyed by local id and the "Invoice" type; no entry means
                        // the invoice has not been published before.
                        UUIDCacheEntry currentInvoiceCacheEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentId, "Invoice");

                        if(currentInvoiceCacheEntry == null) {
                            System.out.println("New invoice detected with the following data: " + currentInvoice.toString());
                            InvoiceStructure invoiceStructure = new InvoiceStructure();
                            invoiceStructure.setLinkInvoice(currentLink);
                            invoiceStructure.setMailSucces(currentSendSuccess);
                            // The client must already have a cache entry. A null here throws on
                            // getUUID before the invoice gets a UUID or a cache entry.
                            UUIDCacheEntry currentClientCacheEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentUserId, "User");
                            invoiceStructure.setUserUuid(currentClientCacheEntry.getUUID());
                            // The UUID record is created before the cache entry is saved, so if
                            // creation throws, the invoice is still new on the next pass.
                            String currentInvoiceUUID = createUUIDRecord(currentId);
                            currentInvoice.setUuid(currentInvoiceUUID);

                            // Creating a new cache entry
                            UUIDCacheEntry cacheEntryToSave = new UUIDCacheEntry(currentInvoiceUUID, currentId, "Invoice", 1, "facturatie", new java.sql.Timestamp(System.currentTimeMillis()));
                            UUIDCacheDAO.saveCacheEntry(cacheEntryToSave);

                            invoiceStructure.setUuid(currentInvoiceUUID);
                            invoiceStructure.setEntityVersion("1");
                            invoiceStructure.setTimestamp(getCurrentDateTimeStamp());

                            // send prints its own failures instead of throwing, so a failed send
                            // does not stop the pass or keep the check from advancing.
                            send(invoiceStructure);
                        } else {
                            System.out.println("The following invoice has been updated: " + currentInvoice.toString());
                            System.out.println(currentInvoiceCacheEntry.getUUID());
                            //get the new version

                            int version = updateUUIDRecord(currentInvoiceCacheEntry.getUUID());
                            // The version the record service returns replaces the cached one
                            // before sending; if the update throws, nothing is saved or sent for
                            // this invoice and the pass ends.
                            currentInvoiceCacheEntry.setEntityVersion(version);
                            UUIDCacheDAO.saveCacheEntry(currentInvoiceCacheEntry);


                            InvoiceStructure invoiceStructure = new InvoiceStructure();
                            invoiceStructure.setLinkInvoice(currentLink);
                            invoiceStructure.setMailSucces(currentSendSuccess);
                            UUIDCacheEntry currentClientCacheEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentUserId, "User");
                            invoiceStructure.setUserUuid(currentClientCacheEntry.getUUID());
                            // An existing invoice keeps its cached UUID; only the version changes.
                            invoiceStructure.setUuid(currentInvoiceCacheEntry.getUUID());
                            invoiceStructure.setEntityVersion(String.valueOf(currentInvoiceCacheEntry.getEntityVersion()));
                            invoiceStructure.setTimestamp(getCurrentDateTimeStamp());
                            send(invoiceStructure);
                        }

                    }
                }

                // Saved only once every invoice is processed, so a pass that throws partway
                // through is asked for again.
                LastCheckDAO.saveLastCheck(invoiceLastCheck);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            Thread.sleep(10000);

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
    public String createUUIDRecord(Integer currentInvoiceLocalId) {
        try {
            // Uses "invoiceMessage", the invoice entity type and the Facturatie source; the three
            // checked failures are wrapped so the pass's catch handles them.
            return Sender.createUuidRecord("invoiceMessage", currentInvoiceLocalId, Helper.EntityType.invoice, Helper.SourceType.Facturatie);
        }catch (IOException|TimeoutException|JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    public int updateUUIDRecord(String uuid) {
        try {
            // Returns the new version for the UUID; failures are wrapped in a RuntimeException,
            // which ends the pass before the cache entry is saved.
            return Sender.updateUuidRecordVersion("invoiceMessage", Helper.SourceType.Facturatie, uuid);
        }catch (IOException|TimeoutException|JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    public void send(InvoiceStructure invoiceStructure) {
        //sending the massage to the queue
        String headerDescription = "Standard header description";
        String xmlTotalMessage = "";
        try {
            // Two unrelated JAXBException types can surface here, the org.eclipse.persistence one
            // and the javax.xml.bind one, so both are caught.
            xmlTotalMessage = Helper.getXmlForInvoice("invoiceMessage", headerDescription, Helper.SourceType.Facturatie,invoiceStructure);
        } catch (JAXBException e1) {
            e1.printStackTrace();
        }
        catch (javax.xml.bind.JAXBException e) {
            e.printStackTrace();
        }

        try {
            // Uses sendMessage rather than sendMessagePing, which the ping and error listeners
            // use.
            Sender.sendMessage(xmlTotalMessage);
            System.out.println("send invoice message");
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Formats the current time as "dd/MM/yyyy HH:mm:ss" in the JVM's default time zone. A new
     * formatter is built on each call, so no SimpleDateFormat is shared between threads.
     */
    static String getCurrentDateTimeStamp() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return  sdf.format(date);
    }


}
