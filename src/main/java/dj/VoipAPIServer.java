/*
 * Bridges line-based TCP clients to a remote REST API, and on the same port accepts the HTTP
 * callback that delivers incoming SMS. The constructor reads the port, REST URL, setup directory
 * and credentials from system properties, binds the listening socket and starts the accept thread.
 * Each accepted socket becomes a Connection thread, registered in the shared connections list, and
 * every access to that list is synchronized on the list itself. A Connection reads
 * backtick-separated request lines, dispatches on the first token, queries the API through
 * sendRequest and writes newline-terminated reply lines. SMS send results and received SMS are
 * broadcast to every listed connection, while provisioning runs an external script on its own
 * thread and reports the script's exit status.
 */
package dj;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accept-loop thread; one instance owns the listening socket and spawns a Connection per client.
 */
public class VoipAPIServer extends Thread {
    
    private static final Logger logger = Logger.getLogger(VoipAPIServer.class.getName());

    /**
     * Default endpoint, replaceable by the voipAPI.server.REST_URL property. Query parameters are
     * concatenated straight onto it, so any replacement must also end in '?' or '&'.
     */
    private String restURL = "https://voip.ms/api/v1/rest.php?";
    /**
     * Rebuilt in the constructor once restURL may have been overridden, so this initializer holds
     * only until then.
     */
    private String baseURL = restURL + "api_username=API_USERNAME&api_password=API_PASSWORD";

    private ServerSocket serverSocket;
    /**
     * Listening port, also written into the SMS callback URL so the API's callback reaches this
     * same server.
     */
    private int serverPort;
    /**
     * Working directory in which Provision runs ./Setup.sh.
     */
    private String setupDir = "/home/BackboneTalk";
    
    /**
     * The constructor starts the accept thread, which is non-daemon, so the JVM keeps running
     * after main returns.
     */
    public static void main(String[] args) {
        new VoipAPIServer(args);
    }

    public VoipAPIServer(String[] args) {

        // The dedicated property takes priority. A value that is not an integer ends the process
        // with status 17.
        String s = System.getProperty("voipAPI.server.SERVER_PORT");
        if (s != null && s.length() > 0) {
            try {
                serverPort = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                logger.log(Level.SEVERE, "Invalid server port:  " + s);
                System.exit(17);
            }
        } else {
            // Fallback derives the port from the echo server's property, for example 5000 becomes
            // 5005.
            s = System.getProperty("echo.server.SERVER_PORT");
            if (s != null && s.length() > 0) {
                try {
                    serverPort = Integer.parseInt(s);
                    serverPort += 5;
                    logger.log(Level.INFO, "Using echo server port + 5");
                } catch (NumberFormatException ex) {
                    logger.log(Level.SEVERE, "Invalid server port:  " + s);
                    System.exit(17);
                }
            } else {
                // Reached when both properties are absent or empty, so s here is null or "".
                logger.log(Level.SEVERE, "Invalid server port:  " + s);
                System.exit(18);
            }
        }
        logger.log(Level.INFO, "Server port is " + serverPort);

        // Must run before baseURL is rebuilt below, otherwise the credentials would be attached to
        // the default endpoint.
        restURL = System.getProperty("voipAPI.server.REST_URL", restURL);
        baseURL = restURL + "api_username=API_USERNAME&api_password=API_PASSWORD";
        setupDir = System.getProperty("voipAPI.server.SETUP_DIR", setupDir);
        
        String voipUserName = System.getProperty("voipAPI.server.VOIP_USERNAME");
        String voipPassword = System.getProperty("voipAPI.server.VOIP_PASSWORD");
        // Both values must be non-empty. If either is missing, the baseURL built just above is
        // kept unchanged.
        if (voipUserName != null && voipUserName.length() > 0 &&
            voipPassword != null && voipPassword.length() > 0) {
            baseURL = restURL + "api_username=" + voipUserName + "&api_password=" + voipPassword;
        }
        logger.log(Level.INFO, "Base URL is " + maskPassword(baseURL));

        try {
            // Binding failure is fatal and exits with status 1 before the thread is started.
            serverSocket = new ServerSocket(serverPort);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Unable to create server socket:  " + ex.getMessage());
            System.exit(1);
        }
        
        // Started last so run() sees the socket and all URL fields fully set.
        start();
    }

