/*
 * Runs a line-based TCP test server whose device state comes from a randomly generated
 * TestConfiguration. The constructor registers each generated group with a DeviceController and
 * wraps it in one CommandParser that every connection shares. start binds the socket and runs an
 * accept loop, either on the calling thread or on one background thread, and hands each client to
 * its own CrestronEmulServerConnection. stop sets the shared stopFlag before closing the
 * connections and the socket, so the accept loop treats the resulting exception as a shutdown
 * rather than an error. start must run before stop, because stop closes the socket that start
 * creates.
 */
package ru.cysavio.vird.crestron.emul;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cysavio.vird.crestron.emul.controller.DeviceController;
import ru.cysavio.vird.crestron.emul.device.DeviceGroup;
import ru.cysavio.vird.crestron.emul.parser.CommandParser;

/**
 * Эмулятор crestron сервера, для тестирования клиента.
 * Эмулятор позволяет подключиться телнет-клиенту и изменять настройки отображаемых устройств.
 *
 */
public class CrestronEmulServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrestronEmulServer.class);
    private static final int DEFAULT_PORT = 9998;
    private ServerSocket socket;
    /**
     * Set by stop(). The accept loop reads it as its loop condition and also to tell a
     * shutdown-caused accept failure from a real one.
     */
    private final AtomicBoolean stopFlag = new AtomicBoolean(false);
    /**
     * Holds the connections that were open at the last accept, so that stop() can close them all.
     */
    private final Set<CrestronEmulServerConnection> connections = Collections.synchronizedSet(new HashSet<CrestronEmulServerConnection>());
    private final CommandParser parser;

    /**
     * Создаем сервер.
     */
    public CrestronEmulServer() {
        // Both bounds are exclusive, so this gives up to 4 groups of each of the three types and
        // up to 9 devices per group, which is anywhere from 0 to 12 groups.
        TestConfiguration configuration = new TestConfiguration(5, 10);
        DeviceController controller = new DeviceController();
        Map<Integer, DeviceGroup> groups = configuration.getGroups();
        for (DeviceGroup deviceGroup : groups.values()) {
            controller.addGroup(deviceGroup);
        }
        // All connections share this parser and the controller behind it.
        this.parser = new CommandParser(controller);
    }

    /**
     * Запускаем сервер.
     * @param port - порт.
     * @param address - хост.
     * @param async - asyn или нет запухать сервер.
     * @throws IOException
     */
    public void start(int port, InetAddress address, boolean async) throws IOException {
        LOGGER.info("Starting server on port " + port);
        // Checked before binding because each connection decodes and encodes its stream with this
        // charset, so a missing charset fails here instead of on the first client.
        if (!Charset.isSupported("X-CRESTRON")) {
            String message = "Crestron charset not found in your system classpath. Startup failed !";
            LOGGER.error(message);
            throw new UnsupportedOperationException(message);
        }
        // A backlog below 1 makes ServerSocket use its default queue length, and address picks the
        // interface to bind.
        socket = new ServerSocket(port, -1, address);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (!stopFlag.get()) {
                    try {
                        Socket client = socket.accept();
                        CrestronEmulServerConnection connection = new CrestronEmulServerConnection(client, parser);
                        // Pruning happens only here, on each accept, so a closed connection stays
                        // in the set until the next client arrives.
                        connections.removeIf(CrestronEmulServerConnection::isClosed);
                        connections.add(connection);
                        connection.start();
                    } catch (Throwable e) {
                        // After stop() closes the socket, accept throws. With the flag set, that
                        // exception is dropped and the while condition ends the loop. Otherwise
                        // the error is logged and rethrown, which ends the loop and, in async
                        // mode, the executor's thread.
                        if (!stopFlag.get()) {
                            LOGGER.error(e.getMessage(), e);
                            throw new RuntimeException(e);
                        }
                    }
                }
                LOGGER.info("Server stoped.");
            }
        };
        // In async mode start returns at once. shutdown() only refuses new tasks, so the single
        // thread runs the loop to its end and then exits. Otherwise the caller blocks here until
        // another thread calls stop().
        if (async) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(runnable);
            executor.shutdown();
        } else {
            runnable.run();
        }

    }

    /**
     * Останавливаем сервер и все коннекты.
     */
    public void stop() {
        // The flag must be set before the socket is closed, or the accept loop would log and
        // rethrow the exception that the close causes.
        stopFlag.set(true);
        for (CrestronEmulServerConnection connection : connections) {
            connection.stop();
        }
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Запускаем сервер, порт можно поставить системной переменной port
     * @param args - не используются!
     */
    public static void main(String[] args) {
        String portStr = System.getProperty("port");
        String hostStr = System.getProperty("host");

        Integer port = null;
        InetAddress address = null;

        if (portStr != null) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid port: " + portStr + ". Using default port: " + DEFAULT_PORT);
            }
        }
        // Reached both when the property is absent and when it failed to parse, e.g. port=abc
        // falls back to 9998.
        if (port == null) {
            port = DEFAULT_PORT;
        }
        if (hostStr != null) {
            try {
                address = InetAddress.getByName(hostStr);
            } catch (UnknownHostException e) {
                LOGGER.error("Can't resolve host : " + hostStr + ". Using localhost.");
            }
        }
        if (address == null) {
            try {
                address = InetAddress.getByName("localhost");
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }
        CrestronEmulServer server = new CrestronEmulServer();
        try {
            LOGGER.debug("Starting server on " + address.getHostAddress() + ":" + port);
            // Runs synchronously, so main stays inside the accept loop until stop() is called or
            // the loop fails.
            server.start(port, address, false);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
