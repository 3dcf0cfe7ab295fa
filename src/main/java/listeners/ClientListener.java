package listeners;

import database.LastCheckDAO;
import database.UUIDCacheDAO;

import invoiceninjaApi.ClientAPI;
import invoiceninjaApi.CountriesAPI;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import models.Client;
import models.LastCheck;
import models.UUIDCacheEntry;

import org.eclipse.persistence.exceptions.JAXBException;
import org.json.JSONObject;

import sender.Helper;
import sender.Sender;

import structures.ClientStructure;
import structures.VatStructure;

/**
 * Polls the client API every 10 seconds and turns each returned client into a userMessage, plus a
 * vatMessage when a VAT number applies. The UUID cache decides whether a client is new, updated or
 * deleted.
 */
public class ClientListener implements Runnable {


    /**
     * The cycle order matters. Take the current time, fetch clients changed since the stored check
     * time, process the batch, then store the time taken. InterruptedException is declared but never
     * thrown from here, because the outer catch takes every exception.
     */
    public void StartListening() throws InterruptedException {

        try {

            //Create new LastCheck record in the database if it doesn't exist.
            LastCheck clientLastCheck = new LastCheck("Client", LastCheckDAO.getLastUnixTimeOfEntityType("Client"), new Timestamp(System.currentTimeMillis()));
            // Saving a LastCheck built from the stored time keeps the previous position on
            // restart. On a first run it creates the record.
            LastCheckDAO.saveLastCheck(clientLastCheck);

            JSONObject clientJSON = new JSONObject("{}");

            System.out.println("Starting ClientListener Loop...");

            //An endless loop that is going to check every 10 seconds what clients are new.
            while (true) {

                try {

                    //Take the new check time before the API call, so that a change made during the call is asked for again
                    clientLastCheck.setUnixTime(Instant.now().getEpochSecond());

                    //Get the data from the API
                    clientJSON = new JSONObject(ClientAPI.GetAllClientsSinceLastCheck(
                            LastCheckDAO.getLastUnixTimeOfEntityType("Client")));

                    //If it has the key "data" it means it found one or multiple clients
                    if (clientJSON.has("data")) {

                        //For every client in the data section we need to loop through the data and read the client information
                        for (int i = 0 ; i < clientJSON.getJSONArray("data").length(); i++)
                        {
                            //Parse every client in the data section
                            JSONObject clientobject = (JSONObject) clientJSON.getJSONArray("data").get(i);

                            //Create fields for the information that is going to be used in the new client record
                            Integer currentClientLocalId = -1;
                            String currentClientPhoneNumber = "";
                            String currentClientStreet = "";
                            String currentClientHouseNr = "";
                            String currentClientCity = "";
                            String currentClientPostalCode = "";
                            // Used as the country lookup key only when the response has no usable
                            // country_id.
                            Integer currentClientCountryId = 56;
                            String currentClientCountry = "";
                            String currentClientType = "";
                            String currentClientCompany = "";
                            String currentClientName = "";
                            String currentClientFirstname = "";
                            String currentClientEmail = "";
                            Boolean currentClientActive = true;
                            String currentVAT = "";

                            // Each field is read in its own try. A missing key or a JSON null,
                            // which fails the cast, leaves that field at its default and the other
                            // fields are still read. If the id fails, -1 stays and is used as the
                            // cache key below.
                            try {
                                currentClientLocalId = (Integer) clientobject.get("id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientPhoneNumber = (String) clientobject.get("work_phone");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientStreet = (String) clientobject.get("address1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientHouseNr = (String) clientobject.get("address2");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientCity = (String) clientobject.get("city");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientPostalCode = (String) clientobject.get("postal_code");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientCountryId = (Integer) clientobject.get("country_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The country name comes from a map keyed by the numeric id. It
                                // falls back to the default id when country_id could not be read.
                                currentClientCountry = CountriesAPI.getInverseCountries().get(currentClientCountryId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // private_notes is read as the client type and public_notes as the
                                // company. The blank checks below supply defaults for both.
                                currentClientType = (String) clientobject.get("private_notes");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientCompany = (String) clientobject.get("public_notes");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // This has no try. A client with an empty or missing contacts array
                            // throws to the per-cycle catch, and this batch is asked for again in
                            // the next cycle.
                            JSONObject currentClientContactsObject = (JSONObject) clientobject.getJSONArray("contacts").get(0);
                            try {
                                currentClientName = (String) currentClientContactsObject.get("last_name");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientFirstname = (String) currentClientContactsObject.get("first_name");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                currentClientEmail = (String) currentClientContactsObject.get("email");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Active is the inverse of is_deleted and stays true when that
                                // flag cannot be read.
                                currentClientActive = !((Boolean) clientobject.get("is_deleted"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A missing VAT number is ignored silently and leaves the empty
                            // default.
                            try {
                                currentVAT = (String) clientobject.get("vat_number");
                            } catch (Exception e) {
                            }

                            // Falls back to the first contact's phone, or to an empty one when the
                            // contact has none.
                            if (currentClientPhoneNumber == null || currentClientPhoneNumber.equals("")) {
                                currentClientPhoneNumber = currentClientContactsObject.optString("phone");
                            }

                            // The last name falls back to everything after the first space of
                            // "name". For "First Middle Last" that gives "Middle Last". With no
                            // space, indexOf is -1, so the whole name is used.
                            if (currentClientName == null || currentClientName.equals("")) {
                                String currentClientFullName = (String) clientobject.get("name");
                                currentClientName = currentClientFullName.substring(currentClientFullName.indexOf(" ") + 1);
                            }

                            // The first name falls back to everything before the first space:
                            // "First Middle Last" gives "First". With no space, the whole name is
                            // the last name and the first name stays empty.
                            if (currentClientFirstname == null || currentClientFirstname.equals("")) {
                                String currentClientFullName = (String) clientobject.get("name");
                                currentClientFirstname = currentClientFullName.substring(0, Math.max(0, currentClientFullName.indexOf(" ")));
                            }

                            if (currentClientType == null || currentClientType.equals("")) {
                                currentClientType = "VISITOR";
                            }

                            if (currentClientCompany == null || currentClientCompany.equals("")) {
                                currentClientCompany = "No Company";
                            }

                            //Create new item with the information above.
                            Client currentClient = new Client(currentClientLocalId, currentClientName, currentClientFirstname, currentClientPhoneNumber, currentClientEmail, currentClientStreet, currentClientHouseNr, currentClientCity, currentClientPostalCode, currentClientCountry, currentClientCompany, currentClientType, currentClientActive);


                            //Get the cache entry from the database using the local id
                            UUIDCacheEntry currentClientCacheEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentClientLocalId, "User");


                            //If the cache entry is null it means the user isn't in the database yet and it's new.
                            if (currentClientCacheEntry == null) {
                                // There is no cache entry for this local id, so the client is
                                // treated as new. It is registered with the UUID service, cached,
                                // and then sent.
                                System.out.println("New Client detected: " + currentClientName);

                                //Create a database record in the uuid service
                                // If the UUID service call fails, createUUIDRecord throws, and
                                // nothing is cached or sent.
                                String currentClientUUID = createUUIDRecord(currentClientLocalId);

                                //Set the UUID on the client
                                currentClient.setUUID(currentClientUUID);

                                //Create a new cache record for the new record
                                UUIDCacheEntry cacheEntryToSave = new UUIDCacheEntry(currentClientUUID, currentClientLocalId, "User", 1, "facturatie", new Timestamp(System.currentTimeMillis()));
                                UUIDCacheDAO.saveCacheEntry(cacheEntryToSave);

                                //Send the user
                                ClientStructure clientStructure = new ClientStructure();
                                // A new client is sent with entity version 1, matching the version
                                // written to the cache above, and as inactive when is_deleted was
                                // true.
                                clientStructure.setActive(currentClientActive ? "1" : "0");
                                clientStructure.setCity(currentClient.getCity());
                                clientStructure.setCompany(currentClient.getCompany());
                                clientStructure.setCountry(currentClient.getCountry());
                                clientStructure.setEmail(currentClient.getEmail());
                                clientStructure.setEntityVersion(1l);
                                clientStructure.setFirstName(currentClient.getFirstname());
                                clientStructure.setHouseNr(currentClient.getHouseNr());
                                clientStructure.setLastName(currentClient.getName());
                                clientStructure.setPostalCode(currentClient.getPostalCode());
                                clientStructure.setStreet(currentClient.getStreet());
                                clientStructure.setTimestamp(getCurrentDateTimeStamp());
                                clientStructure.setType(currentClient.getType());
                                clientStructure.setUserUUID(currentClient.getUUID());
                                clientStructure.setPhoneNumber(currentClient.getPhoneNumber());

                                send(clientStructure);

                                // A VAT message goes out only for a non-empty value that is not
                                // the literal text "null".
                                if (currentVAT != null && !currentVAT.equals("") && !currentVAT.equals("null")) {

                                    VatStructure vatStructure = new VatStructure();
                                    vatStructure.setUserUuid(currentClient.getUUID());
                                    vatStructure.setVatNumber(currentVAT);
                                    // VatStructure takes its version and active flag as strings,
                                    // while ClientStructure takes a long version.
                                    vatStructure.setEntityVersion("1");
                                    vatStructure.setActive(currentClientActive ? "1" : "0");
                                    vatStructure.setTimestamp(getCurrentDateTimeStamp());

                                    sendVat(vatStructure);
                                    System.out.println("New vatMessage send with the following vatNumber: " + currentVAT);
                                }
                            }
                            //Else if it not null we need to check if it got updated or it is deleted
                            else {
                                // A known client keeps the UUID of its cache entry.
                                currentClient.setUUID(currentClientCacheEntry.getUUID());

                                //If it's active, that means it exists and it's just an update.
                                if (currentClientActive)
                                {
                                    //If the current source is named new, it doesn't need to update the version, it just
                                    //needs to send the message.
                                    if (!currentClientCacheEntry.getSource().equals("new"))
                                    {
                                        //Do the updating thing to the user

                                        System.out.println("The following client has been updated: " + currentClientName);

                                        // The version comes from the UUID service. If that call
                                        // fails, updateUUIDRecord throws and the cached version
                                        // stays.
                                        int version = updateUUIDRecord(currentClientCacheEntry.getUUID());
                                        //Update the version in cache
                                        currentClientCacheEntry.setEntityVersion(version);
                                        UUIDCacheDAO.saveCacheEntry(currentClientCacheEntry);

                                        //Send the user
                                        ClientStructure clientStructure = new ClientStructure();
                                        clientStructure.setActive("1");
                                        clientStructure.setCity(currentClient.getCity());
                                        clientStructure.setCompany(currentClient.getCompany());
                                        clientStructure.setCountry(currentClient.getCountry());
                                        clientStructure.setEmail(currentClient.getEmail());
                                        clientStructure.setEntityVersion(currentClientCacheEntry.getEntityVersion());
                                        clientStructure.setFirstName(currentClient.getFirstname());
                                        clientStructure.setHouseNr(currentClient.getHouseNr());
                                        clientStructure.setLastName(currentClient.getName());
                                        clientStructure.setPostalCode(currentClient.getPostalCode());
                                        clientStructure.setStreet(currentClient.getStreet());
                                        clientStructure.setTimestamp(getCurrentDateTimeStamp());
                                        clientStructure.setType(currentClient.getType());
                                        // The UUID comes from the cache entry, as it does for
                                        // currentClient in this branch.
                                        clientStructure.setUserUUID(currentClientCacheEntry.getUUID());
                                        clientStructure.setPhoneNumber(currentClient.getPhoneNumber());

                                        send(clientStructure);

                                        if (currentVAT != null &&
                                                !currentVAT.equals("") &&
                                                !currentVAT.equals("null")) {

                                            VatStructure vatStructure = new VatStructure();
                                            vatStructure.setUserUuid(currentClient.getUUID());
                                            vatStructure.setVatNumber(currentVAT);
                                            vatStructure.setEntityVersion(Long.toString(currentClientCacheEntry.getEntityVersion()));
                                            vatStructure.setActive("1");
                                            vatStructure.setTimestamp(getCurrentDateTimeStamp());

                                            sendVat(vatStructure);

                                            System.out.println("Updated vatMessage send with the following vatNumber: " + currentVAT);
                                        }
                                    }
                                    else
                                    {
                                        //The source of the cache is new, that means the message has only to be send but no
                                        //version update has been done. So right here we change the source to old so the
                                        //next time this user is checked it will detect him as old and will change his
                                        //version when it's altered.
                                        currentClientCacheEntry.setSource("old");
                                        // A cache entry marked "new" gets no version change and no
                                        // message in this branch. Only its source is flipped to
                                        // "old", so the next change to this client is treated as
                                        // an update.
                                        UUIDCacheDAO.saveCacheEntry(currentClientCacheEntry);
                                    }
                                }
                                //If isnt active that means the user got deleted.
                                else
                                {
                                    // On deletion the version is raised by one locally, for
                                    // example from 3 to 4, without calling the UUID service as the
                                    // update branch does.
                                    if (!currentClientCacheEntry.getSource().equals("new")) {
                                        //Make the user inactive. (new version may also need to be saved)

                                        //Do the updating thing to the user
                                        System.out.println("The following client has been deleted: " + currentClientName);

                                        //Get the cache entry and set the entity_version + 1
                                        currentClientCacheEntry.setEntityVersion(currentClientCacheEntry.getEntityVersion() + 1);
                                        UUIDCacheDAO.saveCacheEntry(currentClientCacheEntry);

                                        //Send the user
                                        ClientStructure clientStructure = new ClientStructure();
                                        // "0" marks the client inactive to receivers. The other
                                        // fields still carry the last known values.
                                        clientStructure.setActive("0");
                                        clientStructure.setCity(currentClient.getCity());
                                        clientStructure.setCompany(currentClient.getCompany());
                                        clientStructure.setCountry(currentClient.getCountry());
                                        clientStructure.setEmail(currentClient.getEmail());
                                        clientStructure.setEntityVersion(currentClientCacheEntry.getEntityVersion());
                                        clientStructure.setFirstName(currentClient.getFirstname());
                                        clientStructure.setHouseNr(currentClient.getHouseNr());
                                        clientStructure.setLastName(currentClient.getName());
                                        clientStructure.setPostalCode(currentClient.getPostalCode());
                                        clientStructure.setStreet(currentClient.getStreet());
                                        clientStructure.setTimestamp(getCurrentDateTimeStamp());
                                        clientStructure.setType(currentClient.getType());
                                        clientStructure.setUserUUID(currentClient.getUUID());
                                        clientStructure.setPhoneNumber(currentClient.getPhoneNumber());

                                        send(clientStructure);

                                        // This VAT message is sent on every deletion, whatever
                                        // currentVAT holds, including an empty value.
                                        VatStructure vatStructure = new VatStructure();
                                        vatStructure.setUserUuid(currentClient.getUUID());
                                        vatStructure.setVatNumber(currentVAT);
                                        vatStructure.setEntityVersion(Long.toString(currentClientCacheEntry.getEntityVersion()));
                                        vatStructure.setActive("0");
                                        vatStructure.setTimestamp(getCurrentDateTimeStamp());

                                        sendVat(vatStructure);

                                        System.out.println("Delete vatMessage send with the following vatNumber: " + currentVAT);

                                    }
                                    else
                                    {
                                        //The source of the cache is new, that means the message has only to be send but no
                                        //version update has been done. So right here we change the source to old so the
                                        //next time this user is checked it will detect him as old and will change his
                                        //version when it's altered.
                                        currentClientCacheEntry.setSource("old");
                                        UUIDCacheDAO.saveCacheEntry(currentClientCacheEntry);
                                    }
                                }
                            }
                        }
                    }

                    // The new check time is stored only once every client is handled. A batch
                    // that throws is asked for again in the next cycle.
                    LastCheckDAO.saveLastCheck(clientLastCheck);
                }
                //If anything goes wrong it will print the exception
                catch (Exception e)
                {
                    // Any error ends the current batch only. The loop goes on after the sleep and
                    // fetches from the already-stored check time.
                    e.printStackTrace();
                }

                // 10000 ms gives one poll every 10 seconds.
                Thread.sleep(10000);
            }

        } catch (Exception e) {
            // An interrupt during the sleep lands here and ends the listener, so StartListening
            // returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs the polling loop on this thread. It returns only after the loop has ended.
        try {
            StartListening();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the client with the UUID service as a user from the Facturatie source. It throws
     * if the call fails.
     */
    public String createUUIDRecord(Integer currentClientLocalId)
    {
        try {
            return Sender.createUuidRecord("userMessage",currentClientLocalId, Helper.EntityType.user, Helper.SourceType.Facturatie);
        } catch (IOException | TimeoutException | JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the UUID service for the next version of this UUID. It throws if the call fails.
     */
    public int updateUUIDRecord(String uuid)
    {
        try {
            return Sender.updateUuidRecordVersion("userMessage", Helper.SourceType.Facturatie, uuid);
        } catch (IOException | TimeoutException | JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the structure in a userMessage and sends it. If XML building fails, the empty string
     * is still passed to sendMessage.
     */
    public void send(ClientStructure clientStructure) {
        String headerDescription = "Standard header description";
        String xmlTotalMessage = "";

        try {
            // Two unrelated JAXBException classes are caught here: the EclipseLink one imported
            // above and javax.xml.bind's.
            xmlTotalMessage = Helper.getXmlForUser("userMessage", headerDescription, Helper.SourceType.Facturatie,clientStructure);
        } catch (JAXBException e1) {
            e1.printStackTrace();
        } catch (javax.xml.bind.JAXBException e1) {
            e1.printStackTrace();
        }
        try {
            Sender.sendMessage(xmlTotalMessage);

            System.out.println("send userMessage");
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendVat(VatStructure vatStructure) {
        String headerDescription = "Standard header description";
        String xmlTotalMessage = "";

        try {
            xmlTotalMessage = Helper.getXmlForVat("vatMessage", headerDescription, Helper.SourceType.Facturatie,vatStructure);

        } catch (JAXBException e1) {
            e1.printStackTrace();
        } catch (javax.xml.bind.JAXBException e1) {
            e1.printStackTrace();
        }
        try {
            Sender.sendMessage(xmlTotalMessage);

            System.out.println("send vat message");
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Formats the local time as day/month/year with a 24-hour clock. A new SimpleDateFormat is
     * built on every call, so no formatter is shared between listener threads.
     */
    static String getCurrentDateTimeStamp() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(date);
    }
}