    // hides the API password before a URL is logged
    private static String maskPassword(String url) {
        // Example: "...&api_password=abc&method=getCDR" becomes
        // "...&api_password=****&method=getCDR". Matching stops at the next '&', so later
        // parameters survive.
        return url.replaceAll("api_password=[^&]*", "api_password=****");
    }

    @Override
    public void run() {

        while (true) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Unable to accept connection:  " + ex.getMessage());
                System.exit(2);
            }
            
            InetAddress inetAddress = socket.getInetAddress();
            String host;
            try {
                // Reverse lookup may fail. The address's own text form is then used for logging.
                host = inetAddress.getHostName();
            } catch (Exception ex) {
                host = inetAddress.toString();
            }
            logger.log(Level.INFO, "New connection accepted from " + host + ":" + socket.getPort());
            
            try {
                // The Connection constructor starts its thread, which can reach done() at once.
                // Because done() removes the entry under this same lock, holding the lock until
                // add() finishes ensures the removal cannot run before the add.
                synchronized(connections) {
                    Connection connection = new Connection(socket, host);
                    connections.add(connection);
                    logger.log(Level.INFO, "Number of connections: " + connections.size());
                }
            } catch (IOException ex) {
                // Construction failed after the constructor already closed the socket, so only
                // logging is left.
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }    
    
    /**
     * Live connections used as broadcast targets. Entries are added by run() and removed by
     * closeSocket().
     */
    private ArrayList<Connection> connections = new ArrayList<>();
    
    /**
     * Serves one client socket on its own thread until the stream ends, a read or write fails, a
     * request throws, or an SMS callback has been answered.
     */
    class Connection extends Thread {
        
        private Socket socket;
        private String host;
        private DataOutputStream output;
        private BufferedReader bufferedReader;
        /**
         * Set by done() and checked by the read loop only between lines.
         */
        private boolean done;
        
        /**
         * Opens both streams before starting the thread. If either cannot be opened, the socket is
         * closed, any list entry is dropped and an IOException is thrown for the accept loop to
         * log.
         */
        public Connection(Socket socket, String host) throws IOException {
            
            this.socket = socket;
            this.host = host;
            
            try {
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException ex) {
                // The caller has not added this object to the list yet, so the removal inside
                // done() finds nothing and does no harm.
                done();
                throw new IOException("Unable to get output stream: " + socket + " " + ex.getMessage());
            }
            
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (IOException ex) {
                done();
                throw new IOException("Can't read line:  " + ex.getMessage());
            }
            
            // A request that fails here (too few fields, say) ends this thread: let go of its socket and list entry
            setUncaughtExceptionHandler((thread, ex) -> {
                logger.log(Level.SEVERE, "Bad request: " + ex);
                done();
            });
            // Started only after the handler is installed, so an exception from the very first
            // request is still caught by it.
            start();       
        }
        
        private void done() {
            // Several paths call this: the end of run(), a failed write and the uncaught-exception
            // handler. Calling it twice is harmless because the second close and removal do
            // nothing new.
            done = true;
            closeSocket();
        }
        
        /**
         * Besides closing, drops this connection from the broadcast list, so later broadcasts skip
         * it.
         */
        private void closeSocket() {
            try {
                socket.close();
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Unable to close info socket: " + ex.getMessage());
            }
            
            synchronized(connections) {
                connections.remove(this);
            }
        }
        
        private boolean firstTime = true;
        
