/*
 * Starts a long-poll client for the URL given as the only argument, printing each response and
 * each empty poll until Enter is pressed. It then stops the client, waits for the STOPPED state
 * and shuts it down.
 */
package ru.cysavio.vird.examples;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import ru.cysavio.vird.longpoll.LongPollClient;
import ru.cysavio.vird.longpoll.LongPollClientState;

/**
 * Polls a long-poll server and prints what arrives until Enter is pressed. Argument: the server
 * URL.
 */
public class LongPollExample {

    public static void main(String[] args) throws Exception {
        LongPollClient client = new LongPollClient(args[0], "example");
        // Handlers are registered before start so no early response is missed.
        client.addResponseHandler(event -> System.out.println("Received: " + event.getResponse()));
        client.addTimeoutHandler(event -> System.out.println("Nothing yet, polling again"));
        client.start();
        System.out.println("Polling " + args[0] + " ; press Enter to stop");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        client.stop();
        // stop only begins stopping; the loop waits until the client reports STOPPED before
        // calling shutdown.
        while (client.getState() != LongPollClientState.STOPPED) {
            Thread.sleep(50);
        }
        client.shutdown();
        System.out.println("Stopped");
    }
}
