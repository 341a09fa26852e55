/*
 * Starts CrestronEmulServer on a free loopback port and talks to it over a socket in the
 * X-CRESTRON charset. It sends a config request, a line that is not a command and a scene command,
 * then reads the replies. The server is stopped in a finally block so a failed check does not
 * leave it listening.
 */
package ru.cysavio.vird.crestron.emul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class CrestronEmulServerTest {

    @Test
    public void answersGoodLinesInCrestronCharset() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released before the server binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        CrestronEmulServer server = new CrestronEmulServer();
        server.start(port, loopback, true);
        try (Socket client = new Socket(loopback, port)) {
            // A read timeout makes a missing reply fail the test instead of hanging it.
            client.setSoTimeout(10000);
            Writer writer = new OutputStreamWriter(client.getOutputStream(), "X-CRESTRON");
            writer.write("1 ConfigGet()\nне команда\n0 GeneralSceneChange(x)\n");
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "X-CRESTRON"));
            String config = reader.readLine();
            // The first reply answers ConfigGet with the group list.
            assertTrue(config, config.startsWith("0 Config("));
            // The very next line is the scene command's answer, so the line that is not a command
            // produced no reply line before it.
            assertEquals("0 OK", reader.readLine());
        } finally {
            server.stop();
        }
    }
}