        @Override
        public void run() {
            // One line is one request. The loop ends on a read error, end of stream, or after an
            // SMS callback, and done() then releases the socket.
            while (!done) {
                String line;
                try {
                    line = bufferedReader.readLine();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Can't read line:  " + ex.getMessage());
                    break;
                }
                logger.log(Level.INFO, "SERVER GOT LINE '" + line + "' from " + host + ": " + socket.getPort());
                // readLine returns null when the peer has closed its side of the stream.
                if (line == null) {
                    logger.log(Level.SEVERE, "readLine returned null!");   
                    break;
                }
                // The API's SMS callback arrives as a plain HTTP GET on this port. Only its
                // request line is read, and the reply closes the socket, so the loop stops.
                if (line.startsWith("GET /sms.php")) {
                    handleSMSReceive(line);
                    break;
                }
                
                // Example: "BILLING_DATE`null" splits into ["BILLING_DATE", "null"]. Only the CDR
                // branch checks the field count before indexing.
                String[] tokens = line.split("`");
                
                // startsWith sends every name beginning with CDR here. Only the exact name
                // CDR_SUMMARY turns on summary mode.
                if (tokens[0].startsWith("CDR")) {
                    // Type, account, start date and end date are required. A fifth field, the
                    // timezone, is optional.
                    if (tokens.length < 4) {
                        logger.log(Level.SEVERE, "Missing CDR arguments: " + line);
                        continue;
                    }
                    boolean summary = tokens[0].equals("CDR_SUMMARY");
                    handleCDRRequest(tokens, summary);

                } else if (tokens[0].equals("BILLING_DATE")) {
                    handleBillingDateRequest(tokens);
                    
                } else if (tokens[0].equals("SMS_ENABLE")) {
                    handleSMSEnable(tokens);
                    
                } else if (tokens[0].equals("SMS_SEND")) {
                    handleSMSSend(tokens);
                    
                } else if (tokens[0].equals("GET_US_NUMBERS")) {
                    // Every GET_* name goes to handleGetRequest, which dispatches on tokens[0]
                    // again to choose the API method.
                    handleGetRequest(tokens);
                    
                } else if (tokens[0].equals("GET_CANADA_NUMBERS")) {
                    handleGetRequest(tokens);
                    
                } else if (tokens[0].equals("GET_INTERNATIONAL_NUMBERS")) {
                    handleGetRequest(tokens); 

                } else if (tokens[0].equals("GET_US_TOLL_FREE_NUMBERS")) {
                    handleGetRequest(tokens); 
                    
                } else if (tokens[0].equals("GET_US_CANADA_TOLL_FREE_NUMBERS")) {
                    handleGetRequest(tokens);
                    
                } else if (tokens[0].equals("GET_VANITY_NUMBERS")) {
                    handleGetRequest(tokens);
                    
                } else if (tokens[0].equals("GET_INTERNATIONAL_TOLL_FREE_NUMBERS")) {
                    handleGetRequest(tokens);
                                                              
                } else if (tokens[0].equals("GET_PHONE_SERVERS")) {
                    handleGetRequest(tokens);

                } else if (tokens[0].equals("PROVISION_SERVER")) {
                    handleProvisionRequest(tokens);
                    
                } else {
                    logger.log(Level.SEVERE, "Invalid request received: " + line);
                }
                
                firstTime = false;
            }
            done();
        }
        
        /**
         * The literal text "null" as the account omits the account filter. Without a fifth token
         * the timezone defaults to -5.
         */
        private void handleCDRRequest(String[] tokens, boolean summary) {
            String url = baseURL + "&method=getCDR";
            if (!tokens[1].equals("null")) {
                url += "&account=" + encodeParam(tokens[1]);
            }
            String UTCOffset = "-5";
            if (tokens.length >= 5) {
                UTCOffset = tokens[4];
            }
            // All four call outcomes are requested, so sendCDR's totals cover unanswered, busy and
            // failed calls too.
            url += "&date_from=" + encodeParam(tokens[2]) + "&date_to=" + encodeParam(tokens[3]) + "&answered=1&noanswer=1&busy=1&failed=1&timezone=" + encodeParam(UTCOffset) + "&calltype=all";
            try {
                // The request name holds no "SMS", so sendRequest returns only the array contents,
                // which is what sendCDR splits.
                String response = sendRequest(tokens[0], url);
                sendCDR(response, summary);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                sendError("CDR_ERROR`" + ex.getMessage());
            }
        }
                
