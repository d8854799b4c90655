/*
 * A client for a line-based text protocol over a TCP socket. The constructor connects, opens the
 * streams and starts an inner reader thread, which passes each received line to one static
 * listener. Commands are written as backtick-separated fields ending in a newline. Requests and
 * responses are not paired: the listener gets lines in the order they arrive. When the server
 * closes the connection or a read fails, the reader ends the whole process.
 */
package provision;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** **
 *
 * Provision System Interface
 *
 * ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** */
public class ProvisionSystem extends Thread {
    private static final Logger logger = Logger.getLogger(ProvisionSystem.class.getName());

    private static void log(final String msg) {
        logger.log(Level.INFO, msg);
    }

    private Socket socket;
    private DataOutputStream  output;
    private BufferedReader bufferedReader;
    /**
     * Static, so a single listener is shared by all instances and addListener replaces it; lines
     * that arrive while it is null are dropped by handleResponse.
     */
    private static ProvisionSystemListener listener;


    /** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** **
     * Command-line entry point: connects to the given provision server
     * ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** */
    public static void main(String[] args) {
        // Exit codes: 1 for usage, 2 for a bad port, 4 for a failed connection.
        if (args.length < 1) {
            log("Usage: java ProvisionSystem <server address> [<server port>]");
            System.exit(1);
        }
        // Default port; only exactly two arguments trigger parsing, so with three or more
        // arguments the default is also kept.
        int serverPort = 5079;
        if (args.length == 2) {
            try {
                serverPort = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                log("Invalid server port:  " + args[1]);
                System.exit(2);
            }
        }
        try {
            // The object isn't stored; the reader thread started in connect keeps the JVM running
            // after main returns.
            new ProvisionSystem(args[0], serverPort);
        } catch (IOException e) {
            log(e.getMessage());
            System.exit(4);
        }
    }


    /**
     * Connecting happens inside the constructor, so a returned object is already connected and
     * reading; on failure, the cause's message is only logged and a new generic message is thrown.
     */
    public ProvisionSystem(String provisionServerAddress, int provisionServerPort) throws IOException {
        super();

        log("ProvisionSystem: " + provisionServerAddress + " server port " + provisionServerPort);
        try {
            connect(provisionServerAddress, provisionServerPort);
        } catch (IOException e) {
            log("Unable to connect to " + provisionServerAddress + " port " + provisionServerPort);
            throw new IOException("Unable to connect to " + provisionServerAddress + " port " + provisionServerPort);
        }
    }

    public void addListener(ProvisionSystemListener listener) {
        // Static assignment, so setting it through any instance changes it for all of them.
        ProvisionSystem.listener = listener;
    }


    public void getPhoneServers() throws IOException {
        write("GET_PHONE_SERVERS");
    }

    public void getPhoneNumbers(String type, String arguments) throws IOException {
        // For example, type "X" and arguments "a b" send the line "X`a b".
        write(type  + "`" + arguments);
    }

    public void provision(String serverVersion, String serverAddress, String serverPassword, String voipPhoneServer, String voipPassword, String voipPhoneNumber, String customerID, String customerIDSecret) throws IOException {
        // The eight values follow the command word in this fixed order and are sent as given, with
        // no escaping.
        write("PROVISION_SERVER`" + serverVersion + "`" + serverAddress + "`" + serverPassword + "`" + voipPhoneServer + "`" + voipPassword + "`" + voipPhoneNumber + "`" +
        customerID + "`" + customerIDSecret);
    }

    private void closeSocket() {
        try {
            // Closing the socket also makes the reader's blocked readLine fail, which ends the
            // process.
            socket.close();
        } catch (IOException ignore) {
        }
    }

    private void connect(String provisionServer, int provisionServerPort) throws IOException {
        InetSocketAddress isa;
        try {
            // The name lookup happens here; an unknown host is turned into an IOException.
            isa = new InetSocketAddress(InetAddress.getByName(provisionServer), provisionServerPort);
        } catch (UnknownHostException e) {
            throw new IOException("Invalid Server IP Address " + provisionServer);
        }

        // Open socket and connect to address and port number
        socket = new Socket();
        try {
            // No timeout is given, so this blocks until the operating system gives up on the
            // connection.
            socket.connect(isa);
        } catch (IOException e) {
            closeSocket();
            throw new IOException("Unable to connect to " + isa + ": " + isa + " " + e.getMessage());
        }
        log("ProvisionSystem:  connected");
        try {
            // Each stream is opened only after the connection succeeds, and each failure closes
            // the socket so it isn't left open.
            output = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            closeSocket();
            throw new IOException("Unable to get output stream to server: " + e.getMessage());
        }
        try {
            // InputStreamReader decodes with the platform default charset, matching getBytes in
            // write.
            bufferedReader =  new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (IOException e) {
            closeSocket();
            throw new IOException("Unable to get buffered reader to server: " + e.getMessage());
        }
        // Started last, after bufferedReader is assigned, because run reads that field right away.
        new ProvisionSystemReader();
    }


    /** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** **
     * Inner Class - ProvisionSystemReader
     *
     * Reads responses from Provision Server
     * ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** */
    public class ProvisionSystemReader extends Thread {
        public ProvisionSystemReader() {
            // Creating the object is enough to start reading; no separate start call is needed.
            start();   // start thread to read from provision system
        }

        @Override
        public void run() {
            // Runs until end of stream or a read error; listener callbacks run on this thread, one
            // line at a time.
            while (true) {
                String line;
                try {
                    line = bufferedReader.readLine();
                } catch (IOException e) {
                    log("ProvisionSystemReader unable to readLine! " + e.getMessage());
                    break;
                }
                if (line == null) {
                    log("ProvisionSystemReader unable to get data readLine returned null!");
                    break;
                }
                handleResponse(line);
            }
            log("ProvisionSystemReader disconnected");
            // Any disconnect, including a read error, ends the entire JVM with status 0.
            System.exit(0);
        }
    }

    private void handleResponse(String line) {
        if (listener != null)
            listener.response(line);
    }

    private void write(String data) throws IOException {
        // The newline ends each command, which is how a line-based reader on the other end finds
        // command boundaries.
        data += "\n";
        try {
            output.write(data.getBytes());
        } catch (IOException e) {
            // A failed write closes the socket, which in turn stops the reader thread and ends the
            // process.
            closeSocket();
            throw new IOException("Unable to write data " + e.getMessage());
        }
    }


} // end of ProvisionSystem Class
