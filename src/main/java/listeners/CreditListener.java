package listeners;

import database.LastCheckDAO;
import database.UUIDCacheDAO;

import invoiceninjaApi.CreditAPI;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.JAXBException;

import models.Credit;
import models.LastCheck;
import models.UUIDCacheEntry;

import org.json.JSONObject;

import sender.Helper;
import sender.Sender;

import structures.CreditStructure;

/**
 * Polls the credit API every 10 seconds and sends a creditMessage for each new, updated or deleted
 * credit. It keys the UUID cache by local id and entity type, as ClientListener does.
 */
public class CreditListener implements Runnable {

    /**
     * There is no outer try here. An error while setting up the LastCheck, or an interrupt during
     * the sleep, propagates out to run and ends the listener.
     */
    public void StartListening() throws InterruptedException {

        //Create new LastCheck record in the database if it doesn't exist.
        LastCheck creditLastCheck = new LastCheck("Credit", LastCheckDAO.getLastUnixTimeOfEntityType("Credit"), new Timestamp(System.currentTimeMillis()));
        LastCheckDAO.saveLastCheck(creditLastCheck);

        JSONObject creditJSON = new JSONObject("{}");

        System.out.println("Starting CreditListener Loop...");

        //An endless loop that is going to check every 10 seconds what credits are new.
        while (true) {

            try {

                //Update the last check to current time, before the API call so that a change made during it is asked for again
                creditLastCheck.setUnixTime(Instant.now().getEpochSecond());

                //Get the data from the API
                creditJSON = new JSONObject(CreditAPI.GetAllCreditsSinceLastCheck(LastCheckDAO.getLastUnixTimeOfEntityType("Credit")));

                //If it has the key "data" it means it found one or multiple credits
                if (creditJSON.has("data")) {

                    //For every credit in the data section we need to loop through the data and read the credit information
                    for (int i = 0 ; i < creditJSON.getJSONArray("data").length(); i++)
                    {
                        //Parse every credit in the data section
                        JSONObject creditobject = (JSONObject) creditJSON.getJSONArray("data").get(i);

                        // These reads have no per-field try. A missing key, JSON null or wrong
                        // type throws to the per-cycle catch, and the batch is asked for again.
                        int currentCreditLocalId = (int) creditobject.get("id");
                        int currentClientId = (int) creditobject.get("client_id");
                        // Number accepts whatever numeric type the parser produced for the amount.
                        // String.valueOf below prints it as parsed.
                        Number currentAmount = (Number) creditobject.get("amount");
                        String currentNotes = (String) creditobject.get("public_notes");
                        Boolean currentCreditActive = !((Boolean) creditobject.get("is_deleted"));

                        //Create new item with the information above.
                        Credit currentCredit = new Credit("", currentCreditLocalId, currentClientId, currentAmount, currentNotes, currentCreditActive);

                        //Get the cache entry from the database using the local id
                        UUIDCacheEntry currentCreditCacheEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentCreditLocalId, "Credit");


                        String currentClientUUID = null;

                        try {
                            // The owning client must already be in the cache. If it is not,
                            // getUUID on null throws, and the throw ends this pass before the
                            // check time is stored, so the batch is asked for again.
                            UUIDCacheEntry clientEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentClientId, "User");
                            currentClientUUID = clientEntry.getUUID();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            throw e;
                        }


                        //If the cache entry is null it means the credit isn't in the database yet and it's new.
                        if (currentCreditCacheEntry == null) {
                            System.out.println("New Credit detected with the following data: " + currentCredit.toString());

                            //Create a database record in the uuid service
                            String currentCreditUUID = createUUIDRecord(currentCreditLocalId);

                            //Set the UUID on the credit
                            currentCredit.setUUID(currentCreditUUID);

                            //Create a new cache record for the new record
                            UUIDCacheEntry cacheEntryToSave = new UUIDCacheEntry(currentCreditUUID, currentCreditLocalId, "Credit", 1, "facturatie", new Timestamp(System.currentTimeMillis()));
                            // The credit is cached as type "Credit" with version 1. It is
                            // registered as a credit through creditMessage in createUUIDRecord.
                            UUIDCacheDAO.saveCacheEntry(cacheEntryToSave);

                            //Send the credit
                            CreditStructure creditStructure = new CreditStructure();
                            creditStructure.setUuid(currentCreditUUID);
                            creditStructure.setUserUuid(currentClientUUID);
                            creditStructure.setAmount(String.valueOf(currentAmount));
                            creditStructure.setReason(currentNotes);
                            creditStructure.setEntityVersion("1");
                            creditStructure.setActive(currentCreditActive ? "1" : "0");
                            creditStructure.setTimestamp(getCurrentDateTimeStamp());

                            send(creditStructure);
                        }
                        //Else if it not null we need to check if it got updated or it is deleted
                        else {

                            //If it's active, that means it exists and it's just an update.
                            if (currentCreditActive)
                            {
                                //If the current source is named new, it doesn't need to update the version, it just
                                //needs to send the message.
                                if (!currentCreditCacheEntry.getSource().equals("new")) {
                                    //Do the updating thing to the credit
                                    System.out.println("The following credit has been updated: " + currentCredit.toString());

                                    // The cache first holds the local version plus one, for
                                    // example 2 to 3. It is then overwritten with the UUID
                                    // service's answer; if that call fails, the pass ends.
                                    currentCreditCacheEntry.setEntityVersion(currentCreditCacheEntry.getEntityVersion() + 1);
                                    UUIDCacheDAO.saveCacheEntry(currentCreditCacheEntry);

                                    int version = updateUUIDRecord(currentCreditCacheEntry.getUUID());
                                    //Update the version in cache
                                    currentCreditCacheEntry.setEntityVersion(version);
                                    UUIDCacheDAO.saveCacheEntry(currentCreditCacheEntry);

                                    //Send the credit

                                    CreditStructure creditStructure = new CreditStructure();
                                    creditStructure.setUuid(currentCreditCacheEntry.getUUID());
                                    creditStructure.setUserUuid(currentClientUUID);
                                    creditStructure.setAmount(String.valueOf(currentAmount));
                                    creditStructure.setReason(currentNotes);
                                    creditStructure.setEntityVersion(Long.toString(currentCreditCacheEntry.getEntityVersion()));
                                    creditStructure.setActive("1");
                                    creditStructure.setTimestamp(getCurrentDateTimeStamp());

                                    send(creditStructure);
                                }
                                else {
                                    //The source of the cache is new, that means the message has only to be send but no
                                    //version update has been done. So right here we change the source to old so the
                                    //next time this credit is checked it will detect it as old and will change its
                                    //version when it's altered.
                                    currentCreditCacheEntry.setSource("old");
                                    // A cache entry marked "new" gets no version change and no
                                    // message. Flipping it to "old" makes the next change count as
                                    // an update.
                                    UUIDCacheDAO.saveCacheEntry(currentCreditCacheEntry);
                                }
                            }
                            //If isnt active that means the credit got deleted.
                            if (!currentCreditActive)
                            {
                                // The active branch above never changes currentCreditActive, so
                                // exactly one of the two branches runs for a cached credit.
                                if (!currentCreditCacheEntry.getSource().equals("new")) {
                                    //Make the credit inactive.
                                    System.out.println("The following product has been deleted: " + currentCredit.toString());

                                    currentCreditCacheEntry.setEntityVersion(currentCreditCacheEntry.getEntityVersion() + 1);
                                    UUIDCacheDAO.saveCacheEntry(currentCreditCacheEntry);

                                    int version = updateUUIDRecord(currentCreditCacheEntry.getUUID());
                                    //Update the version in cache
                                    currentCreditCacheEntry.setEntityVersion(version);
                                    UUIDCacheDAO.saveCacheEntry(currentCreditCacheEntry);

                                    //Send the credit
                                    CreditStructure creditStructure = new CreditStructure();
                                    creditStructure.setUuid(currentCreditCacheEntry.getUUID());
                                    creditStructure.setUserUuid(currentClientUUID);
                                    creditStructure.setAmount(String.valueOf(currentAmount));
                                    creditStructure.setReason(currentNotes);
                                    creditStructure.setEntityVersion(Long.toString(currentCreditCacheEntry.getEntityVersion()));
                                    creditStructure.setActive("0");
                                    creditStructure.setTimestamp(getCurrentDateTimeStamp());

                                    send(creditStructure);
                                }
                                else {
                                    //The source of the cache is new, that means the message has only to be send but no
                                    //version update has been done. So right here we change the source to old so the
                                    //next time this credit is checked it will detect it as old and will change its
                                    //version when it's altered.
                                    currentCreditCacheEntry.setSource("old");
                                    UUIDCacheDAO.saveCacheEntry(currentCreditCacheEntry);
                                }
                            }
                        }
                    }
                }

                //Save the last check in the database once every credit is handled
                LastCheckDAO.saveLastCheck(creditLastCheck);
            }
            //If anything goes wrong it will print the exception
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // An interrupt here is not caught inside the loop. It leaves StartListening and is
            // printed by run.
            Thread.sleep(10000);
        }
    }

    /**
     * Asks the UUID service for the next version through creditMessage. It throws if the call
     * fails.
     */
    private int updateUUIDRecord(String uuid) {
        try {
            return Sender.updateUuidRecordVersion("creditMessage", Helper.SourceType.Facturatie, uuid);
        } catch (IOException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        try {
            StartListening();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the credit as a credit through creditMessage. It throws if the call fails.
     */
    public String createUUIDRecord(Integer currentCreditLocalId)
    {
        try {
            return Sender.createUuidRecord("creditMessage", currentCreditLocalId, Helper.EntityType.credit, Helper.SourceType.Facturatie);
        } catch (IOException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the structure in a creditMessage and sends it. If XML building fails, the empty string
     * is still sent.
     */
    public void send(CreditStructure creditStructure) {

        String headerDescription = "Standard header description";
        String xmlTotalMessage = "";

        try {
            xmlTotalMessage = Helper.getXmlForCredit("creditMessage", headerDescription, Helper.SourceType.Facturatie, creditStructure);
        } catch (JAXBException e1) {
            e1.printStackTrace();
        }
        try {
            Sender.sendMessage(xmlTotalMessage);

            System.out.println("send credit message");
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Formats the local time as day/month/year with a 24-hour clock, using a new formatter on each
     * call.
     */
    static String getCurrentDateTimeStamp() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(date);
    }
}