        private void handleBillingDateRequest(String[] tokens) {
            // The reply may list several sub-accounts. sendBillingDate uses the first
            // reseller_nextbilling field it finds.
            String url = baseURL + "&method=getSubAccounts";
            if (!tokens[1].equals("null")) {
                url += "&account=" + encodeParam(tokens[1]);
            }
            try {
                String response = sendRequest(tokens[0], url);
                sendBillingDate(response);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                sendError("BILLING_DATE_ERROR`" + ex.getMessage());
            }          
        }
        
        private void handleSMSEnable(String[] tokens) {
            // tokens[1] is the callback host and tokens[2] the number. Example: "(555) 123-4567"
            // first becomes "555 1234567" and then "5551234567".
            String phoneNumber = tokens[2].replaceAll("[.()-]", "");    // remove . ( ) -
            phoneNumber = phoneNumber.replaceAll(" ", "");
            
            String url = baseURL + "&method=setSMS&enable=1&did=" + encodeParam(phoneNumber) + "&url_callback_enable=1";

            // The query names to, from and message are the ones handleSMSReceive accepts, and the
            // port is this server's own.
            String URLCallback = "http://"  + tokens[1] + ":" + serverPort + "/sms.php?to={TO}&from={FROM}&message={MESSAGE}";
            try {
                URLCallback = URLEncoder.encode(URLCallback, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                return;
            }
            
            url += ("&url_callback=" + URLCallback);
            try {
                // The reply body is ignored, but sendRequest still throws when the status is not
                // "success". Because the name contains SMS, no array extraction is attempted.
                sendRequest(tokens[0], url);
                write("SMS_ENABLE_SUCCESS");
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                sendError("SMS_ENABLE_ERROR`" + ex.getMessage());
            }
        }
        
        private void handleSMSSend(String[] tokens) {
            // Fields are: 1 passed back in the reply, 2 the sending number, 3 the destination, 4
            // the message text.
            String phoneNumber = PhoneBookEntry.cleanPhoneNumber(tokens[2]);
            String url = baseURL + "&method=sendSMS&did=" + encodeParam(phoneNumber) + "&dst=" + encodeParam(tokens[3]) + "&message=";
            String message;
            try {
                message = URLEncoder.encode(tokens[4], "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                sendError("SMS_SEND_ERROR`" + ex.getMessage());
                return;
            }
            // URLEncoder turns spaces into '+', and this swaps them for %20. A literal '+' in the
            // text was already encoded as %2B and is left alone. Example: "hi there" becomes
            // "hi+there" and then "hi%20there".
            message = message.replaceAll("[+]", "%20");
            url += message;

            try {
                String response = sendRequest(tokens[0], url);
                logger.log(Level.INFO, "sendSMSToClient: " + response);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                sendError("SMS_SEND_ERROR`" + ex.getMessage());
                return;
            }
            // Success is echoed to every listed connection, the requester included, carrying the
            // original fields rather than the cleaned number.
            synchronized(connections) {
                // A failed write removes that connection from the list: go through a copy
                for (Connection connection : new ArrayList<>(connections)) {
                    try {
                        connection.write("SMS_SEND_SUCCESS`" + tokens[1] + "`" + tokens[2] + "`" + tokens[3] + "`" + tokens[4]);
                    }  catch (IOException ex) {
                        logger.log(Level.SEVERE, "Unable to send SMS message to client:  " + ex.getMessage());
                    }
                }
            }
        }
        
        private void handleSMSReceive(String line) {
            
            // The callback is acknowledged before parsing, so the caller gets 200 even when the
            // message is later rejected.
            String s = "HTTP/1.1 200 OK\n" + "Connection: close\n\n";
            try {
                output.write(s.getBytes());
                output.flush();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Unable to reply to SMS: " + ex.getMessage());
            }

            // Closing here also removes this connection from the list, so the broadcast below
            // never writes to the callback's own socket.
            closeSocket();
            // request line: GET /sms.php?to=...&from=...&message=... HTTP/1.1
            int ix = line.indexOf("HTTP/");
            if (ix > 0) {
                line = line.substring(0, ix);
            }

            // Only url.getQuery() is read from the result. The query string is appended to a fixed
            // absolute URL solely so java.net.URL can parse it.
            s = "http://foo.com/foo";
            ix = line.indexOf("?");
            if (ix < 0) {
                logger.log(Level.SEVERE, "Invalid SMS message " + line);
                return;
            }
            s += line.substring(ix);
            URL url;
            try {
                url = new URL(s);
            } catch (MalformedURLException ex) {
                logger.log(Level.SEVERE, "Invalid SMS message " + line + " " + ex.getMessage());
                return;
            }
            String from = null;
            String to = null;
            String message = null;
            String query = url.getQuery();
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                // Each pair must be exactly key=value. An empty value such as "message=" splits to
                // one token, and the whole message is dropped. Any key other than from, to or
                // message also drops it.
                String[] tokens = pairs[i].split("=");
                if (tokens.length != 2) {
                    logger.log(Level.SEVERE, "Invalid SMS message " + line);
                    return;
                }
                try {
                    if (tokens[0].equals("from")) {
                        from = URLDecoder.decode(tokens[1], "UTF-8");
                    } else if (tokens[0].equals("to")) {
                        to = URLDecoder.decode(tokens[1], "UTF-8");
                    } else if (tokens[0].equals("message")) {
                        message = URLDecoder.decode(tokens[1], "UTF-8");
                    } else {
                        logger.log(Level.SEVERE, "Invalid SMS message " + line);
                        return;
                    }
                } catch (UnsupportedEncodingException ex) {
                    logger.log(Level.SEVERE, "Unable to decode SMS message " + line);
                }
            }
            // All three keys are required, but only from and message are forwarded to clients.
            if (from != null && to != null && message != null) {
                logger.log(Level.INFO, "SendSMS message to all clients: SMS_RECEIVE`" + from + "`" + message);
                synchronized(connections) {
                    for (Connection connection : new ArrayList<>(connections)) {
                        try {
                            connection.write("SMS_RECEIVE`" + from + "`" + message);
                        }  catch (IOException ex) {
                            logger.log(Level.SEVERE, "Unable to send SMS message to client:  " + ex.getMessage());
                        }
                    }
                }
            } else {
                logger.log(Level.SEVERE, "Invalid SMS message " + line);
                return;
            }
        }
        
        /**
         * Chooses the API method and the record field to return. The field is did for number
         * searches and server_hostname for the server list. Both toll-free names map to the same
         * method.
         */
        private void handleGetRequest(String[] tokens) {
            String arguments = "";
            String field = "did";
            if (tokens[0].equals("GET_US_NUMBERS")) {
                arguments = "&method=getDIDsUSA&state=" + encodeParam(tokens[1]);
            } else if (tokens[0].equals("GET_CANADA_NUMBERS")) {
                arguments = "&method=getDIDsCAN&province=" + encodeParam(tokens[1]);
            } else if (tokens[0].equals("GET_INTERNATIONAL_NUMBERS")) {
                arguments = "&method=getDIDsInternational&country=" + encodeParam(tokens[1]);
            } else if (tokens[0].equals("GET_US_TOLL_FREE_NUMBERS")) {
                arguments = "&method=searchTollFreeUSA";
            } else if (tokens[0].equals("GET_US_CANADA_TOLL_FREE_NUMBERS")) {
                arguments = "&method=searchTollFreeUSA";
            } else if (tokens[0].equals("GET_VANITY_NUMBERS")) {
                arguments = "&method=searchVanity&type=" + encodeParam(tokens[1]) + "&query=" + encodeParam(tokens[2]);
            } else if (tokens[0].equals("GET_INTERNATIONAL_TOLL_FREE_NUMBERS")) {
                // request international toll free DIDs, arg 1 = country
                arguments = "&method=getDIDsInternationalTollFree&country=" + encodeParam(tokens[1]);
            } else if (tokens[0].equals("GET_PHONE_SERVERS")) {
                // no arguments
                arguments = "&method=getServersInfo";
                field = "server_hostname";
            } else {
                logger.log(Level.SEVERE, "Invalid request: " + tokens[0]);
                return;
            }
            
            String url = baseURL + arguments;
            try {
                String response = sendRequest(tokens[0], url);
                // Writes one line per record, then a NAME_END line.
                sendResponse(tokens[0], field, response);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                sendError(tokens[0] + "_ERROR`" + ex.getMessage());
            }          
        }
        
        private void handleProvisionRequest(String[] tokens) { 
            // Provision reports its own exec failures. This catch mainly turns too few tokens,
            // which raise ArrayIndexOutOfBoundsException, into an error reply instead of ending
            // the connection.
            try {
                new Provision(tokens);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                sendError("PROVISION_SERVER_ERROR`" + ex.getMessage());
            }                    
        }
        
        /**
         * Waits for the setup script on its own thread, so the connection keeps reading requests
         * while provisioning runs.
         */
        class Provision extends Thread {
            
            private Process process;
            
            public Provision(String[] tokens) {
                // Needs at least nine tokens. Tokens 1 to 4 pass through in order, slot 5 is built
                // from token 7, and tokens 5 to 8 follow, so token 7 appears twice.
                String[] cmd = new String[10];
                cmd[0] = "./Setup.sh";
                cmd[1] = tokens[1];
                cmd[2] = tokens[2];
                cmd[3] = tokens[3];
                cmd[4] = tokens[4];
                cmd[5] = "139812_" + tokens[7];
                cmd[6] = tokens[5];
                cmd[7] = tokens[6];
                cmd[8] = tokens[7];
                cmd[9] = tokens[8];
             
                File file = new File(setupDir);
                try {
                    // A null environment makes the child inherit this process's environment.
                    // Running in setupDir lets the relative ./Setup.sh resolve there.
                    process = Runtime.getRuntime().exec(cmd, null, file);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage());
                    try {
                        write("PROVISION_SERVER_ERROR`" + ex.getMessage());
                    } catch (IOException ee) {
                        logger.log(Level.SEVERE, ee.getMessage());
                    }
                    // On exec failure the thread is never started, so no second status line is
                    // sent.
                    return;
                }
                
                start();
            }
            
            @Override
            public void run() {
                int exitStatus;
                try {
                    // Blocks until the script exits. Interruption or any other failure is reported
                    // as status -1.
                    exitStatus = process.waitFor();
                } catch (Exception ex) {
                    exitStatus = -1;
                }
                
                String s = "PROVISION_SERVER_";
                if (exitStatus == 0) {
                    s += "SUCCESS";
                } else {
                    // Example: exit status 3 produces "PROVISION_SERVER_ERROR`3".
                    s += "ERROR`" + exitStatus;
                }
                try {
                    // Uses the enclosing Connection's write. If the client has gone, that write
                    // closes and unlists the connection.
                    write(s);
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, ex.getMessage());
                }
            }
        }
        
