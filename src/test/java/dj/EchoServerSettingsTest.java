/*
 * Runs one EchoServer for the whole class with a password, a 1.5-second ping timeout, a 1-second
 * first message timeout and a limit of two connections. Each test checks one of these settings
 * through socket clients. A client sends the password as a line of its own before any message. The
 * info port, one below the client port, also reads a password before it answers with a dump.
 */
package dj;

import dj.TestServers.Client;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A running EchoServer with a password, a short ping timeout, a first message timeout and at most two connections
 */
public class EchoServerSettingsTest extends TestServers {
    private static int port;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServers.freePort();
        server = TestServers.start("dj.EchoServer", port - 1, "-Decho.server.SERVER_PORT=" + port,
            "-Decho.server.PASSWORD=secret", "-Decho.server.PING_TIMEOUT=1.5",
            "-Decho.server.FIRST_MESSAGE_TIMEOUT=1", "-Decho.server.MAX_CONNECTIONS=2");
    }

    @AfterClass
    public static void stopServer() {
        TestServers.stop(server);
    }

    private Client join(String callId, String conference) throws Exception {
        // The password goes first as its own line; waiting for SERVER_VERSION makes sure the join
        // has been handled before the test goes on.
        Client client = connect(port).send("secret").send("CONNECTED`" + callId + "`2.0.20`2026-12-01`false`" + conference);
        client.expect("SERVER_VERSION");
        return client;
    }

    private String dump(String password) throws IOException {
        // Sends one password line to the info port and reads until the server closes the socket;
        // with a wrong password the text read is empty.
        try (Socket info = new Socket("127.0.0.1", port - 1)) {
            new PrintWriter(info.getOutputStream(), true).println(password);
            return new String(info.getInputStream().readAllBytes());
        }
    }

    @Test
    public void wrongPasswordShutsTheClientOut() throws Exception {
        // Here the wrong password leads a single line that also carries a CONNECTED message; the
        // server must answer SHUTDOWN_NOW and close, and a join with the right password must still
        // work afterwards.
        Client intruder = connect(port).send("guess`CONNECTED`DJ9`2.0.20`2026-12-01`false`password");
        assertEquals("SHUTDOWN_NOW`true`Invalid echo server password!", intruder.expect("SHUTDOWN_NOW"));
        intruder.expect("<closed>");
        join("DJ1", "password");
    }

    @Test
    public void infoPortAsksForThePassword() throws Exception {
        join("DJ1", "infoPassword");
        assertEquals("", dump("guess"));
        assertTrue(dump("secret").contains("infoPassword:  busyAll=false"));
    }

    @Test
    public void clientsWhosePingsStopAreDropped() throws Exception {
        Client alive = join("DJ1", "liveness");
        Client quiet = join("DJ2", "liveness");
        // With its PING replies stopped, this client is dropped by the 1.5-second ping timeout;
        // the remaining member is told with DISCONNECTED and still gets its echoes.
        quiet.answerPings = false;
        quiet.expect("<closed>");
        assertEquals("DISCONNECTED`DJ2`liveness`1`0", alive.expect("DISCONNECTED"));
        alive.send("ECHO");
        assertEquals("ECHO", alive.expect("ECHO"));
    }

    @Test
    public void silentConnectionsAreDropped() throws Exception {
        // A connection that sends nothing is closed by the 1-second first message timeout; the 5
        // seconds allowed leave a margin.
        connect(port).expect("<closed>", 5);
    }

    @Test
    public void connectionsPastTheLimitWait() throws Exception {
        Client first = connect(port).send("secret").send("ECHO");
        first.expect("ECHO");
        Client second = connect(port).send("secret").send("ECHO");
        second.expect("ECHO");
        Client third = connect(port).send("secret").send("ECHO");
        // With two connections already open, the third gets no answer within 1.5 seconds; when the
        // first closes, its waiting ECHO is answered.
        third.expectNone("ECHO", 1.5);
        first.close();
        third.expect("ECHO");
        // Connections that go while the server reaches the limit make room too
        second.close();
        third.close();
        // With all three closed, a new connection must be answered even though the limit of two
        // was reached before.
        connect(port).send("secret").send("ECHO").expect("ECHO");
    }
}
