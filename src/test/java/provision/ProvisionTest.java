/*
 * Runs the provision command line and the example as separate Java processes, checks their exit
 * codes and logged output, and calls ProvisionServerInfo inside this JVM. run waits up to 30
 * seconds, reads target/provision.log, and uses that log as the message when the exit code
 * differs. The example test borrows VoipAPIServerTest's provider and server starters and points
 * the example at them through a ServerLocations file.
 */
package provision;

import com.sun.net.httpserver.HttpServer;
import dj.TestServers;
import dj.VoipAPIServerTest;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The provision library, its command line and its example
 */
public class ProvisionTest {

    private static String run(int exitCode, String... command) throws Exception {
        Process process = TestServers.run("provision", command);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        String output = Files.readString(Path.of("target/provision.log"));
        assertEquals(output, exitCode, process.exitValue());
        return output;
    }

    private static String provisionSystem(int exitCode, String... arguments) throws Exception {
        // Puts the java command for provision.ProvisionSystem from target/classes ahead of the
        // arguments; with none, the command is just this prefix.
        String[] command = {TestServers.JAVA, "-cp", "target/classes", "provision.ProvisionSystem"};
        String[] all = new String[command.length + arguments.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(arguments, 0, all, command.length, arguments.length);
        return run(exitCode, all);
    }

    @Test
    public void commandLineConnectsAndEndsWhenTheServerGoes() throws Exception {
        // The thread accepts one connection and closes it at once, and the command line must take
        // that as the server going and exit with 0.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // the server goes at once
                } catch (Exception e) {
                    // the test fails on the exit code
                }
            }).start();
            assertTrue(provisionSystem(0, "127.0.0.1", String.valueOf(server.getLocalPort())).contains("ProvisionSystem:  connected"));
        }
    }

    @Test
    public void commandLineErrorsEndTheProgram() throws Exception {
        // Exit codes per error: 1 with no arguments, 2 for a port that isn't a number, 4 when
        // nothing listens on the port.
        assertTrue(provisionSystem(1).contains("Usage: java ProvisionSystem"));
        assertTrue(provisionSystem(2, "127.0.0.1", "port").contains("Invalid server port:  port"));
        assertTrue(provisionSystem(4, "127.0.0.1", String.valueOf(TestServers.freePort())).contains("Unable to connect to 127.0.0.1"));
    }

    @Test
    public void exampleAsksTheProvisioningServer() throws Exception {
        int providerPort = TestServers.freePort();
        int port = TestServers.freePort();
        Process provider = VoipAPIServerTest.startProvider(providerPort);
        Process server = VoipAPIServerTest.startServer(port, providerPort, "demo-password");
        try {
            File locations = new File("target/ServerLocations");
            // A comment line, then the host and port of the server just started; the example gets
            // this file by its file: URI.
            Files.writeString(locations.toPath(), "# the provisioning server\n127.0.0.1 " + port + "\n");
            String[] example = {TestServers.JAVA, "-cp", "target/classes", "-Duser.home=target",
                "-Dprovision.server.URL=" + locations.toURI(), "examples/ProvisionExample.java"};
            assertTrue(run(0, example).contains("GET_PHONE_SERVERS`newyork.voip.example\nGET_PHONE_SERVERS`toronto.voip.example\nGET_PHONE_SERVERS_END\n"));
            // The first six parts of example (java, classpath, both properties and the source
            // file), followed by a request and its field.
            String[] search = {example[0], example[1], example[2], example[3], example[4], example[5], "GET_US_NUMBERS", "NY"};
            assertTrue(run(0, search).contains("GET_US_NUMBERS`2125550101\nGET_US_NUMBERS`7185550102\nGET_US_NUMBERS_END\n"));
            String[] provision = {example[0], example[1], example[2], example[3], example[4], example[5], "PROVISION_SERVER",
                "1.2", "studio.example", "pw", "newyork.voip.example", "voippw", "5552223333", "cust42", "s3cret"};
            assertTrue(run(0, provision).contains("PROVISION_SERVER_SUCCESS\n"));
        } finally {
            TestServers.stop(server, provider);
        }
    }

    @Test
    public void provisionInfoIsTheFirstAnsweringUrlsLinesWithoutComments() throws Exception {
        HttpServer www = TestServers.serveWww();
        try {
            System.setProperty("provision.server.URL", "http://127.0.0.1:" + www.getAddress().getPort() + "/ServerLocations");
            ProvisionServerInfo info = new ProvisionServerInfo();
            // The comment lines are dropped and the second line keeps its trailing spaces.
            assertArrayEquals(new String[] {"127.0.0.1 5079", "localhost 5079   "}, info.getProvisionInfo());
            assertTrue(new File(ProvisionServerInfo.getLogPath()).isDirectory());

            // The same object reads the property again on this call: with nothing listening at the
            // URL it gives an empty array rather than throwing.
            System.setProperty("provision.server.URL", "http://127.0.0.1:" + TestServers.freePort() + "/ServerLocations");
            assertEquals(0, info.getProvisionInfo().length);
        } finally {
            System.clearProperty("provision.server.URL");
            www.stop(0);
        }
    }
}