        private String encodeParam(String value) {
            try {
                // Spaces become '+' and reserved characters are percent-encoded, for example "a
                // b&c" becomes "a+b%26c". UTF-8 is a charset every JVM must support, so the
                // unchecked wrapper keeps callers free of a checked exception that does not arise.
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        
        /**
         * A failed write has already closed and unlisted this connection inside write(), so
         * logging is all that remains.
         */
        private void sendError(String message) {
            try {
                write(message);
            }  catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }   
        }
        
        private String sendRequest(String request, String requestURL) throws IOException {
            // Only the first line of the HTTP response body is read and parsed.
            logger.log(Level.INFO, "Sending requestURL: " + maskPassword(requestURL));
            URL url;
            try {
                url = new URL(requestURL);
            } catch (MalformedURLException ex) {
                throw new IOException("bad URL");
            }
            InputStream in = null;
            try {
                in = url.openStream();
            } catch (Exception ex) {
                throw new IOException("Unable to open URL");
            }
            String response;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                response = br.readLine();
            } catch (IOException ex) {
                throw new IOException("Unable to read data");
            }
            if (response == null) {
                throw new IOException("Unable to read data");
            }
         
            // eval response for errors
            // {"status":"success" }
            int ix = response.indexOf(":");
            // The status is taken from the first ':' on: two characters are skipped (the colon and
            // the opening quote) and text is kept up to the next quote. Example:
            // {"status":"success"} gives "success".
            if (ix < 0) {
                throw new IOException(response);
            }
            String status = response.substring(ix + 2);
            ix = status.indexOf("\"");
            if (ix < 0) {
                throw new IOException(response);
            }
            status = status.substring(0, ix);
            if (!status.equals("success")) {
                // A non-success status becomes the exception message, which callers send to the
                // client after the ERROR prefix.
                throw new IOException(status);
            }
            
            // Requests whose name contains SMS keep the raw line. The others keep only the text
            // between the first '[' and the first ']', with quotes and '}' removed. Example:
            // [{"a":"1","b":"2"},{"a":"3"}] becomes {a:1,b:2,{a:3, which callers split on '{'.
            if (request.indexOf("SMS") < 0) {
                ix = response.indexOf("[");
                if (ix < 0) {
                    throw new IOException("Invalid response missing '[': " + response);
                }
                int ix1 = response.indexOf("]");
                if (ix1 < 0) {
                    throw new IOException("Invalid response missing ']': " + response);
                }
                response = response.substring(ix + 1, ix1);
                response = response.replaceAll("\"", "");
                response = response.replaceAll("}", "");
            }
            
            return(response);
        }
        
