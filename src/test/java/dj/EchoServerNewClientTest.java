/*
 * Starts an EchoServer whose client update location points at a local web server, then connects
 * two Linux clients, one with version 2.0.20 and one with 2.1.0. Only the older client must be
 * told of version 2.1.0, with a link under that location that ends in the file name for that
 * version.
 */
package dj;

import com.sun.net.httpserver.HttpServer;
import dj.TestServers.Client;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * A running EchoServer tells a client older than the stable client version of its OS about it
 */
public class EchoServerNewClientTest {

    @Test
    public void olderClientsHearOfTheNewVersion() throws Exception {
        HttpServer www = TestServers.serveWww();
        String location = "http://127.0.0.1:" + www.getAddress().getPort();
        int port = TestServers.freePort();
        // start waits on port - 1, the info port, while the clients use port itself.
        Process server = TestServers.start("dj.EchoServer", port - 1, "-Decho.server.SERVER_PORT=" + port,
            "-Decho.server.CLIENT_UPDATE_LOCATION=" + location);
        try (Client older = new Client(port); Client current = new Client(port)) {
            older.send("CONNECTED`DJ1`2.0.20`2026-12-01`false`update").send("OSNAME`Linux`update");
            current.send("CONNECTED`DJ2`2.1.0`2026-12-01`false`update").send("OSNAME`Linux`update");
            // Waits up to 75 seconds, because the notice is not expected as an immediate reply to
            // the join.
            String announced = older.expect("NEW_VERSION_AVAILABLE", 75);
            assertTrue(announced, announced.startsWith("NEW_VERSION_AVAILABLE`2.1.0`" + location + "/"));
            assertTrue(announced, announced.endsWith("_2.1.0.dmg"));
            // Checked only after the older client got its notice, so three more seconds with
            // nothing counts as no notice for the current one.
            current.expectNone("NEW_VERSION_AVAILABLE", 3);
        } finally {
            TestServers.stop(server);
            www.stop(0);
        }
    }
}
