/*
 * Runs dj.VoipAPIServer as a separate process and checks the lines it answers to
 * backtick-separated requests sent over sockets. One provider stub and one server start on free
 * ports before the tests, and the tests share them. The test with a held provider and the test
 * with a wrong password each start their own server on another port and stop it in finally. The
 * server's settings reach it as -DvoipAPI.server.* system properties, and its port also takes the
 * HTTP text callback.
 */
package dj;

import com.sun.net.httpserver.HttpServer;
import dj.TestServers.Client;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What a running VoipAPIServer does, against the stand-ins for the VoIP provider and Setup.sh
 */
public class VoipAPIServerTest extends TestServers {
    /**
     * Set once by startServers and shared by the tests of this class; stopServers ends both
     * processes.
     */
    private static int providerPort;
    private static int port;
    private static Process provider;
    private static Process server;

    public static Process startProvider(int providerPort) throws Exception {
        return TestServers.waitFor(TestServers.run("provider-" + providerPort, TestServers.JAVA,
            "stubs/VoipProviderStub.java", String.valueOf(providerPort), "stubs/voip-provider.txt"), providerPort);
    }

    /**
     * Only the password differs between callers: 'demo-password' passes the provider's credentials
     * check and 'wrong' gets invalid_credentials.
     */
    public static Process startServer(int port, int providerPort, String password) throws Exception {
        return TestServers.start("dj.VoipAPIServer", port, "-DvoipAPI.server.SERVER_PORT=" + port,
            "-DvoipAPI.server.REST_URL=http://127.0.0.1:" + providerPort + "/rest.php?",
            "-DvoipAPI.server.VOIP_USERNAME=demo", "-DvoipAPI.server.VOIP_PASSWORD=" + password,
            "-DvoipAPI.server.SETUP_DIR=stubs");
    }

    @BeforeClass
    public static void startServers() throws Exception {
        providerPort = TestServers.freePort();
        provider = startProvider(providerPort);
        port = TestServers.freePort();
        server = startServer(port, providerPort, "demo-password");
    }

    @AfterClass
    public static void stopServers() {
        TestServers.stop(server, provider);
    }

    /**
     * Compares each expected line, in order, with the next answer got through expect("").
     */
    private void assertAnswer(Client client, String request, String... lines) throws Exception {
        client.send(request);
        for (String line : lines) {
            assertEquals(line, client.expect(""));
        }
    }

    @Test
    public void callRecords() throws Exception {
        Client client = connect(port);
        // Calls of 00:02:05 (125 s) and 00:00:45 (45 s) give the END line a count of 2 and a total
        // of 170 seconds.
        assertAnswer(client, "CDR`null`2026-12-01`2026-12-02",
            "CDR`2026-12-01 09:15:00`5551230001`5552223333`Inbound DID`ANSWERED`00:02:05",
            "CDR`2026-12-02 18:40:12`5554440002`5552223333`Inbound DID`ANSWERED`00:00:45",
            "CDR_END`2`170");
        assertAnswer(client, "CDR_SUMMARY`100001_studio`2026-12-01`2026-12-31`-5", "CDR_SUMMARY`2`170");
        // A range with no records answers one error line and no END line.
        assertAnswer(client, "CDR`100001_night`2026-11-01`2026-11-30", "CDR_ERROR`no_records");
    }

    @Test
    public void billingDateIsAMonthBeforeTheNextBilling() throws Exception {
        Client client = connect(port);
        assertAnswer(client, "BILLING_DATE`100001_night", "BILLING_DATE`2026-11-05");
        assertAnswer(client, "BILLING_DATE`100001_studio", "BILLING_DATE`2026-12-15");
        // With no account the provider lists every sub-account: the first one's date is answered
        assertAnswer(client, "BILLING_DATE`null", "BILLING_DATE`2026-12-15");
    }

    @Test
    public void numberSearches() throws Exception {
        Client client = connect(port);
        // One line per number, prefixed with the request's name, then a line ending in _END.
        assertAnswer(client, "GET_US_NUMBERS`NY", "GET_US_NUMBERS`2125550101", "GET_US_NUMBERS`7185550102", "GET_US_NUMBERS_END");
        assertAnswer(client, "GET_CANADA_NUMBERS`ON", "GET_CANADA_NUMBERS`4165550104", "GET_CANADA_NUMBERS`6135550105", "GET_CANADA_NUMBERS_END");
        assertAnswer(client, "GET_INTERNATIONAL_NUMBERS`FR", "GET_INTERNATIONAL_NUMBERS`33142345678", "GET_INTERNATIONAL_NUMBERS_END");
        assertAnswer(client, "GET_US_CANADA_TOLL_FREE_NUMBERS", "GET_US_CANADA_TOLL_FREE_NUMBERS`8003569377",
            "GET_US_CANADA_TOLL_FREE_NUMBERS`8883569377", "GET_US_CANADA_TOLL_FREE_NUMBERS`8665550108", "GET_US_CANADA_TOLL_FREE_NUMBERS_END");
        // The stub turns FLOWERS into keypad digits 3569377 and 8** into 8 followed by two digits,
        // so of the three toll-free numbers only 8003569377 and 8883569377 match.
        assertAnswer(client, "GET_VANITY_NUMBERS`8**`FLOWERS", "GET_VANITY_NUMBERS`8003569377", "GET_VANITY_NUMBERS`8883569377", "GET_VANITY_NUMBERS_END");
        assertAnswer(client, "GET_INTERNATIONAL_TOLL_FREE_NUMBERS`GB", "GET_INTERNATIONAL_TOLL_FREE_NUMBERS`800012345",
            "GET_INTERNATIONAL_TOLL_FREE_NUMBERS`800098765", "GET_INTERNATIONAL_TOLL_FREE_NUMBERS_END");
        assertAnswer(client, "GET_PHONE_SERVERS", "GET_PHONE_SERVERS`newyork.voip.example", "GET_PHONE_SERVERS`toronto.voip.example", "GET_PHONE_SERVERS_END");
        assertAnswer(client, "GET_US_NUMBERS`WY", "GET_US_NUMBERS_ERROR`no_records");
    }