        /**
         * Also called from other threads: broadcasts from other connections and Provision. Each
         * reply line ends in a newline, and the string is encoded with the platform default
         * charset.
         */
        public void write(String data) throws IOException {
            data = data + "\n";
            
            try {
                output.write(data.getBytes());
            }  catch (IOException ex) {
                // Closes and unlists this connection before rethrowing, so broadcast loops simply
                // move on to the next client.
                done();
                throw new IOException("Unable to write data " + ex.getMessage());
            }
        }
        
        private void sendCDR(String line, boolean summary) throws IOException {
  
            // Each '{'-separated record is one call. The empty piece before the first '{' is
            // skipped.
            String[] tokens = line.split("[{]");
            int totalCalls = 0;
            int totalSeconds = 0;
            for (int i = 0; i < tokens.length; i++) {
                String s = tokens[i];
                if (s.length() == 0) {
                    continue;
                }
                
                totalCalls++;
                try {
                    // Non-numeric or missing seconds count as zero, but the call is still counted.
                    totalSeconds += Integer.parseInt(getField(s, "seconds"));
                } catch (NumberFormatException ex) {
                }
                
                if (!summary) {
                    String destination = getField(s, "destination");
                    String cdr = "CDR`";
                    cdr += getField(s, "date");
                    String callerId = getField(s, "callerid");
                    // Example: callerid Name <5551234> reduces to 5551234. Without both brackets
                    // the value is sent as is.
                    int ix = callerId.indexOf("<");
                    if (ix >= 0) {
                        int ix1 = callerId.indexOf(">");
                        if (ix1 >= 0) {
                            callerId = callerId.substring(ix + 1, ix1);
                        }
                    }
                    cdr += ("`" + callerId);
                    cdr += ("`" + destination);
                    cdr += ("`" + getField(s, "description"));
                    cdr += ("`" + getField(s, "disposition"));
                    cdr += ("`" + getField(s, "duration"));

                    write(cdr);
                }
            }            
            // The closing line carries the totals in both modes. Example: records of 30 and 45
            // seconds give CDR_SUMMARY`2`75, or CDR_END`2`75 after the per-call lines.
            if (summary) {
                write("CDR_SUMMARY`" + totalCalls + "`" + totalSeconds);
            } else {
                write("CDR_END`" + totalCalls + "`" + totalSeconds);
            }
        }
        
