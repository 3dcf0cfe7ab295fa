/*
 * Polls a store of pings every five seconds and sends one "pingMessage" for each ping found since
 * the previous check. Each pass reads the stored "Ping" check, saves a new one with the current
 * time and reads the pings between the two timestamps. Exceptions in a pass are printed and the
 * loop goes on; an interrupted sleep ends it through run.
 */
package listeners;

import database.LastCheckDAO;
import database.PingDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.JAXBException;

import models.LastCheck;
import models.Ping;

import sender.Helper;
import sender.Sender;

public class PingListener implements Runnable {

    public void StartListening() throws InterruptedException {

        System.out.println("Starting PingListener Loop...");

        while(true)
        {
            try {
                LastCheck pingLastCheck = LastCheckDAO.getLastCheckOfEntityType("Ping");

                LastCheck pingCurrentCheck = new LastCheck("Ping", LastCheckDAO.getLastUnixTimeOfEntityType("Ping"), new java.sql.Timestamp(System.currentTimeMillis()));

                // Saved before the pings are read, so the next window starts at this pass's
                // timestamp.
                LastCheckDAO.saveLastCheck(pingCurrentCheck);

                ArrayList<Ping> pings = PingDAO.getAllPingsBetweenTimestamps(pingLastCheck.getTimestamp(), pingCurrentCheck.getTimestamp());
                for (Ping ping : pings) {
                    send();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Thread.sleep(5000);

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
     * Takes no arguments, so every message carries the same fixed header description.
     */
    public static void send() {
        String headerDescription = "Standard header description";
        String xmlTotalMessage = "";
        try {
            xmlTotalMessage = Helper.getXmlForPing("pingMessage", headerDescription, Helper.SourceType.Facturatie);
        }catch (JAXBException e1) {
            e1.printStackTrace();
        }

        try {
            Sender.sendMessagePing(xmlTotalMessage);
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
