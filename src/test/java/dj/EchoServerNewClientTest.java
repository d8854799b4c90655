package dj;

import dj.TestServers.Client;
import java.io.File;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A running EchoServer tells a client older than the stable client version of its OS about it
 */
public class EchoServerNewClientTest {

    @Test
    public void olderClientsHearOfTheNewVersion() throws Exception {
        String location = new File("stubs/www").getAbsoluteFile().toURI().toString().replaceAll("/$", "");
        int port = TestServers.freePort();
        Process server = TestServers.start("dj.EchoServer", port - 1, "-Decho.server.SERVER_PORT=" + port,
            "-Decho.server.CLIENT_UPDATE_LOCATION=" + location);
        try (Client older = new Client(port); Client current = new Client(port)) {
            older.send("CONNECTED`DJ1`2.0.20`2026-12-01`false`update").send("OSNAME`Linux`update");
            current.send("CONNECTED`DJ2`2.1.0`2026-12-01`false`update").send("OSNAME`Linux`update");
            assertEquals("NEW_VERSION_AVAILABLE`2.1.0`" + location + "/BackboneTalk_2.1.0.dmg", older.expect("NEW_VERSION_AVAILABLE", 75));
            current.expectNone("NEW_VERSION_AVAILABLE", 3);
        } finally {
            TestServers.stop(server);
        }
    }
}
