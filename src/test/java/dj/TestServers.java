package dj;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Starts the programs as the README does, each in a process of its own, and talks to them in lines.
 */
public class TestServers {
    /**
     * Servers run on the same Java as the tests.
     */
    public static final String JAVA = System.getProperty("java.home") + "/bin/java";

    private final List<Client> clients = new ArrayList<>();

    /** A client of the test, closed after it */
    protected Client connect(int port) throws IOException {
        Client client = new Client(port);
        clients.add(client);
        return client;
    }

    @After
    public void closeClients() throws IOException {
        for (Client client : clients) {
            client.close();
        }
    }

    /** A free port whose port - 1 (EchoServer's info port) is free too */
    public static int freePort() throws IOException {
        while (true) {
            // Both ports are held at once only to check they are free. Both close on return, so
            // another process could still take one before the server binds.
            try (ServerSocket socket = new ServerSocket(0); ServerSocket below = new ServerSocket(socket.getLocalPort() - 1)) {
                return socket.getLocalPort();
            } catch (IOException e) {
                // port - 1 is taken: try another
            }
        }
    }

    /** Serves the files of stubs/www on loopback, each body a moment after its headers */
    public static HttpServer serveWww() throws IOException {
        HttpServer www = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        www.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/www", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The flush sends the headers; the 500 ms pause makes the client wait for the body
            // separately.
            out.flush();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            out.write(body);
            exchange.close();
        });
        www.start();
        return www;
    }

    /** Runs a command in the project folder, its output to target/name.log */
    public static Process run(String name, String... command) throws IOException {
        // stderr goes into the same log, and each run overwrites the file.
        return new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File("target/" + name + ".log")).start();
    }

    /** Starts a main class of target/classes with the given -D settings and waits for its port */
    public static Process start(String mainClass, int readyPort, String... properties) throws Exception {
        // Preferences and user.home point into target, so the servers never read or write the
        // user's own.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", "target/classes",
            "-Djava.util.prefs.userRoot=target/prefs", "-Duser.home=target"));
        command.addAll(Arrays.asList(properties));
        command.add(mainClass);
        // The log is named mainClass-readyPort so each server gets its own log.
        return waitFor(run(mainClass + "-" + readyPort, command.toArray(new String[0])), readyPort);
    }

    public static Process waitFor(Process process, int port) throws Exception {
        // 200 tries 100 ms apart, about 20 s; after that the process is killed and the start
        // fails.
        for (int i = 0; i < 200; i++) {
            // The probe is itself a connection to the ready port, which it closes at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        process.destroyForcibly();
        throw new IOException("Nothing listens on port " + port);
    }

    public static void stop(Process... processes) {
        for (Process process : processes) {
            if (process != null) {
                process.destroyForcibly();
            }
        }
    }

    /** A client on a socket: its lines are read as they come, and PINGs from the server are answered */
    public static class Client implements Closeable {
        /**
         * Every line, PINGs included, is queued. "<closed>" marks the end of the stream.
         */
        public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private final Socket socket;
        private final PrintWriter out;
        public volatile boolean answerPings = true;

        public Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        // The reader answers PINGs itself. send is synchronized so these replies
                        // never interleave with the test's lines.
                        if (line.startsWith("PING") && answerPings) {
                            send("PING");
                        }
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // closed
                }
                // Queued after end of stream or a read error, so expect("<closed>") waits for the
                // socket to close.
                lines.add("<closed>");
            });
            // A daemon thread, so a reader that is still blocked never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        public synchronized Client send(String line) {
            out.println(line);
            return this;
        }

        /** The next line that starts with prefix, the lines before it passed over */
        public String expect(String prefix) throws InterruptedException {
            // Waits 10 s by default.
            return expect(prefix, 10);
        }

        public String expect(String prefix, double seconds) throws InterruptedException {
            String line = next(prefix, seconds);
            assertNotNull("no line " + prefix, line);
            return line;
        }

        /** Asserts that no line starts with prefix within the given seconds */
        public void expectNone(String prefix, double seconds) throws InterruptedException {
            // This also consumes every line that arrives during the wait.
            assertNull(next(prefix, seconds));
        }

        private String next(String prefix, double seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            // Lines that don't match are taken off the queue and lost, so a later expect can't
            // find them.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                String line = lines.poll(left, TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix)) {
                    return line;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            // Closing the socket ends the reader thread, which then queues "<closed>".
            socket.close();
        }
    }
}
