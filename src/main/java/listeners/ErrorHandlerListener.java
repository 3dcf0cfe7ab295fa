/*
 * Polls a store of errors every ten seconds and forwards each error text as an "errorMessage"
 * ping. Each pass reads the stored "Error" check and saves a new one stamped with the current
 * time. It then reads the errors between the two timestamps and sends each one through send. Any
 * exception in a pass is printed and the loop carries on; only an interrupted sleep ends it,
 * through run.
 */
package listeners;

import database.ErrorHandlerDAO;
import database.LastCheckDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.JAXBException;

import models.LastCheck;

import sender.Helper;
import sender.Sender;

public class ErrorHandlerListener implements Runnable  {

    public void StartListening() throws InterruptedException {

        System.out.println("Starting ErrorListener Loop...");

        while(true)
        {
            try {
                LastCheck errorLastCheck = LastCheckDAO.getLastCheckOfEntityType("Error");

                LastCheck errorCurrentCheck = new LastCheck("Error", LastCheckDAO.getLastUnixTimeOfEntityType("Error"), new java.sql.Timestamp(System.currentTimeMillis()));
                // Saved before the errors are read, so the next pass's window starts at this
                // timestamp.
                LastCheckDAO.saveLastCheck(errorCurrentCheck);

                ArrayList<String> errors = ErrorHandlerDAO.getAllErrorsBetweenTimestamps(errorLastCheck.getTimestamp(), errorCurrentCheck.getTimestamp());
                for (String error : errors) {
                    send(error);
                }
            } catch (Exception e) {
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
     * The error text becomes the header description of the ping message.
     */
    public static void send(String error) {
        String headerDescription = error;
        String xmlTotalMessage = "";
        try {
            xmlTotalMessage = Helper.getXmlForPing("errorMessage", headerDescription, Helper.SourceType.Facturatie);
        }catch (JAXBException e1) {
            e1.printStackTrace();
        }

        try {
            Sender.sendMessagePing(xmlTotalMessage);
            System.out.println("send error message");
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
