/*
 * Entry point: builds one listener of each kind and hands each to its own thread, so the listeners
 * run side by side and main returns as soon as all six are started.
 */
package app;

import listeners.ClientListener;
import listeners.CreditListener;
import listeners.ErrorHandlerListener;
import listeners.InvoiceListener;
import listeners.PingListener;
import listeners.ProductListener;

/**
 * Starts the six listeners, each on its own thread.
 */
public class Main {

    public static void main(String[] args) {
        Runnable[] listeners = {new ClientListener(), new InvoiceListener(), new ProductListener(),
                new CreditListener(), new PingListener(), new ErrorHandlerListener()};
        for (Runnable listener : listeners) {
            // These threads are not daemons, so the JVM keeps running after main returns until
            // every listener ends.
            new Thread(listener).start();
        }
    }
}
