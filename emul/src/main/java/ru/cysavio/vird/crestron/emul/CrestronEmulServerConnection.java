/*
 * Serves one accepted client on a dedicated thread. Each line read from the socket goes to the
 * shared CommandParser, and its result is written back after a random delay, with both streams
 * using the X-CRESTRON charset. stop() may be called by the server from another thread, or by the
 * worker itself when the stream ends. It sets stopFlag so that the read failure caused by closing
 * the socket is not logged as an error.
 */
package ru.cysavio.vird.crestron.emul;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cysavio.vird.crestron.emul.parser.CommandParser;

/**
 * Обрабатываем конкретное подключение с клиентом.
 *
 */
public class CrestronEmulServerConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrestronEmulServerConnection.class);
    private final Random random = new Random(System.nanoTime());
    private final AtomicBoolean stopFlag = new AtomicBoolean(false);
    private Socket client;
    private CommandParser parser;
    private BufferedReader reader;
    private PrintWriter writer;
    private final String clientAddress;

    public CrestronEmulServerConnection(Socket client, CommandParser parser) {
        this.client = client;
        this.parser = parser;
        this.clientAddress = client.getInetAddress().toString() + ":" + client.getPort();
        LOGGER.info("Client " + clientAddress + " connected.");
    }

    /**
     * Запускаем обработку подключения в отдельном потоке.
     */
    public void start() {
        // Each connection gets its own executor. Calling shutdown() right after execute lets that
        // thread end once the client's loop finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The streams are opened on the worker thread, so a stop() that runs first
                    // sees a null reader and writer, which closeQuietly ignores.
                    reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "X-CRESTRON"));
                    writer = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "X-CRESTRON"));
                    String line;
                    // readLine returns null when the client closes its side, which ends the
                    // session normally.
                    while ((line = reader.readLine()) != null) {
                        LOGGER.debug("Line [" + line + "] has been read");
                        System.out.println("Request: " + line);
                        try {
                            String response = parser.exec(line);
                            try {
                                // Simulated latency of 200 to 2999 ms, since nextInt(2800) yields
                                // 0 to 2799. An interrupt only cuts the wait short, and the
                                // response is still sent.
                                Thread.sleep(200 + random.nextInt(2800));
                            } catch (InterruptedException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                            LOGGER.debug("Response: " + response);
                            System.out.println("Response: " + response);
                            writer.println(response);
                            writer.flush();
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } catch (Throwable e) {
                    // When stop() has closed the socket, the blocked read fails, and the flag
                    // marks that failure as expected.
                    if (!stopFlag.get()) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                // Reached after both a normal end and a failure, so the socket and streams are
                // released either way.
                stop();
                LOGGER.info("Client " + clientAddress + " disconnected.");
            }
        });
        executor.shutdown();
    }

    public boolean isClosed() {
        return client.isClosed();
    }

    /**
     * Останавливаем подключение, закрываем ридер и врайтер, а также подключение клиента.
     */
    public void stop() {
        stopFlag.set(true);
        try {
            client.close();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        IOUtils.closeQuietly(reader);
        IOUtils.closeQuietly(writer);
    }
}
