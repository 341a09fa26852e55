/*
 * Runs HttpServiceImpl downloads against a JDK HttpServer on a loopback port with fixed endpoints.
 * Those endpoints serve a full 50000-byte body, the same body behind basic authentication, a body
 * cut short, and 404 for every other path. Tests check the file contents, the size limit,
 * truncated bodies, error statuses and credentials. A fresh server and Spring context are built
 * before each test and closed after it.
 */
package ru.cysavio.vird.logic.service.http.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.cysavio.vird.logic.LogicTestConfiguration;
import ru.cysavio.vird.logic.service.http.HttpService;
import ru.cysavio.vird.logic.transfer.exception.FileVeryBigException;

public class HttpServiceImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled in setUp with seeded random bytes, so each run serves the same 50000 bytes.
     */
    private final byte[] body = new byte[50000];
    private HttpServer server;
    private String base;
    private AnnotationConfigApplicationContext context;
    private HttpService service;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(body);
        // Port 0 takes a free ephemeral port; the backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", this::sendBody);
        // Only user "user" with password "secret" is accepted on /secret; anything else gets 401.
        server.createContext("/secret", this::sendBody).setAuthenticator(new BasicAuthenticator("vird") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("user") && password.equals("secret");
            }
        });
        // Declares 50000 bytes but writes only 1000 and closes, so the client sees the body end
        // early.
        server.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, 1000);
            exchange.close();
        });
        // The root context matches every path not claimed above; -1 sends no body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The real port is read back after start since it was chosen by the system.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = LogicTestConfiguration.open(folder.getRoot());
        service = context.getBean(HttpService.class);
    }

    /**
     * Declaring the exact length before writing lets the client know where the body ends; closing
     * the stream completes the exchange.
     */
    private void sendBody(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        // The context is closed before the server stops.
        context.close();
        server.stop(0);
    }

    @Test
    public void bodyLandsInFile() throws Exception {
        File file = folder.newFile();
        service.downloadFile(base + "/file", file, null);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void bodyOverLimitIsRefusedAndRemoved() throws Exception {
        File file = folder.newFile();
        // A limit of 1000 is below the 50000-byte body, so the download is refused.
        assertThrows(FileVeryBigException.class, () -> service.downloadFile(base + "/file", file, 1000));
        // The file existed before the call, so the service removed it, not merely left it
        // unwritten.
        assertFalse(file.exists());
    }

    @Test
    public void bodyCutShortThrowsAndIsRemoved() throws Exception {
        File file = folder.newFile();
        // A truncated body throws IOException and the partial file is removed.
        assertThrows(IOException.class, () -> service.downloadFile(base + "/cut", file, null));
        assertFalse(file.exists());
    }

    @Test
    public void statusOtherThan200ThrowsAndFreesTheConnection() throws Exception {
        // Three failing requests in a row, then a normal download, show the error path leaves the
        // service able to make further requests.
        for (int i = 0; i < 3; i++) {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> service.downloadFile(base + "/missing", new File(folder.getRoot(), "missing"), null));
            // The exception message carries the HTTP status code.
            assertEquals("Response code: 404", e.getMessage());
        }
        File file = folder.newFile();
        service.downloadFile(base + "/file", file, null);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void basicAuthenticationNeedsRightCredentials() throws Exception {
        File file = folder.newFile();
        // The right credentials on the protected path give the same full body.
        service.downloadFile(base + "/secret", "user", "secret", file, null);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> service.downloadFile(base + "/secret", "user", "wrong", folder.newFile(), null));
        assertEquals("Response code: 401", e.getMessage());
    }
}