    @Test
    public void textsAreSentAndReceived() throws Exception {
        Client sender = connect(port);
        Client other = connect(port);
        assertAnswer(sender, "SMS_ENABLE`127.0.0.1`(555) 222-3333", "SMS_ENABLE_SUCCESS");
        sender.send("SMS_SEND`7`555.444.0002`5552223333`Hello there & welcome");
        // Both clients get the text, though only sender enabled SMS; the receive line has the bare
        // digits 5554440002, while the success line repeats the fields as sent.
        for (Client client : new Client[] {sender, other}) {
            assertEquals("SMS_RECEIVE`5554440002`Hello there & welcome", client.expect("SMS_RECEIVE"));
            assertEquals("SMS_SEND_SUCCESS`7`555.444.0002`5552223333`Hello there & welcome", client.expect("SMS_SEND_SUCCESS"));
        }
        // A raw HTTP GET on the same port acts as the provider's callback; '+' and %20 decode to
        // spaces and %2C to a comma, giving 'Good morning, caller'.
        connect(port).send("GET /sms.php?to=5552223333&from=5550001111&message=Good+morning%2C%20caller HTTP/1.1").expect("HTTP/1.1 200 OK");
        assertEquals("SMS_RECEIVE`5550001111`Good morning, caller", other.expect("SMS_RECEIVE"));
    }

    /** A client whose call record request the provider holds, and whose socket is then reset */
    private static void deadClient(int port, Semaphore held) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write("CDR`null`2026-12-01`2026-12-02\n".getBytes());
        // Waits up to 10 s until the provider holds this client's getCDR call, so the server is
        // busy with it when the socket goes.
        assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
        // A zero linger makes close reset the connection instead of ending it in order.
        socket.setSoLinger(true, 0);
        socket.close();
    }

    @Test
    public void textsReachTheOthersPastADeadClient() throws Exception {
        Semaphore held = new Semaphore(0);
        CountDownLatch release = new CountDownLatch(1);
        ExecutorService executor = Executors.newCachedThreadPool();
        // A provider on a free loopback port that holds each getCDR call until release is counted
        // down, and answers every other call at once with a bare success.
        HttpServer slowProvider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a held handler block only its own thread; with no executor,
        // HttpServer runs handlers one at a time and a held call would stall the rest.
        slowProvider.setExecutor(executor);
        slowProvider.createContext("/", exchange -> {
            if (exchange.getRequestURI().getQuery().contains("method=getCDR")) {
                held.release();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
            byte[] body = "{\"status\":\"success\"}\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slowProvider.start();
        int otherPort = TestServers.freePort();
        Process other = startServer(otherPort, slowProvider.getAddress().getPort(), "demo-password");
        try {
            // With one dead client held, enabling texts and a callback must still reach the
            // listener.
            deadClient(otherPort, held);
            Client listener = connect(otherPort);
            assertAnswer(listener, "SMS_ENABLE`127.0.0.1`5552223333", "SMS_ENABLE_SUCCESS");
            connect(otherPort).send("GET /sms.php?to=5552223333&from=5550001111&message=Hi HTTP/1.1").expect("HTTP/1.1 200 OK");
            assertEquals("SMS_RECEIVE`5550001111`Hi", listener.expect("SMS_RECEIVE"));

            // With a second dead client held, sending must still answer its success.
            deadClient(otherPort, held);
            Client sender = connect(otherPort).send("SMS_SEND`7`5552223333`5550001111`Hi back");
            assertEquals("SMS_SEND_SUCCESS`7`5552223333`5550001111`Hi back", sender.expect("SMS_SEND_SUCCESS"));
        } finally {
            // Frees the held handlers before the provider and pool stop; otherwise their threads
            // would keep waiting on the latch.
            release.countDown();
            slowProvider.stop(0);
            executor.shutdown();
            TestServers.stop(other);
        }
    }

    @Test
    public void provisioningRunsSetup() throws Exception {
        Client client = connect(port);
        assertAnswer(client, "PROVISION_SERVER`1.2`studio.example`pw`newyork.voip.example`voippw`5552223333`cust42`s3cret",
            "PROVISION_SERVER_SUCCESS");
        assertAnswer(client, "PROVISION_SERVER`1.2``pw`newyork.voip.example`voippw`5552223333`cust42`s3cret",
            "PROVISION_SERVER_ERROR`1");
    }

    @Test
    public void wrongCredentialsAreReported() throws Exception {
        int otherPort = TestServers.freePort();
        // The shared provider but a wrong password, so even the first CDR request ends in
        // invalid_credentials.
        Process other = startServer(otherPort, providerPort, "wrong");
        try (Client client = new Client(otherPort)) {
            client.send("CDR`null`2026-12-01`2026-12-02");
            assertEquals("CDR_ERROR`invalid_credentials", client.expect(""));
        } finally {
            TestServers.stop(other);
        }
    }
}