        /**
         * Replies with the date one month before the next billing date. The day is kept and
         * zero-padded.
         */
        private void sendBillingDate(String response) throws IOException {

            logger.log(Level.INFO, "sendBillingDate: " + response);
            
            String pattern = "reseller_nextbilling:";
 
            int ix = response.indexOf(pattern);
            // A zero date is written, and then the exception makes the caller also send
            // BILLING_DATE_ERROR.
            if (ix < 0) {
                write("BILLING_DATE`0000-00-00");
                throw new IOException("Response doesn't contain " + pattern);
            }
            
            // The date ends where the next field (of the next sub-account) begins
            String billingDate = response.substring(ix +  pattern.length()).split(",")[0];
            if (billingDate.equals("0000-00-00")) {
                write("BILLING_DATE`0000-00-00");
                return;
            }
            String[] tokens = billingDate.split("-");
            int year = 0;
            int month = 0;
            try {
                year = Integer.parseInt(tokens[0]);
                month = Integer.parseInt(tokens[1]);
                // Months are 1-based. Example: month 1 becomes 0, which rolls back to month 12 of
                // the previous year, while month 3 simply becomes 2.
                month--;
                if (month == 0) {
                    year--;
                    month = 12;
                }
            } catch (NumberFormatException ex) {
                logger.log(Level.SEVERE, "Bad billing date");
                write("BILLING_DATE`0000-00-00");
                return;
            }
            String m;
            // Pads single-digit months, so month 2 is written as 02.
            if (month < 10) {
                m = "0" + month;
            } else {
                m = String.valueOf(month);
            }
            String d;
            if (tokens[2].length() == 1) {
                d = "0" + tokens[2];
            } else {
                d = tokens[2];
            }
            billingDate = year + "-" + m + "-" + d;
            
            write("BILLING_DATE`" + billingDate);     
        }
        
        private void sendResponse(String request, String field, String line) throws IOException {
            // Example: for GET_PHONE_SERVERS each record yields "GET_PHONE_SERVERS`" plus its
            // server_hostname, and the reply ends with "GET_PHONE_SERVERS_END". A record without
            // the field yields an empty value.
            String[] tokens = line.split("[{]");
            for (int i = 0; i < tokens.length; i++) {
                String s = tokens[i];
                if (s.length() == 0) {
                    continue;
                }
                
                String result = request + "`" + getField(s, field);
                write(result);
            }
            write(request + "_END");
        }
        
        /**
         * Returns the text after the first "name:" up to the next comma. Example: for
         * "date:X,callerid:Y," and callerid it returns "Y". It returns "" when the key is absent
         * or no comma follows it.
         */
        private String getField(String response, String pattern) {
            pattern = pattern + ":";
            int ix = response.indexOf(pattern);
            if (ix < 0) {
                logger.log(Level.WARNING, "Invalid field " + pattern + " " + response);
                return("");
            }
            response = response.substring(ix + pattern.length());
            ix = response.indexOf(",");
            if (ix < 0) {
                logger.log(Level.WARNING, "Invalid field, missing comma " + pattern + ": " + response);
                return("");
            }
            return(response.substring(0, ix));
        }
    }

 
}
