/*
 * Runs a line-based TCP relay: an accept loop wraps each socket in a Connection thread that reads
 * backtick-separated lines and either handles them on the server or copies them to the other
 * connections of the same conference, whose id is the last field of most lines. Settings are read
 * once from system properties into static fields before any thread starts. The conferences map,
 * the phoneNumbers map and the acceptedConnections list are shared by all threads, and each is
 * guarded by synchronizing on the collection itself. Each connection starts helper threads: one
 * for cleanup, two for pings, and optionally one for an idle first-message check and one for
 * client update notices. A second port serves a plain-text dump of this state to one reader at a
 * time.
 */
package dj;

import java.io.BufferedReader;
import java.io.DataOutputStream;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Acts as the accept thread. The constructor reads settings, binds both ports and then calls
 * start(), so run() sees a bound socket and final settings; the maps and lists declared below
 * belong to this single instance and are shared by every inner thread.
 */
public class EchoServer extends Thread {
    private static final Logger logger = Logger.getLogger(EchoServer.class.getName());
    /**
     * Default main port; the info port defaults to one below the main port.
     */
    private static int SERVER_PORT = 9999;
    /**
     * When true, a duplicate CONNECTED also sends SHUTDOWN_REQUEST to the connection that already
     * holds that callId.
     */
    private static boolean allowDuplicateShutdown;
    private static int PING_TIMEOUT_SECONDS = 5;
    /**
     * When non-null, the first line on the main port must carry it as its first field, and the
     * first line on the info port must equal it exactly.
     */
    private static String password;
    private static String passwordDigest;
    /**
     * Milliseconds; PingReceiver drops a client after more than twice this with no PING, and a
     * value of zero or less keeps Pinger from starting.
     */
    private static int pingTimeout = PING_TIMEOUT_SECONDS * 1000;
    /**
     * Milliseconds to sleep after each accept; 0 means accept again at once.
     */
    private static int acceptConnectionDelay;
    /**
     * Upper bound on acceptedConnections before run() stops accepting; 0 or less means no limit.
     */
    private static int maxConnections;
    /**
     * Milliseconds a new socket may stay silent before ConnectionWatchdog drops it; 0 turns the
     * check off.
     */
    private static int firstMessageTimeout;
    private static String serverVersion;

    /**
     * Base URL for update checks; null means no NewClientWatcher is started.
     */
    private static String clientUpdateLocation;

    public static void main(String[] args)
    {
	// The constructor starts the accept thread and the info thread, and those non-daemon threads
	// keep the process alive after main returns.
	new EchoServer(args);
    }

    /***
     * Arguments:
     *
     * server port      Default:  9999
     * ALLOW_DUPLICATE_SHUTDOWN   default:  false
     *
     * Using properties!!!
     */
    public EchoServer(String args[])
    {
	// infoPort is set again below from the property or from the final serverPort, so this first
	// value is not used.
	int serverPort = SERVER_PORT;
	int infoPort = SERVER_PORT - 1;

	if (args.length > 0) {
	    logger.log(Level.INFO, "Ignoring Arguments.  Using properties instead.");
	}

	// Get log level
	Level level = Level.INFO;
	// Accepts any name or number that Level.parse understands, such as FINE or 500; a bad value
	// only logs and INFO stays.
	String s = System.getProperty("echo.server.LOG_LEVEL");	
	if (s != null && s.length() > 0) {
	    try {
		level = Level.parse(s);
	    }
	    catch (IllegalArgumentException ee) {
		logger.log(Level.WARNING, "Invalid log level: " + s);
	    }
	}
	logger.log(Level.INFO, "Setting log level to " + level);
	logger.setLevel(level);

	// Get port
	s = System.getProperty("echo.server.SERVER_PORT");	
	// A bad port ends the process with its own exit code; each fatal setting below has a distinct
	// code so a launcher can tell them apart.
	if (s != null && s.length() > 0) {
	    try {
		serverPort = Integer.parseInt(s);
	    }
	    catch (NumberFormatException e) {
		logger.log(Level.SEVERE, "Invalid server port:  " + s);
		System.exit(17);
	    }
	}

	logger.log(Level.INFO, "Server port is " + serverPort);

	// Get info port
	s = System.getProperty("echo.server.INFO_PORT");	
	// Without the property the info port follows the chosen server port, for example server port
	// 8000 gives info port 7999.
	if (s != null && s.length() > 0) {
	    try {
		infoPort = Integer.parseInt(s);
	    }
	    catch (NumberFormatException e) {
		logger.log(Level.SEVERE, "Invalid info port: " + s);
		System.exit(18);
	    }
	}
	else
	    infoPort = serverPort - 1;
	logger.log(Level.INFO, "Info port is " + infoPort);

	// Get allow duplicate shutdown
	s = System.getProperty("echo.server.ALLOW_DUPLICATE_SHUTDOWN");	
	if (s != null && s.length() > 0) {
	    // Only the text true, in any case, turns this on; any other value leaves it false.
	    if (s.equalsIgnoreCase("true"))
		allowDuplicateShutdown = true;
	}
	logger.log(Level.INFO, "Allow duplicate shutdown is " + allowDuplicateShutdown);

	// Get ping timeout
	s = System.getProperty("echo.server.PING_TIMEOUT");	
	double d = PING_TIMEOUT_SECONDS;
	if (s != null && s.length() > 0) {
	    try {
		d = Double.parseDouble(s);
	    }
	    catch (NumberFormatException e) {
		logger.log(Level.SEVERE, "Invalid pingTimeout value " + s);
		System.exit(19);
	    }
	}
	// Seconds become milliseconds, for example 2.5 gives 2500; a fraction below one millisecond
	// truncates to 0, which disables the pinger.
	pingTimeout = (int)(d * 1000.0);
	logger.log(Level.INFO, "pingTimeout " + d + " seconds");

	// Get password
	s = System.getProperty("echo.server.PASSWORD");	
	if (s != null && s.length() > 0) {
	    password = s;
	    try {
		// The digest uses the platform default charset for the password bytes; a missing SHA1
		// algorithm ends the process with code 21.
		MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
		messageDigest.update(password.getBytes());
		passwordDigest = new String(messageDigest.digest());
	    }
	    catch (NoSuchAlgorithmException e) {
		logger.log(Level.SEVERE, "Message digest error! " + e.getMessage());
		System.exit(21);
	    }
	    logger.log(Level.INFO, "password set");
	}

	// Get accept connection delay
	s = System.getProperty("echo.server.ACCEPT_CONNECTION_DELAY");	
	if (s != null && s.length() > 0) {
	    // An unparsable value falls back to 0 and only warns, so the server still starts with no
	    // delay; for example 0.25 gives 250 ms.
	    d = 0.0;
	    try {
		d = Double.parseDouble(s);
	    }
	    catch (NumberFormatException e) {
		logger.log(Level.WARNING, "Invalid acceptConnectionDelay: " + s);
	    }
	    logger.log(Level.INFO, "Accept connection delay is " + d + " seconds");
	    acceptConnectionDelay = (int)(d * 1000.0);
	}

	// Get max number of connections
	s = System.getProperty("echo.server.MAX_CONNECTIONS");	
	if (s != null && s.length() > 0) {
	    try {
		// An invalid number only warns and leaves 0, which run() treats as no limit.
		maxConnections = Integer.parseInt(s);
	    } catch (NumberFormatException e) {
		logger.log(Level.WARNING, "Invalid maxConnections: " + s);
	    }
	    logger.log(Level.INFO, "Max connections is " + maxConnections);
	}

	// Get client update location
	clientUpdateLocation = System.getProperty("echo.server.CLIENT_UPDATE_LOCATION");	
	// An unset property leaves the location null, which later stops NewClientWatcher from being
	// created.
	logger.log(Level.INFO, "clientUpdateLocation " + clientUpdateLocation);

	// Get first message timeout
	s = System.getProperty("echo.server.FIRST_MESSAGE_TIMEOUT");	
	// d still holds the ping or delay value parsed above, so it is reset here; otherwise an unset
	// property would inherit that number as a timeout.
	d = 0.0;
	if (s != null && s.length() > 0) {
	    try {
		d = Double.parseDouble(s);
	    } catch (NumberFormatException e) {
		logger.log(Level.WARNING, "Invalid firstMessageTimeout: " + s);
	    }
	}
	// Only a positive value enables the watchdog; zero, negative or unparsable input leaves
	// firstMessageTimeout at 0.
	if (d > 0.0) {
	    logger.log(Level.INFO, "First message timeout is " + d + " seconds");
	    firstMessageTimeout = (int)(d * 1000.0);
	}

	// Sent to each newly connected client in a SERVER_VERSION line.
	serverVersion = Version.getVersion();
	logger.log(Level.INFO, "Server version " + serverVersion);

	try {
	    // A bind failure, such as a port already in use, ends the process with code 22 before any
	    // thread starts.
	    serverSocket = new ServerSocket(serverPort);
	}
	catch (IOException e) {
	    logger.log(Level.SEVERE, "Unable to create server socket:  " + e.getMessage());
	    System.exit(22);
	}

	logger.log(Level.INFO, "Server Socket: " + serverSocket);

	// A failed info-port bind is only logged; the main server keeps running without the info
	// service.
	new InfoServer(infoPort);
	// Started last so run() and every Connection read settings that are already final.
	start();
    }

    /**
     * Bound in the constructor before start(), so run() never sees it null.
     */
    private ServerSocket serverSocket;
    /**
     * run() waits on this monitor when the connection limit is reached, and
     * Connection.disconnected() notifies it once per connection.
     */
    private Object disconnectLock = new Object();

    /**
     * List of accepted connections
     */
    private ArrayList<Connection> acceptedConnections = new ArrayList<Connection>();

    /**
     * Holds the list lock while logging; callers such as the Connection constructor already hold
     * it, which is fine because Java monitors are reentrant.
     */
    private void dumpAcceptedConnections()
    {
	synchronized (acceptedConnections) {
	    for (Connection connection : acceptedConnections) {
		logger.log(Level.INFO, connection.toString());
	    }
	}
    }

    /**
     * Main loop
     */
    public void run()
    {
	// Each pass waits while the limit is reached, accepts one socket, wraps it in a Connection and
	// optionally sleeps; the loop has no exit.
	while (true) {
	    Socket socket = null;
	    int size;
	    synchronized (acceptedConnections) {
		size = acceptedConnections.size();
	    }
	    // The size is read under the lock and then released, so the check is a snapshot;
	    // disconnects may shrink the list meanwhile.
	    if (maxConnections > 0 && size >= maxConnections) {
		logger.log(Level.INFO, "Reached limit of connections " + size);
		dumpAcceptedConnections();
		synchronized (disconnectLock) {
		    try {
			// Count again under the lock that a disconnect notifies with, so that no notice is missed
			synchronized (acceptedConnections) {
			    size = acceptedConnections.size();
			}
			// The wait has no timeout and ends on a disconnect notice or an interrupt; after it
			// the loop accepts without counting again.
			if (size >= maxConnections)
			    disconnectLock.wait();
		    }
		    catch (InterruptedException e) {
		    }
		}
	    }
	    try {
		// Blocks until a client connects; an IOException here is treated as running out of
		// sockets.
		socket = serverSocket.accept();
		try {
		    synchronized (acceptedConnections) {
			// The Connection constructor starts its own threads and returns only once its
			// DisconnectThread is waiting, so the list gains a fully started connection.
			acceptedConnections.add(new Connection(socket));
		    }
		}
		catch (IOException e) {
		    logger.log(Level.SEVERE, "Unable to create new Connection:  " + e.getMessage());
		    try {
			// No Connection owns the socket when construction failed, so it is closed here.
			socket.close();
		    } catch (IOException ee) {
			logger.log(Level.SEVERE, "Unable to close socket accepted socket: " + ee.getMessage());
		    }
		}
	    }
	    catch (IOException e) {
		logger.log(Level.SEVERE, "Unable to accept connection:  " + e.getMessage());
		// Failures to accept are handled by dropping client connections to free descriptors, then
		// pausing.
		handleOutOfSockets();
	    }
	    // The optional delay throttles the rate of new connections, for example 250 ms allows
	    // about four per second.
	    if (acceptConnectionDelay > 0)
		try {Thread.sleep(acceptConnectionDelay); } catch (InterruptedException e) {}
	}
    }

    /**
     * Handle running out of sockets.  Disconnect the connections
     * that aren't server watchdogs and then wait for 5 seconds.
     */
    private void handleOutOfSockets()
    {
	// Copies every connection that is not a server watchdog, so watchdog sockets survive and the
	// list can be changed by disconnected() while the copy is walked.
	ArrayList<Connection> connections = new ArrayList<Connection>();

	synchronized (acceptedConnections) {
	    for (Connection connection : acceptedConnections) {
		if (!connection.serverWatchdog)
		    connections.add(connection);
	    }
	}
	// Outside the list's lock, which disconnected() takes after the connection's
	for (Connection connection : connections) {
	    connection.disconnected("Too many connections!");
	}
	try {
	    // Pauses 5 seconds so freed descriptors can be reclaimed before accepting again.
	    Thread.sleep(5000);
	}
	catch (InterruptedException e) {
	}
    }

    /**
     * One minute between update checks for a connection.
     */
    private static int NEW_CLIENT_WATCHER_SLEEP_TIME = 60 * 1000; // 1 minute

    /**
     * Threads to watch for new versions of the client
     */
    class NewClientWatcher extends Thread {
	/**
	 * Watches one connection for a newer stable client; created by Connection.connected() only
	 * when clientUpdateLocation is set, and stopped by done() from Connection.disconnected().
	 */
	private Connection connection;
	private boolean done;

	public NewClientWatcher(Connection connection)
	{
	    this.connection = connection;
	    // The thread starts as soon as it is built, so the connection field is set first.
	    start();
	}

	public void done()
	{
	    // The flag is set before the interrupt so the woken thread sees it and returns instead of
	    // checking again.
	    done = true;
	    interrupt();
	}

	public void run()
	{
	    // The first check comes a full minute after the connection is marked connected.
	    while (!done) {
		try {
		    Thread.sleep(NEW_CLIENT_WATCHER_SLEEP_TIME);
		}
		catch (InterruptedException e) {
		}
		if (done)
		    return;
		// Waits while the connection is a watchdog, not yet connected or silent.
		if (!connection.isReadyForVersionCheck())continue;

		try {
		    checkForNewVersion(connection);
		}
		catch (Exception e) {
		    logger.log(Level.WARNING, "Unable to check for new version: " + e.getMessage());
		    // Any failure, such as an unreachable update location, ends this watcher for good; the
		    // connection gets no further update notices.
		    return;
		}
	    }
	}
    }

    /**
     * Find if there is a new client.  If so, send a message to the
     * client.
     *
     * @param connection
     *
     * @exception MalformedURLException
     * @exception IOException
     */
    private void checkForNewVersion(Connection connection)
	throws MalformedURLException, IOException
    {
	// The file name carries the client OS when known, for example osName Linux reads
	// clientUpdateLocation + /StableClientVersion.Linux.
	URL url = null;

	if (connection.osName != null)
	    url = new URL(clientUpdateLocation + "/StableClientVersion." + connection.osName);
	else
	    url = new URL(clientUpdateLocation + "/StableClientVersion");

	InputStream in = null;
	// Any exception from opening the stream is dropped here and turned into the IOException below
	// because in stays null.
	try {
	    in = url.openStream();
	}
	catch (Exception ee) {
	}

	if (in == null) {
	    throw new IOException("Unable to open stream for URL: " + url);
	}

	byte[] buf;

	try {
	    // Read to the end: what is available at first may be only a part of it
	    buf = in.readAllBytes();
	} catch (IOException e) {
	    throw new IOException("Unable to read data at " + url + ": " + e.getMessage());
	}

	if (buf.length == 0)
	    throw new IOException("No data available at " + url);

	// The bytes are decoded with the platform default charset and line breaks are removed, so a
	// body of 1.2.3 followed by a newline becomes 1.2.3.
	String stableClientVersion = new String(buf);

	stableClientVersion = stableClientVersion.replaceAll("[\r\n]", "");
	
	if (stableClientVersion == null)
	    throw new IOException("Unable to read stable client version");

	// The last version already announced to this connection, or null if none has been.
	String newClientVersionSent = connection.getNewClientVersionSent();

	// Don't announce a version that isn't newer than the one already sent
	if (newClientVersionSent != null) {
	    if (Version.compare(stableClientVersion, newClientVersionSent) <= 0)
		return;
	}

	// Announces only a version newer than the one the client reported in CONNECTED, which stays
	// 0.0.0 if the client sent fewer than four fields.
	if (Version.compare(stableClientVersion, connection.getClientVersion()) > 0) {
	    // The installer extension follows the client OS: names starting with Windows get .msi and
	    // all others, including an unknown OS, get .dmg.
	    String ext = ".dmg";
	    if (connection.osName != null && connection.osName.startsWith("Windows"))
		ext = ".msi";
	    // The download URL joins the update location, the fixed installer name prefix, the stable
	    // version and the chosen extension.
	    String stableClientURL = clientUpdateLocation + "/BackboneTalk_" + stableClientVersion + ext;
	    logger.log(Level.INFO, "New client version " + stableClientURL + " is available for client");

	    // alwaysWrite is true so the notice is sent even if the connected flag has just been
	    // cleared.
	    connection.write("NEW_VERSION_AVAILABLE`" + stableClientVersion + "`" + stableClientURL, true);
	    // Recording the version stops the next minute's check from announcing it again.
	    connection.setNewClientVersionSent(stableClientVersion);
	}
    }

    /**
     * This is a running thread that takes requests and prints the
     * results so you can see what is happening on the server, for
     * example by connecting to the info port with telnet.
     */
    class InfoServer extends Thread {
	/**
	 * The info socket is bound in the constructor; if that fails the thread is never started.
	 */
	private ServerSocket serverSocket;
	private int infoPort;

	public InfoServer(int infoPort)
	{
	    this.infoPort = infoPort;
	    try {
		// Binding happens before start() so run() only runs with a bound socket.
		serverSocket = new ServerSocket(infoPort);
	    }
	    catch (IOException e) {
		logger.log(Level.WARNING, "Unable to bind to info server socket:  " + e.getMessage());
		return;
	    }
	    start();
	}

	public void run()
	{
	    // Serves one client at a time in this thread, so a slow reader holds up the next info
	    // request.
	    while (true) {
		Socket socket;
		try {
		    socket = serverSocket.accept();
		}
		catch (IOException e) {
		    logger.log(Level.WARNING, "Unable to accept info server connection:  " + e.getMessage());
		    continue;
		}

		String host;
		InetAddress inetAddress = socket.getInetAddress();
		try {
		    // Reverse lookup may fail; the raw address text is used instead, only for the log.
		    host = inetAddress.getHostName();
		}
		catch (Exception e) {
		    host = inetAddress.toString();
		}
		logger.log(Level.FINE, "New connection accepted on port " + infoPort + " from " + host + ":" + socket.getPort());

		// With no password configured, anyone who connects receives the dump at once.
		if (password != null) {
		    String line = null;
		    try {
			// A client that sends nothing must not hold up the info port
			socket.setSoTimeout(pingTimeout);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Only the first line is read; a read timeout raises an IOException, which leaves line
			// null and rejects the client.
			line = bufferedReader.readLine();
		    } catch (IOException e) {
			logger.log(Level.SEVERE, "Can't read password:  " + e.getMessage());
		    }
		    // The whole line must equal the password, unlike the main port, where only the first
		    // backtick field is compared.
		    if (line == null || !line.equals(password)) {
			logger.log(Level.SEVERE, "Invalid password '" + line + "'");
			closeSocket(socket);			
			continue;
		    }
		}
		// One dump per connection: the socket is closed right after it is written.
		dumpInfo(socket);
		closeSocket(socket);			
	    }
	}

	/**
	 * We are a good citizen so close the socket.
	 *
	 * @param socket
	 */
	private void closeSocket(Socket socket)
	{
	    // A close failure is only logged; the loop goes on to the next client.
	    try {socket.close(); }
	    catch (IOException e) {
		logger.log(Level.WARNING, "Unable to close info socket: " + e.getMessage());
	    }
	}

	/**
	 * Send information on the open connections to the client
	 *
	 * @param socket
	 */
	private void dumpInfo(Socket socket)
	{
	    // Builds one text report and writes it in a single call: for each conference its summary,
	    // its connections, its numbered lines and its special calls, then any watchdog sockets and
	    // the count of open sockets.
	    DataOutputStream output;
	    try {
		output = new DataOutputStream(socket.getOutputStream());
	    }
	    catch (IOException e) {
		logger.log(Level.SEVERE, "Unable to get output stream: " + socket + " " + e.getMessage());
		return;
	    }
	    String s = "";

	    // Locks conferences before each conference's lists, the same order used by disconnect()
	    // and echo(), so the dump and a disconnect wait on each other instead of deadlocking.
	    synchronized (conferences) {
		for (Iterator<String> iterator = conferences.keySet().iterator();
		     iterator.hasNext(); ) {
		    String conferenceId = iterator.next();
		    Conference conference = conferences.get(conferenceId);
		    s += "\n" + conference.toString() + "\n";
		    ArrayList<Connection> connections = conference.connections();
		    if (connections != null && connections.size() > 0) {
			synchronized (connections) {
			    for (Connection connection : connections) {
				s += "  " + connection.toString() + "\n";
			    }
			}
		    }
		    ArrayList<CallerInfo> callerInfo = conference.getCallerInfo();
		    synchronized (callerInfo) {
			if (callerInfo.size() > 0) {
			    s += "\n";
			    for (int i = 0; i < callerInfo.size(); i++) {
				// The index printed matches the panel id used in CALLERINFO and CALLERINFOREQUEST
				// lines.
				s += "  " + i + ": " + callerInfo.get(i) + "\n";
				
			    }
			}
		    }
		    ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();
		    synchronized (specialCalls) {
			if (specialCalls.size() > 0) {
			    s += "\n";
			    s += "Special Calls\n" + "-------------\n";
			    for (SpecialCall specialCall : specialCalls) {
				s += specialCall + "\n";
			    }
			}
		    }
		}
	    }

	    // The report is empty only when no conference exists.
	    if (s.length() == 0) {
		s  = "\nThere are no connections.";
		s +=  "\n";
	    }
	    // Watchdog sockets are listed after the conferences, since they belong to none.
	    synchronized (acceptedConnections) {
		for (Connection connection : acceptedConnections) {
		    if (connection.serverWatchdog)
			s += "\nServerWatchdog socket:  " + connection.getSocketAddress(connection.socket) + "\n";
		}
		synchronized (acceptedConnections) {
		    s += "\n" + acceptedConnections.size() + " open socket(s)\n\n";
		}
	    }
	
	    try {
		synchronized (output) {
		    // The report is sent as platform-charset bytes with no extra framing; the socket close
		    // marks its end.
		    output.write(s.getBytes()); // Write the result
		}
	    }
	    catch (IOException e) {
		logger.log(Level.SEVERE, "Unable to write EchoServer info");
	    }
	}
    }

    /**
     * Conference id to conference; an entry is made by the first CONNECTED for an id and removed
     * by disconnect() once the last connection leaves and every line is IDLE.
     */
    private HashMap<String, Conference> conferences  = new HashMap<String, Conference>();
    /**
     * Cleaned phone number to conference, filled by PHONE_NUMBER lines and read by sendText() to
     * route an incoming SMS.
     */
    private HashMap<String, Conference> phoneNumbers = new HashMap<String, Conference>();
    /**
     * One value for the whole server, set by the most recent CONFIGURATION_INFO line from any
     * conference.
     */
    private ConfigurationInfo configurationInfo;

    /**
     * Find an existing connection
     *
     * @param conferenceId
     * @param callId
     *
     * @return
     */
    private Connection findConnection(String conferenceId, String callId)
    {
	// Matches by substring, so a callId of DJ matches the first connection in list order whose
	// callId contains DJ, such as DJ1.
	synchronized (conferences) {
	    Conference conference = conferences.get(conferenceId);
	    if (conference == null)
		return null;
	    ArrayList<Connection> connections = conference.connections();
	    if (connections == null || connections.size() == 0)
		return null;
	    synchronized (connections) {
		for (Connection connection : connections) {
		    if (connection.callId != null) {
			if (connection.callId.indexOf(callId) >= 0)
			    return connection;
		    }
		}
	    }
	}
	return null;
    }        

    /**
     * Stuff about a conference
     */
    class Conference {
	/**
	 * Also the prefix of every preference key this conference reads or writes.
	 */
	private String  conferenceId;
	private String  phoneNumber;
	private boolean busyAll;
	private boolean autoAir;
	private boolean autoHold;
	private int     airMonitorVolume;
	private boolean recordConference;
	private int     numberOfDJs;
	private int     numberOfScreeners;
	/**
	 * Six lines unless a stored NUMBER_OF_LINES preference or a client line changes it.
	 */
	private int     numberOfLines = 6;
	/**
	 * Connections that sent CONNECTED for this id; code that walks it synchronizes on the list.
	 */
	private ArrayList<Connection> connections = new ArrayList<Connection>();
	/**
	 * One entry per line; the list index is the panel id clients send, so its size should follow
	 * numberOfLines.
	 */
	private ArrayList<CallerInfo> callerInfo  = new ArrayList<CallerInfo>();
	/**
	 * Calls that clients have flagged with a SpecialCall type; code that walks it synchronizes on
	 * the list.
	 */
	private ArrayList<SpecialCall> specialCalls = new ArrayList<SpecialCall>();

	public Conference(String conferenceId)
	{
	    this.conferenceId = conferenceId;
	    synchronized (conferences) {
		// A conference id already in the map makes the constructor stop here, so the new object
		// keeps default settings and loads no preferences.
		if (conferences.get(conferenceId) != null) {
		    logger.log(Level.SEVERE, "Conference " + conferenceId + " already exists");
		    return;
		}
	    }

	    // Stored settings are loaded; setNumberOfLines writes the value straight back to the
	    // store.
	    String s = getPreference("NUMBER_OF_LINES");
	    if (s != null && s.length() > 0) {
		try {
		    setNumberOfLines(Integer.parseInt(s));
		}
		catch (NumberFormatException e) {
		    logger.log(Level.INFO, "Invalid number of lines: " + s);
		}
	    }
	    s = getPreference("AUTO_HOLD");
	    if (s != null && s.length() > 0) {
		autoHold = s.equalsIgnoreCase("true");
	    }
	    s = getPreference("AUTO_AIR");
	    if (s != null && s.length() > 0) {
		autoAir = s.equalsIgnoreCase("true");
	    }
	    s = getPreference("BUSY_ALL");
	    if (s != null && s.length() > 0) {
		busyAll = s.equalsIgnoreCase("true");
	    }

	    logger.log(Level.INFO, "Number of lines " + numberOfLines + " Conference " + conferenceId + " AutoAir " + autoAir + " AutoHold " + autoHold + " BusyAll " + busyAll);
	}

	private String getPreference(String key)
	{
	    // An unset key comes back as an empty string, which the constructor treats the same as a
	    // missing value.
	    return getPreference(key, "");
	}

	private String getPreference(String key, String defaultValue)
	{
	    // Keys are scoped per conference inside the package's user node, for example conference
	    // studio and key AUTO_AIR give studio_AUTO_AIR.
	    key = conferenceId + "_" + key;
	    Preferences preferences = Preferences.userNodeForPackage(EchoServer.class);
	    return preferences.get(key, defaultValue);
	}

	/**
	 * Set the preference
	 *
	 * @param key
	 * @param value
	 */
	private void putPreference(String key, String value)
	{
	    // Uses the same key scheme as getPreference, so written values are read back when a
	    // conference with this id is next created.
	    key = conferenceId + "_" + key;
	    Preferences preferences = Preferences.userNodeForPackage(EchoServer.class);

	    logger.log(Level.INFO, "Put Preference " + key + " = " + value);
	    // flush and sync push the value to the backing store at once, so it survives a restart.
	    preferences.put(key, value);
	    try {
		preferences.flush();
		preferences.sync();
	    }
	    catch (Exception e) {
		// Failures to flush or sync are ignored
	    }
	}

	public int numberOfDJs()
	{
	    return numberOfDJs;
	}

	/**
	 * Not synchronized here; the callers in this class change both counters while holding the
	 * conferences lock.
	 */
	public void incrementNumberOfDJs()
	{
	    numberOfDJs++;
	    logger.log(Level.INFO, "Number of DJ's after increment " + numberOfDJs);
	}

	public void decrementNumberOfDJs()
	{
	    numberOfDJs--;
	    logger.log(Level.INFO, "Number of DJ's after decrement " + numberOfDJs);
	}

	public int numberOfScreeners()
	{
	    return numberOfScreeners;
	}

	public void incrementNumberOfScreeners()
	{
	    numberOfScreeners++;
	    logger.log(Level.INFO, "Number of Screeners after increment " + numberOfScreeners);
	}

	public void decrementNumberOfScreeners()
	{
	    numberOfScreeners--;
	    logger.log(Level.INFO, "Number of Screeners after decrement " + numberOfScreeners);
	}

	public int numberOfLines()
	{
	    return numberOfLines;
	}

	public void setNumberOfLines(int numberOfLines)
	{
	    this.numberOfLines = numberOfLines;
	    putPreference("NUMBER_OF_LINES", String.valueOf(numberOfLines));
	}

	public String getConferenceId()
	{
	    return conferenceId;
	}

	/**
	 * Marks every current line busy or not busy and stores the choice; lines added later by
	 * NUMBER_OF_LINES start from a fresh CallerInfo instead.
	 */
	public void setBusyAll(boolean busyAll)
	{
	    this.busyAll = busyAll;
	    String s;
	    // Lines are changed under the list lock so a concurrent dump or CALLINFO sees all of them
	    // or none changed.
	    synchronized (callerInfo) {
		for (CallerInfo ci : callerInfo) {
		    ci.isBusy = busyAll;
		}
		if (busyAll)
		    s = "true";
		else
		    s = "false";
	    }
	    putPreference("BUSY_ALL", s);
	}

	public boolean busyAll()
	{
	    return busyAll;
	}

	/**
	 * Auto air and auto hold exclude each other: setAutoAir(true) calls setAutoHold(false), which
	 * does not call back because only a true value does.
	 */
	public void setAutoAir(boolean autoAir)
	{
	    this.autoAir = autoAir;
	    if (autoAir)
		setAutoHold(false);
	    putPreference("AUTO_AIR", autoAir ? "true" : "false");
	}

	public boolean autoHold()
	{
	    return autoHold;
	}

	/**
	 * Mirror of setAutoAir; setting true calls setAutoAir(false), and both new values are stored.
	 */
	public void setAutoHold(boolean autoHold)
	{
	    this.autoHold = autoHold;
	    if (autoHold)
		setAutoAir(false);
	    putPreference("AUTO_HOLD", autoHold ? "true" : "false");
	}

	public boolean autoAir()
	{
	    return autoAir;
	}

	/**
	 * Kept in memory only, unlike the settings stored in preferences, so a new Conference starts
	 * with false and volume 0.
	 */
	public void setRecordConference(boolean recordConference)
	{
	    this.recordConference = recordConference;
	}

	public boolean recordConference()
	{
	    return recordConference;
	}

	public void setAirMonitorVolume(int airMonitorVolume)
	{
	    this.airMonitorVolume = airMonitorVolume;
	}

	public int airMonitorVolume()
	{
	    return airMonitorVolume;
	}

	/**
	 * Returns the live list, not a copy; callers must synchronize on it to walk it.
	 */
	public ArrayList<Connection> connections()
	{
	    return connections;
	}

	public ArrayList<CallerInfo> getCallerInfo()
	{
	    return callerInfo;
	}

	/**
	 * Returns the live list; callers synchronize on it.
	 */
	private ArrayList<SpecialCall> getSpecialCalls()
	{
	    return specialCalls;
	}

	/**
	 * Used by the info dump; the phone number is shown only once a PHONE_NUMBER line has set it.
	 */
	public String toString()
	{
	    return conferenceId + 
		":  busyAll=" + busyAll +
		" recordConference=" + recordConference +
		" airMonitorVolume=" + airMonitorVolume +
		(phoneNumber != null ? (" phoneNumber=" + phoneNumber) : "");
	}
    }

    /**
     * One thread per accepted socket. Its life runs from construction, where DisconnectThread is
     * started and made ready, to the read loop in run(); a CONNECTED line sets callId and calls
     * connected() to start pings and update checks, and disconnected() records the first reason
     * and wakes DisconnectThread, which calls disconnect() to remove it from the conference.
     */
    class Connection extends Thread {
	/**
	 * Stays 0.0.0 until a CONNECTED line with at least four fields supplies the real version;
	 * version comparisons in this class rely on it.
	 */
	private String clientVersion = "0.0.0";
	/**
	 * Last version announced by NewClientWatcher, null until one is sent.
	 */
	private String newClientVersionSent;
	/**
	 * Set by an OSNAME line; chooses the update file name and installer extension.
	 */
	private String osName;
	private String buildDate;
	private BufferedReader bufferedReader; // The socket reader
	private DataOutputStream output; // The socket writer
	private Socket socket; // The accepted socket connection
	private Conference conference; // The conference this connection is part of
	private String callId; // The ID for this connection
	/**
	 * Chooses which conference counter this connection raises and lowers.
	 */
	private boolean isScreener;
	/**
	 * Set by connected() or by the first debug command; cleared by disconnected() and
	 * disconnect(). While false, write() drops lines unless alwaysWrite is set.
	 */
	private boolean connected;
	/**
	 * Set by any ECHO line; such connections keep their socket in handleOutOfSockets and are
	 * skipped by update checks and command fan-out.
	 */
	private boolean serverWatchdog;
	private NewClientWatcher newClientWatcher;

	/**
	 * Time of the last PING from the client, read by PingReceiver.
	 */
	private long lastPingTime;
	/**
	 * Set by the password line or by any processed line; ConnectionWatchdog drops the socket if it
	 * is still false after the timeout.
	 */
	private boolean messageReceived;

	/**
	 * First disconnect reason; non-null means disconnected() has already woken DisconnectThread,
	 * and ConnectionWatchdog stops looping.
	 */
	private String disconnectMessage;

	/**
	 * Debugger connections are subscribers to the state of the actual connection
	 */
	private ArrayList<Connection> debugConnections = new ArrayList<Connection>();

	/**
	 * Set only for a debug client after a valid connect command; such a client may then send only
	 * COMMAND lines.
	 */
	private Connection debugeeConnection; // The connection we are debugging, if this is a debug connection

	/**
	 * Create a new connection
	 *
	 * @param socket
	 *
	 * @exception IOException
	 */
	public Connection(Socket socket) 
	    throws IOException
	{
	    // The socket is kept for closeSocket(), toString() and the HTTP reply to SMS requests.
	    this.socket = socket;

	    try {
		logger.log(Level.FINE, "read timeout=" + socket.getSoTimeout() +
			   " keepalive=" + socket.getKeepAlive() +
			   " reuse address=" + socket.getReuseAddress() +
			   " linger=" + socket.getSoLinger() +
			   " TcpNoDelay=" + socket.getTcpNoDelay());
	    }
	    catch (IOException e) {
		logger.log(Level.SEVERE, "Can't print socket info:  " + e.getMessage());
	    }

	    try {
		// Keep-alive lets the operating system notice a dead peer; failure to set it is only
		// logged.
		socket.setKeepAlive(true);
	    } catch (IOException e) {
		logger.log(Level.SEVERE, "Can't set keep alive:  " + e.getMessage());
	    }

	    String host;

	    InetAddress inetAddress = socket.getInetAddress();
	    try {
		host = inetAddress.getHostName();
	    }
	    catch (Exception e) {
		host = inetAddress.toString();
	    }

	    synchronized (acceptedConnections) {
		logger.log(Level.FINE, "New connection accepted from " + host + ":" + socket.getPort() + ".  " + acceptedConnections.size() + " total accepted connections");
		// At ten or more open sockets each new accept also logs every connection, to help trace a
		// buildup.
		if (acceptedConnections.size() >= 10) {
		    logger.log(Level.INFO, "Lots of connections " + acceptedConnections.size());
		    dumpAcceptedConnections();
		}
	    }

	    try {
		// Lines are decoded with the platform default charset.
		bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    }
	    catch (IOException e) {
		throw new IOException("Can't create bufferedReader for connection with host:" + socket.getPort());
	    }

	    try {
		output = new DataOutputStream(socket.getOutputStream());
	    }
	    catch (IOException e) {
		throw new IOException("Unable to get output stream: " + socket + " " + e.getMessage());
	    }

	    // Blocks until the cleanup thread is waiting on this connection, so a disconnected() call
	    // from run() cannot notify before anyone waits.
	    new DisconnectThread(this);

	    // Starts run() only after both streams exist and cleanup is ready.
	    start();
	}

	public String getClientVersion()
	{
	    return clientVersion;
	}

	public String getNewClientVersionSent()
	{
	    return newClientVersionSent;
	}

	public void setNewClientVersionSent(String newClientVersionSent)
	{
	    this.newClientVersionSent = newClientVersionSent;
	}

	/**
	 * True only for a non-watchdog client that has completed CONNECTED and sent at least one line.
	 */
	public boolean isReadyForVersionCheck()
	{
	    return !serverWatchdog && connected && messageReceived;
	}

	public boolean isConnected()
	{
	    return connected;
	}

	public boolean isServerWatchdog()
	{
	    return serverWatchdog;
	}

	/**
	 * Debug clients subscribe here so command results sent to this connection are copied to them.
	 */
	public void addDebugConnection(Connection debugConnection)
	{
	    synchronized (debugConnections) {
		debugConnections.add(debugConnection);
	    }
	}

	public void removeDebugConnection(Connection debugConnection)
	{
	    synchronized (debugConnections) {
		debugConnections.remove(debugConnection);
	    }
	}

	public ArrayList<Connection> getDebugConnections()
	{
	    return debugConnections;
	}

	/**
	 * Main connection loop.  Read the line sent to the server and
	 * process it. 
	 */
	private boolean needPassword = true;

	/**
	 * Reads one line at a time until the peer closes or a read fails; a configured password gates
	 * the first line, and every later line goes to processReceivedLine.
	 */
	public void run()
	{
	    // Started only while no line has arrived yet.
	    if (firstMessageTimeout > 0 && !messageReceived) {
		new ConnectionWatchdog(this);
	    }

	    while (true) {
		String line;

		try {
		    // null means the peer closed the stream; this and a read error are the only ways the
		    // loop ends.
		    line = bufferedReader.readLine();
		    if (line == null) {
			disconnected("readLine returned null"); // We're dead
			return;
		    }
		}
		catch (IOException e) {
		    disconnected("Unable to readLine() " + e.getMessage()); // We're dead
		    return;
		}
		// The password is checked once; an SMS request is the exception, since it arrives as an
		// HTTP line without a password and is answered and closed.
		if (password != null && needPassword) {
		    if (line.startsWith("GET /sms.php")) {
			messageReceived = true;
			logger.log(Level.INFO, "processReceivedLine: " + line);
			sendHttpOK();
			sendText(line);
			continue;
		    }
		    // Only the first field is compared, so a line such as secret`anything is accepted when
		    // the password is secret.
		    String[] tokens = line.split("`");
		    if (!tokens[0].equals(password)) {
			logger.log(Level.SEVERE, "Invalid password " + line);
			// alwaysWrite is needed because the connection is not marked connected yet; the true
			// flag is sent with the shutdown notice.
			write("SHUTDOWN_NOW`true`Invalid echo server password!", true);
			disconnected("Invalid password"); // We're dead
			return;
		    }
		    else {
			// The password line itself is not passed on to processReceivedLine.
			needPassword = false;
			messageReceived = true;
			continue;
		    }
		}

		try {
		    processReceivedLine(line);
		}
		catch (Exception e) {
		    logger.log(Level.SEVERE, "Exception! processing " + line);
		    e.printStackTrace();
		    // A handler error, such as a bad number or a missing field, keeps the socket open but
		    // tells the client to shut down, with the flag false.
		    write("SHUTDOWN_NOW`false`Server Exception!  Contact support!", true);
		}
	    }
	}

	/**
	 * Write a line to the connection
	 *
	 * @param line
	 */
	public void write(String line)
	{
	    write(line, false);
	}

	/**
	 * Lines are dropped while not connected unless alwaysWrite is true; the connect handshake and
	 * error notices use that flag.
	 */
	public void write(String line, boolean alwaysWrite)
	{
	    if (!connected && !alwaysWrite) {
		logger.log(Level.SEVERE, "Can't write:  not connected.  connection " + this);
		return;
	    }

	    // Send null fields as empty fields
	    if (line.indexOf("`null") >= 0)
		line = line.replaceAll("`null", "`");

	    // A literal null field is emptied first, for example A`null`B becomes A``B, and the
	    // newline then ends the line for the client's line reader.
	    line = line + "\n"; // Terminate the line

	    // Locking the stream keeps lines from the pinger, echoes from other connection threads and
	    // replies from interleaving.
	    synchronized (output) {
		try {
		    output.write(line.getBytes());
		    output.flush(); // Send it now
		}
		catch (IOException e) {
		    // A failed write ends the connection through the normal disconnect path.
		    disconnected("Unable to write " + e.getMessage()); // We're dead
		}
	    }
	}

	/**
	 * Make the connection work.  Start sending pings.
	 */
	public void connected()
	{
	    // Called once the CONNECTED handshake succeeds, or marked directly for a debug client,
	    // which starts no pinger.
	    connected = true;
	    // Update checks run only when an update location was configured.
	    if (clientUpdateLocation != null)
		newClientWatcher = new NewClientWatcher(this);
	    // A pingTimeout of zero or less means the client is never dropped for missing PINGs.
	    if (pingTimeout > 0) {
		new Pinger();
	    }
	    else {
		logger.log(Level.SEVERE, "Ping timeout <= 0.  Not starting pinger");
	    }
	}

	/**
	 *  Class to watch to make sure we get a message in a timely
	 *  fashion once the socket is accepted.  This is to prevent
	 *  people like telnet with no data coming in counting against
	 *  the limit.
	 */
	class ConnectionWatchdog extends Thread {
	    /**
	     * Sleeps firstMessageTimeout at a time; if no line has arrived after a sleep it
	     * disconnects, otherwise it keeps sleeping until disconnectMessage is set.
	     */
	    private Connection connection;

	    public ConnectionWatchdog(Connection connection)
	    {
		this.connection = connection;
		start();
	    }

	    public void run()
	    {
		// Ends once a disconnect has been recorded; until then a connection that has spoken only
		// costs one thread waking per period.
		while (connection.disconnectMessage == null) {
		    try {Thread.sleep(firstMessageTimeout);} catch (InterruptedException e) {}
		    if (!connection.messageReceived) {
			disconnected("No message received in " + firstMessageTimeout / 1000.0 + " seconds");
			return;
		    }
		}
	    }
	}

	/**
	 * Thread that waits until the connection is disconnected and
	 * then cleans it up
	 */
	class DisconnectThread extends Thread {
	    /**
	     * The handshake works like this: the constructor holds the connection's monitor, starts
	     * this thread and waits, which frees the monitor; run() takes it, notifies the constructor
	     * and waits in turn; so the constructor returns only when run() is already waiting for
	     * disconnected()'s notifyAll.
	     */
	    private Connection connection;

	    public DisconnectThread(Connection connection)
	    {
		this.connection = connection;
		synchronized (connection) {
		    start();
		    try {
			connection.wait();
		    }
		    catch (InterruptedException e) {
		    }
		}
	    }

	    public void run()
	    {
		// Must take the monitor the constructor released, which only happens once the constructor
		// is inside wait().
		synchronized (connection) {
		    connection.notify();
		    try {
			connection.wait();
		    }
		    catch (InterruptedException e) {
		    }
		}
		// Runs outside the monitor, so the cleanup can take the conferences lock without holding
		// the connection's.
		disconnect();
	    }
	}

	/**
	 * Thread to send the call log to this connection
	 */
	class CallLogSender extends Thread {
	    /**
	     * When true, the sender pauses 50 ms after every 1000 entries; CALL_LOG_REQUEST passes
	     * false.
	     */
	    private boolean sleep;

	    public CallLogSender(boolean sleep)
	    {
		this.sleep = sleep;
		start();
	    }

	    public void run()
	    {
		sendCallLogEntries(sleep);
	    }

	    public void sendCallLogEntries(boolean sleep)
	    {
		int i;
		// The list comes from PhoneBookManager; null means the conference has no call log.
		ArrayList<CallLogEntry> callLogEntries = PhoneBookManager.getCallLogInfo(conference.conferenceId);
		if (callLogEntries == null)
		    return;
		i = 0;
		synchronized (callLogEntries) {
		    for (CallLogEntry entry : callLogEntries) {
			i++;
			// For example 2500 entries with sleep set pause twice, after the 1000th and 2000th.
			if (sleep && i % 1000 == 0)
			    try {Thread.sleep(50);} catch (InterruptedException e) {}
			String s = "ADD_CALL_LOG_ENTRY`" + 
			    entry.name + "`" +
			    entry.phoneNumber + "`" +
			    entry.location + "`" +
			    entry.blackListed + "`" +
			    entry.topic + "`" +
			    entry.incoming + "`" +
			    entry.startTime + "`" +
			    entry.duration;
			// Sent with write(), so entries are dropped if the client disconnects partway.
			write(s);
		    }
		}
	    }
	}

	/**
	 * Disconnect the client.  This may be called more than once
	 * depending on the order in which events occur.  We only need
	 * the first one.
	 *
	 * @param message  The reason for the disconnect
	 */
	public void disconnected(String message)
	{
	    // Synchronized on this connection because DisconnectThread waits on this monitor and
	    // notifyAll requires holding it; later calls still clear connected and remove the
	    // connection from the list, but only the first one wakes anything.
	    synchronized (this) {
		connected = false;
		if (newClientWatcher != null)
		    newClientWatcher.done();

		// Removing here frees the slot at once, before DisconnectThread does the conference
		// cleanup.
		synchronized (acceptedConnections) {
		    if (acceptedConnections.size() >= 10) {
			logger.log(Level.INFO, "disconnect " + message + " Lots of connections " + acceptedConnections.size());
			dumpAcceptedConnections();
		    }
		    acceptedConnections.remove(this);
		    logger.log(Level.FINE, "disconnected.  " + acceptedConnections.size() + " remaining accepted connections. " + message);
		}

		// A debug client stops receiving copies from the connection it was watching.
		if (debugeeConnection != null)
		    debugeeConnection.removeDebugConnection(this);

		// The accept loop is woken once per connection, which lets it recount while it waits at
		// the connection limit.
		if (disconnectMessage == null) {
		    synchronized (disconnectLock) {
			disconnectLock.notifyAll();
		    }
		    disconnectMessage = message;
		    // Wakes the waiting DisconnectThread, which then calls disconnect().
		    notifyAll(); // Tell disconnectThread to start
		}
		else {
		    logger.log(Level.FINE, "disconnected() already called: " + disconnectMessage + ".  New message " + message);
		}
	    }
	}

	/**
	 * This is the method called to get rid of a connection
	 */
	public void disconnect()
	{
	    // Does the full cleanup under the conferences lock: closes the socket, removes this
	    // connection from its conference, lowers the matching counter, deletes the conference when
	    // it is empty and every line is IDLE, tells the rest of the conference with a DISCONNECTED
	    // line and resets dialing lines for screeners. Also called directly by some handlers.
	    synchronized (conferences) {

		connected = false;

		if (callId != null && conference != null) {
		    logger.log(Level.INFO, "Disconnected " + this + ": " + disconnectMessage);
		}

		synchronized (acceptedConnections) {
		    acceptedConnections.remove(this);
		}

		// Closing the socket makes run()'s pending readLine fail, which leads to disconnected()
		// and ends the read thread.
		closeSocket();

		// Connections that never sent CONNECTED stop here, after only the socket was closed.
		if (conference == null) {
		    logger.log(Level.FINE, "Disconnected:  conference is null");
		    return;
		}

		String conferenceId = conference.getConferenceId();

		if (conferenceId == null) {
		    logger.log(Level.FINE, "Disconnected:  conferenceId is null");
		    return;
		}

		ArrayList<Connection> connections = conference.connections();
		if (connections == null) {
		    logger.log(Level.SEVERE, "There are no connections");
		    return;
		}

		synchronized (connections) {
		    // Only connections that reached the CONNECTED handshake are in the list; others stop
		    // here.
		    if (!connections.contains(this)) {
			logger.log(Level.SEVERE, "Connection not in list:  " + this);
			return;
		    }

		    connections.remove(this);

		    if (isScreener)
			conference.decrementNumberOfScreeners();
		    else
			conference.decrementNumberOfDJs();

		    logger.log(Level.INFO, "removeConnection:  Number of connections left " + connections.size() + " numberOfDJs " + conference.numberOfDJs() + " numberOfScreeners " + conference.numberOfScreeners());
		    // The last connection leaving deletes the conference only when every line is IDLE, so
		    // calls in progress keep their state for a client that reconnects.
		    if (connections.size() == 0) {
			boolean idle = true;

			ArrayList<CallerInfo> callerInfoList = conference.getCallerInfo();
			synchronized (callerInfoList) {
			    for (CallerInfo callerInfo : callerInfoList) {
				if (!callerInfo.stateString.equals("IDLE")) {
				    idle = false;
				    break;
				}
			    }
			}

			// Removing the phone mapping too means SMS for that number are no longer routed once
			// the conference is gone.
			if (idle) {
			    logger.log(Level.INFO, "Removed last connection for conference " + conferenceId);
			    conferences.remove(conferenceId);
			    if (conference.phoneNumber != null) {
				synchronized (phoneNumbers) {
				    phoneNumbers.remove(conference.phoneNumber);
				}
			    }
			    return;
			}
		    }
		    // Each other connection that has a callId and is connected is told who left and the
		    // new counts.
		    for (Connection c : connections) {
			logger.log(Level.INFO, "Connection: " + c);
			if (!c.equals(this) && c.callId != null && c.connected) {
			    // For example DJ1 leaving studio with one DJ and no screeners left gives
			    // DISCONNECTED`DJ1`studio`1`0.
			    String s = 
				"DISCONNECTED`" + 
				callId + 
				"`" +
				conferenceId +
				"`" +
				conference.numberOfDJs() +
				"`" +
				conference.numberOfScreeners();

			    logger.log(Level.INFO, "Sending " + s + " to " + c);
			    c.write(s);
			}
		    }
		}
		// Inside the conferences lock, which its echo takes after the callerInfo lock
		resetCallerInfo();
	    }
	}

	/**
	 * Close the socket associated with this connection
	 */
	private void closeSocket()
	{
	    // A second call finds the socket already null, logs and returns.
	    if (socket == null) {
		logger.log(Level.SEVERE, "closeSocket:  socket is null");
		return;
	    }
	    try {
		socket.close();
	    }
	    catch (IOException e) {
		logger.log(Level.SEVERE, "Unable to close socket:  " + socket + " " + e.getMessage());
	    }
	    // Cleared so toString reports that the socket is gone.
	    socket = null;
	}

	/**
	 * Start threads to make sure that the client is still
	 * talking to us.
	 */
	class Pinger {

	    /**
	     * Starts the sender and the receiver; both loop while connected is true and end on their
	     * own once it is cleared.
	     */
	    public Pinger()
	    {
		new PingSender().start();
		new PingReceiver().start();
	    }

	    /**
	     * Send a PING to the client once every 2 seconds
	     */
	    class PingSender extends Thread {
		public void run()
		{
		    // A PING goes out every 2 seconds whatever pingTimeout is set to.
		    while (connected) {
			write("PING from server");
			try {Thread.sleep(2000);} catch (InterruptedException e) {}
		    }
		    logger.log(Level.INFO, "PingSender done");
		}
	    }

	    /**
	     * Monitor the last time we got a PING from the client
	     */
	    class PingReceiver extends Thread {
		public void run()
		{
		    // The clock starts when the receiver starts, so a new client has the full allowance
		    // before its first PING.
		    lastPingTime = System.currentTimeMillis();
		    while (connected) {
			try {
			    Thread.sleep(2000);
			}
			catch (InterruptedException e) {
			}
			long elapsed = System.currentTimeMillis() - lastPingTime;
			// With the default 5000 ms the limit is more than 10000 ms without a PING; checks
			// every 2 seconds mean a silent client is dropped after 10 to 12 seconds.
			if (elapsed > pingTimeout * 2) {
			    disconnected("No PING from client! " + elapsed);
			    return;
			}
		    }
		    logger.log(Level.INFO, "PingReceiver done");
		}
	    }
	}

	/**
	 * Find if we already have a special call.  If so, return it.
	 *
	 * @param callId  The caller ID
	 *
	 * @return the SpecialCall
	 */
	private SpecialCall findSpecialCall(String callId)
	{
	    // Linear search by exact callId; callers may already hold the list lock, which Java
	    // monitors allow.
	    ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();

	    synchronized (specialCalls) {
		for (SpecialCall specialCall : specialCalls) {
		    if (specialCall.callId.equals(callId))
			return specialCall;
		}
	    }
	    return null;
	}

	/**
	 * See if we need to remove a special call
	 *
	 * @param callId
	 *
	 * @return
	 */
	private SpecialCall removeSpecialCall(String callId)
	{
	    ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();

	    synchronized (specialCalls) {
		for (SpecialCall specialCall : specialCalls) {
		    if (specialCall.callId.equals(callId)) {
			// Returns right after removing, so the loop never moves on over a list that was just
			// changed.
			specialCalls.remove(specialCall);
			return specialCall;
		    }
		}
	    }
	    return null;
	}

	/**
	 * Find if the caller info for this connection needs to be
	 * updated.  This is the case if we are running a SCREENER or
	 * STUDIO dialog and we lose a connection.
	 */
	private void resetCallerInfo()
	{
	    // Only a screener's disconnect resets lines; connections without a callId never took part
	    // in the conference.
	    if (callId == null)
		return;
	    ArrayList<CallerInfo> callerInfoList = conference.getCallerInfo();
	    synchronized (callerInfoList) {
		for (int i = 0; i < callerInfoList.size(); i++) {
		    CallerInfo callerInfo = callerInfoList.get(i);
		    String stateString = callerInfo.stateString;
		    logger.log(Level.INFO, "callerInfo:  " + callerInfo);
		    // Every line in SCREENER_DIAL or STUDIO_DIAL is reset, then sent to the other
		    // connections so their panels clear.
		    if (stateString != null && 
			isScreener && 
			(stateString.equals("SCREENER_DIAL") || stateString.equals("STUDIO_DIAL"))
			) {
			logger.log(Level.INFO, "Initializing callerInfo");
			callerInfo.initialize();
			// Called from disconnect() with the conferences lock held; echo takes that lock again,
			// which a Java monitor allows.
			echo(this, getCallerInfoString(i, callerInfo), false);
		    }
		}
	    }
	}

	/**
	 * Dispatches by prefix, so order matters: ECHO, debug-client limits, COMMAND, PING, SMS and
	 * SHUTDOWNALL are handled before a conference id is required, and the remaining handlers then
	 * need an existing conference.
	 */
	private void processReceivedLine(String line)
	{
	    // Any line, even one ignored below, counts as activity for ConnectionWatchdog and the
	    // update check.
	    messageReceived = true;

	    if (line.startsWith("ECHO")) {
		// The line marks this connection as a watchdog; it is answered even when not connected.
		serverWatchdog = true;
		// It doesn't really matter what we send back
		write("ECHO", true);
		return;
	    }

	    // If we are debugging someone, only commands are accepted
	    if (debugeeConnection != null) {
		// A debug client whose target has gone is removed too.
		if (!debugeeConnection.connected) {
		    disconnect();
		    return;
		}
		if (!line.startsWith("COMMAND")) {
		    echo(this, "ERROR: Line must start with !", true);
		    return;
		}
	    }

	    // Commands are routed before the PING check, so a debug client never needs to send PINGs.
	    if (line.startsWith("COMMAND")) {
		handleCommand(line);
		return;
	    }

	    // Before the handshake a PING does not refresh the timer; the pinger is not running then
	    // anyway.
	    if (line.startsWith("PING")) {
		if (!connected)return;
		lastPingTime = System.currentTimeMillis();
		return;
	    }

	    // Elapsed-time updates are not logged, unlike every other line that reaches here.
	    if (!line.startsWith("CALLELAPSEDTIME")) {
		logger.log(Level.INFO, "processReceivedLine: " + line);
	    }
	    
	    // Check to see if they are trying to send a text
	    if (line.startsWith("GET /sms.php")) {
		sendHttpOK();
		sendText(line);
		return;
	    }

	    // Sends a shutdown notice to every connected client of every conference, then closes this
	    // socket; the others close their own.
	    if (line.startsWith("SHUTDOWNALL")) {
		synchronized (conferences) {
		    for (Iterator<String> iterator = conferences.keySet().iterator();
			 iterator.hasNext(); ) {
			String conferenceId = iterator.next();
			Conference conference = conferences.get(conferenceId);
			ArrayList<Connection> connections = conference.connections();
			if (connections != null) {
			    synchronized (connections) {
				for (Connection c : connections) {
				    logger.log(Level.INFO, "Sending SHUTDOWN_NOW to " + c);
				    // Sent with write(), so connections not yet connected get nothing.
				    c.write("SHUTDOWN_NOW`false`Shutdown All!");
				}
			    }
			}
		    }
		}
		// The read loop then fails on the closed socket and cleans this connection up.
		closeSocket();
		return;
	    }

	    // The conference id is the text after the last backtick, for example BUSYALL`true`studio
	    // gives studio; lines with no backtick after the first character or an empty last field
	    // are dropped.
	    int ix = line.lastIndexOf("`");
	    String conferenceId = null;
	    if (ix > 0)
		conferenceId = line.substring(ix + 1);

	    if (conferenceId == null || conferenceId.length() == 0) {
		return;
	    }

	    String[] tokens = line.split("`");

	    // For example OSNAME`Windows 10`studio sets osName to Windows 10.
	    if (line.startsWith("OSNAME`")) {
		osName = tokens[1];
		logger.log(Level.INFO, "Client OS is " + osName);
		return;
	    }

	    // Field layout is CONNECTED, callId, version, build date, screener flag, line count, more
	    // fields and the conference id last; older clients send fewer fields.
	    if (line.startsWith("CONNECTED`")) {
		if (tokens.length < 2) {
		    logger.log(Level.SEVERE, this + ": Missing callId in message:  " + line);
		    return;
		}
		// With more than five fields the screener flag is field 4; otherwise a callId containing
		// SCREENER marks a screener, so CONNECTED`SCREENER-1`studio is one.
		if (tokens.length >= 4) {
		    clientVersion = tokens[2];
		    buildDate = tokens[3];
		    logger.log(Level.INFO, "Client version is " + clientVersion + " Build date " + buildDate + " server version " + serverVersion);
		    logger.log(Level.INFO, "tokens len " + tokens.length + " t1 " + tokens[1]);
		    if (tokens.length > 5) {
			isScreener = tokens[4].equalsIgnoreCase("true");
		    }
		    else
			isScreener = tokens[1].indexOf("SCREENER") >= 0;
		}
		else {
		    isScreener = tokens[1].indexOf("SCREENER") >= 0;
		}
		logger.log(Level.INFO, "isScreener " + isScreener);
		// Held while looking up and creating the conference, so two CONNECTED lines for the same
		// new id cannot both create one.
		synchronized (conferences) {
		    conference = conferences.get(conferenceId);
		    if (conference == null) {
			logger.log(Level.INFO, "Creating new Conference for " + conferenceId);
			conference = new Conference(conferenceId);
			conferences.put(conferenceId, conference);
		    }
		    // The counter is raised before the duplicate check below, and lowered again only by
		    // disconnect().
		    if (isScreener)
			conference.incrementNumberOfScreeners();
		    else
			conference.incrementNumberOfDJs();

		    // Older clients send the number of lines in the
		    // CONNECTED message.  If so, use it.
		    if (tokens.length >= 7 && Version.compare(clientVersion, "2.0.15") < 0) { // NUMBER_OF_LINES version
			int numberOfLines = Integer.parseInt(tokens[5]);
			conference.setNumberOfLines(numberOfLines);
		    }

		    // Lines are built only when the list is empty, that is, the first time a conference
		    // gets lines; with busy-all on, each new idle line starts busy.
		    ArrayList<CallerInfo> callerInfoList = conference.getCallerInfo();
		    synchronized (callerInfoList) {
			if (callerInfoList.size() == 0) {
			    for (int i = 0; i < conference.numberOfLines; i++) {
				CallerInfo callerInfo = new CallerInfo();
				if (conference.busyAll() && callerInfo.stateString.equals("IDLE"))
				    callerInfo.isBusy = true;
				callerInfoList.add(callerInfo);
			    }
			}
		    }
		    logger.log(Level.INFO, "NumberOfLines:  " + conference.numberOfLines);

		    // Add to the connections in this conference and check for duplicates
		    ArrayList<Connection> connections = conference.connections();
		    // The list lock makes the add and the duplicate scan one step against other CONNECTED
		    // lines.
		    synchronized (connections) {
			connections.add(this);
			for (Connection c : connections) {
			    // this.callId is still null here, so only an earlier connection with the same
			    // callId matches; the new one gets DUPLICATE and stays unconnected with no pings.
			    if (c.callId != null && c.callId.equals(tokens[1])) {
				logger.log(Level.WARNING, "DUPLICATE sent to " + this);
				write("DUPLICATE`" + c.callId, true);
				// Optionally asks the existing holder of that callId to shut down, so the newcomer
				// can connect on a later try.
				if (allowDuplicateShutdown) {
				    logger.log(Level.INFO, "SHUTDOWN_REQUEST sent to " + c);
				    c.write("SHUTDOWN_REQUEST`" + c.callId);
				}
				return;
			    }
			}

			// Locks this connection against disconnected(), so a disconnect cannot run between
			// setting callId and starting the pinger.
			synchronized (this) {
			    this.callId = tokens[1];

			    // We can start monitoring the connection now
			    connected();

			    // Let the new connection know about this conference
			    sendConnected(conference);
			}
		    }
		}
		return;
	    }	    

	    Conference conference;
	    ArrayList<CallerInfo> callerInfoList;
	    ArrayList<SpecialCall> specialCalls;
	    // Only the lookup is locked; the two lists are then used under their own locks.
	    synchronized (conferences) {
		conference = conferences.get(conferenceId);
		if (conference == null) {
		    logger.log(Level.SEVERE, "Can't find conference for " + conferenceId);
		    return;
		}
		callerInfoList = conference.getCallerInfo();
		specialCalls   = conference.getSpecialCalls();
	    }

	    // Server stuff . . . do these first, don't echo
	    if (line.startsWith("NUMBER_OF_LINES")) {
		int numberOfLines = Integer.parseInt(tokens[1]);
		int n = numberOfLines - conference.numberOfLines();
		logger.log(Level.INFO, "current number of lines: " + numberOfLines + " diff: " + n);
		if (n == 0)return;
		synchronized (callerInfoList) {
		    if (n < 0) { // Removing lines
			for (int i = numberOfLines; i < callerInfoList.size(); i++) {
			    CallerInfo callerInfo = callerInfoList.get(i);
			    String state = callerInfo.stateString;
			    // IDLE and BUSY lines may be removed; any other state keeps that line and all
			    // lines before it.
			    if (!state.equals("IDLE") && !state.equals("BUSY")) { 
				// This line is active
				numberOfLines = i + 1;
				logger.log(Level.INFO, "Lines in use.  Can only reduce # lines to " + numberOfLines);
			    }
			}
			// n is now the number of lines to drop from the end, zero or negative.
			n = numberOfLines - callerInfoList.size();

			// We know we can get rid of the end lines
			synchronized (callerInfoList) {
			    while (n++ < 0)
				callerInfoList.remove(callerInfoList.size() - 1);
			}
		    }
		    else {
			synchronized (callerInfoList) {
			    // Growing adds fresh CallerInfo lines, for example 4 to 6 adds two; they do not
			    // inherit busy-all.
			    while (n-- > 0) {
				callerInfoList.add(new CallerInfo());
			    }
			}
		    }
		    logger.log(Level.INFO, "CallerInfoList size " + callerInfoList.size());
		    // The line is rebuilt with the count actually applied, so clients learn if a shrink
		    // was limited.
		    conference.setNumberOfLines(numberOfLines);
		    line = "NUMBER_OF_LINES`" + numberOfLines + "`" + conferenceId;
		}
		// The sender gets the line back and the others get it too; an unchanged count returned
		// earlier with no echo.
		echo(this, line, true);
		echo(line);
		return;
	    }

	    // Another server thing . . . used so we can receive texts
	    if (line.startsWith("PHONE_NUMBER")) {
		String phoneNumber = tokens[1];
		phoneNumber = PhoneBookEntry.cleanPhoneNumber(phoneNumber);
		// Text after an equals sign is dropped, for example 5551234=x gives 5551234.
		ix = phoneNumber.indexOf("=");
		if (ix > 0)
		    phoneNumber = phoneNumber.substring(0, ix);
		conference.phoneNumber = phoneNumber;
		logger.log(Level.INFO, "Using phone number " + phoneNumber);
		synchronized (phoneNumbers) {
		    // This number now routes incoming SMS to this conference through sendText.
		    phoneNumbers.put(phoneNumber, conference);
		}
		return;
	    }

	    if (line.startsWith("CALLINFO")) {
		// See if we got called after number of calls change and prune them
		int numberOfLines = Integer.parseInt(tokens[1]);
		// Field 2 is a space-separated list of the callIds the client shows; lines not in it are
		// reset unless they are dialing.
		String[] callInfo = tokens[2].split(" ");
		synchronized (callerInfoList) {
		    if (numberOfLines != callerInfoList.size()) {
			logger.log(Level.WARNING, "Wrong number of lines " + numberOfLines + "!  Using " + callerInfoList.size());
		    }
		    // See if we can prune the old calls
		    for (CallerInfo callerInfo : callerInfoList) {
			boolean found = false;
			for (int i = 0; i < callInfo.length; i++) {
			    if (callInfo[i].equals("null") || (callerInfo.callId != null && callerInfo.callId.equals(callInfo[i]))) {
				found = true;
				break;
			    }
			}
			if (!found) {
			    // We didn't find the call in the panel info
			    String stateString = callerInfo.stateString;
			    // Dialing lines are kept even when the client does not list them.
			    if (!stateString.equals("STUDIO_DIAL") && !stateString.equals("SCREENER_DIAL")) {
				logger.log(Level.INFO, "Initializing panel info");
				callerInfo.initialize();
				if (conference.busyAll)
				    callerInfo.setBusy();
			    }
			}
		    }

		    // Remove any special calls that are invalid
		    ArrayList<SpecialCall> callsToRemove = new ArrayList<SpecialCall>();
		    // Special calls whose callId no longer appears on any line are removed; nothing is
		    // echoed for CALLINFO.
		    synchronized (specialCalls) {
			for (SpecialCall specialCall : specialCalls) {
			    if (!isCallAlive(callerInfoList, specialCall.callId))
				callsToRemove.add(specialCall);
			}
			for (SpecialCall specialCall : callsToRemove) {
			    specialCalls.remove(specialCall);
			}
		    }
		}
		return;
	    }

	    // These are all of the other client things . . . echo
	    if (tokens[0].equalsIgnoreCase("CALLELAPSEDTIME")) {
		// Updates the stored elapsed time of one line and is not echoed.
		int callerPanelId = Integer.parseInt(tokens[1]);
		CallerInfo info = callerPanelId < callerInfoList.size() ? callerInfoList.get(callerPanelId) : null;
		if (info == null) {
		    logger.log(Level.INFO, "Can't find caller panel!");
		    return;
		}
		info.elapsedTime = Long.parseLong(tokens[2]);
		return;
	    }	    

	    if (tokens[0].equalsIgnoreCase("CALLERINFO")) {
		int callerPanelId = Integer.parseInt(tokens[1]);
		// The field order matches getCallerInfoString, so a stored line can be sent back in the
		// same form.
		CallerInfo info = new CallerInfo(tokens[2], // state
						 tokens[3], // lineId
						 tokens[4], // callId
						 tokens[5], // name
						 tokens[6], // location
						 tokens[7], // topic
						 tokens[8].equalsIgnoreCase("true"), // blackListed
						 tokens[9], // phoneNumber
						 Long.parseLong(tokens[10]), // startTime
						 Integer.parseInt(tokens[11]), // volume
						 tokens[12].equalsIgnoreCase("true"), // isBusy
						 tokens[13]
						 );
		synchronized (callerInfoList) {
		    if (callerPanelId >= callerInfoList.size()) {
			logger.log(Level.SEVERE, "callerPanelIndex is out of range!");
			return;
		    }
		    // The sender's panel replaces the stored line whole; an index past the end is dropped
		    // with no echo.
		    callerInfoList.set(callerPanelId, info);
		}
		echo(line);
		return;
	    }
	    
	    if (line.startsWith("CALLERINFOREQUEST")) {
		synchronized (callerInfoList) {
		    int callerPanelId = Integer.parseInt(tokens[1]);
		    if (callerPanelId >= callerInfoList.size()) {
			logger.log(Level.SEVERE, "callerPanelIndex is out of range! " + callerPanelId);
			return;
		    }
		    // The reply is built from server state and goes only to the asking connection.
		    CallerInfo callerInfo = callerInfoList.get(callerPanelId);
		    line = getCallerInfoString(callerPanelId, callerInfo);
		}
		echo(this, line, true);
		return;
	    }

	    if (tokens[0].equals("SPECIALCALL")) {
		synchronized (specialCalls) {
		    // Field 2 must name a SpecialCall.Type, otherwise valueOf throws and run() sends a
		    // shutdown notice; field 3 true adds the call, anything else removes it.
		    SpecialCall specialCall = 
			new SpecialCall(tokens[1], SpecialCall.Type.valueOf(tokens[2]));

		    // There shouldn't be too many special calls so loop
		    // through to make sure we don't have this one yet
		    if (tokens[3].equalsIgnoreCase("true")) {
			// Adding is skipped when the callId is already listed, so repeats do not build up.
			if (findSpecialCall(specialCall.callId) == null)
			    specialCalls.add(specialCall);
		    }
		    else {
			removeSpecialCall(tokens[1]);
		    }
		}
		echo(this, line, false);
		return;
	    }

	    if (tokens[0].equals("ADD_PHONE_BOOK_ENTRY")) {
		// Field order depends on the sender's version: newer clients send name, phone, location
		// and blacklisted; older ones send the phone number at field 5 and location at field 2.
		if (Version.compare(clientVersion, "2.0.2") >= 0)
		    PhoneBookManager.addPhoneBookEntry(conferenceId,
						       new PhoneBookEntry(tokens[1], // name
									  tokens[2], // phoneNumber
									  tokens[3], // location
									  tokens[4].equals("true") // blackListed
									  ));
		else
		    PhoneBookManager.addPhoneBookEntry(conferenceId,
						       new PhoneBookEntry(tokens[1], // name
									  tokens[5], // phoneNumber
									  tokens[2], // location
									  tokens[4].equals("true") // blackListed
									  ));
		// The conference id is appended again, so the relayed line carries it twice at the end.
		echo(line + "`" + conferenceId);
		return;
	    }

	    if (tokens[0].equals("CALL_LOG_REQUEST")) {
		// Runs in its own thread so a long call log does not stop this connection's reads.
		new CallLogSender(false);
		return;
	    }

	    if (tokens[0].equals("ADD_CALL_LOG_ENTRY")) {
		// Lines from clients older than 2.0.3 are ignored and not echoed.
		if (Version.compare(clientVersion, "2.0.3") < 0)return;
		logger.log(Level.INFO, "ADD_CALL_LOG_ENTRY: " + tokens[1] + tokens[2] + " " + tokens[3] + " " + tokens[4] + " " + tokens[5]);
		PhoneBookManager.addCallLogEntry(conferenceId,
						 new CallLogEntry(tokens[1], // name
								  tokens[2], // phone number
								  tokens[3], // location
								  tokens[4].equals("true"), // blacklisted
								  tokens[5], // topic
								  tokens[6].equals("true"), // incoming call
								  tokens[7], // start time
								  tokens[8] // duration
								  ));
		echo(line);
		return;
	    }

	    if (tokens[0].equals("REMOVE_PHONE_BOOK_ENTRY")) {
		String phoneNumber = null;
		if (tokens.length >= 3)
		    phoneNumber = tokens[2];
		PhoneBookManager.removePhoneBookEntry(conferenceId,
						      tokens[1],
						      phoneNumber);
		echo(line);
		return;
	    }

	    // The setters for these settings store or apply the value on the server before the line is
	    // relayed unchanged.
	    if (tokens[0].equals("BUSYALL")) {
		conference.setBusyAll(tokens[1].equalsIgnoreCase("true"));
		echo(line);
		return;
	    }

	    if (tokens[0].equals("AUTOAIR")) {
		conference.setAutoAir(tokens[1].equalsIgnoreCase("true"));
		echo(line);
		return;
	    }
	    
	    if (tokens[0].equals("AUTOHOLD")) {
		conference.setAutoHold(tokens[1].equalsIgnoreCase("true"));
		echo(line);
		return;
	    }
	    
	    if (tokens[0].equals("RECORD_CONFERENCE")) {
		conference.setRecordConference(tokens[1].equalsIgnoreCase("true"));
		echo(line);
		return;
	    }
	    
	    if (tokens[0].equals("MONITORVOLUME")) {
		conference.setAirMonitorVolume(Integer.parseInt(tokens[1]));
		echo(line);
		return;
	    }
	    
	    if (tokens[0].equals("CONFIGURATION_INFO")) {
		boolean autoConference = false;
		// Field 9 is optional and autoConference stays false without it.
		if (tokens.length >= 10)
		    autoConference = tokens[9].equalsIgnoreCase("true");
		configurationInfo =
		    new ConfigurationInfo(tokens[1], tokens[2],
					  tokens[3].equalsIgnoreCase("true"),
					  tokens[4].equalsIgnoreCase("true"),
					  tokens[5].equalsIgnoreCase("true"),
					  tokens[6].equalsIgnoreCase("true"),
					  tokens[7].equalsIgnoreCase("true"),
					  tokens[8].equalsIgnoreCase("true"),
					  autoConference
					  );
		echo(line);
		return;
	    }
	    
	    if (tokens[0].equals("CONFIGURATION_INFO_REQUEST")) {
		// No reply is sent until some client has sent CONFIGURATION_INFO; the reply sends auto air
		// and auto hold as false and the conference's real values follow in separate lines.
		if (configurationInfo != null) {
		    write("CONFIGURATION_INFO`" +
			 configurationInfo.mainId + "`" + 
			 configurationInfo.guestId + "`" +
			 "false`false`" +
			 (configurationInfo.allowTalkback ? "true" : "false") + "`" +
			 (configurationInfo.allowTalkbackToDJ ? "true" : "false") + "`" +
			 (configurationInfo.allowTalkbackToHQ ? "true" : "false") + "`" +
			 (configurationInfo.allowTalkbackToLQ ? "true" : "false") + "`" +
			 (configurationInfo.autoConference ? "true" : "false")
			 );
		    write("AUTOAIR`" + conference.autoAir);
		    write("AUTOHOLD`" + conference.autoHold);
		}
		return;
	    }

	    // Any line not matched above is relayed unchanged to the other connections of the
	    // conference.
	    logger.log(Level.INFO, "ECHOING LINE: " + line);
	    // ECHO everything else
	    echo(line);
	}

	/**
	 * Handle debugging commands.
	 *
	 * @param line
	 */
	private void handleCommand(String line)
	{
	    // Handles COMMAND lines in two roles: a connection without a callId is a debug client that
	    // first attaches to a target, and a conference client's command is answered to every
	    // member.
	    logger.log(Level.INFO, "Got command: " + line);
	    String[] tokens = line.split("`");
	    // A bare COMMAND with no fields does nothing.
	    if (tokens.length == 1) {
		logger.log(Level.INFO, "Missing command");
		return;
	    }

	    if (callId != null) {
		// The command comes from a client, so drop the last field
		int ix = line.lastIndexOf("`");
		if (ix >= 0)
		    line = line.substring(0, ix);
	    }

	    // Results add a suffix to the command line, for example COMMAND`mute gives
	    // COMMAND`mute`SUCCESS.
	    String success = 
		line + "`SUCCESS";
	    String error = 
		line + "`ERROR`";
	    String fatal = 
		line + "`FATAL`";

	    // A debug client is marked connected and active here so writes reach it and the watchdog
	    // leaves it alone.
	    if (callId == null) {
		connected = true;
		messageReceived = true;
		if (debugeeConnection == null) {
		    // The first command must be connect=conference:callId; for example
		    // COMMAND`connect=studio:DJ1 looks for a connection in studio whose callId contains
		    // DJ1.
		    tokens = tokens[1].split("=");
		    if (!tokens[0].equals("connect")) {
			echo(this, fatal + "First command must be 'connect'", true);
			disconnect();
			return;
		    }
		    tokens = tokens[1].split(":");
		    if (tokens.length < 2) {
			echo(this, fatal + "Missing connect values", true);
			disconnect();
			return;
		    }

		    String conferenceId = tokens[0];
		    // Uses findConnection's substring match on the callId.
		    debugeeConnection = findConnection(conferenceId, tokens[1]);

		    if (debugeeConnection == null) {
			echo(this, fatal + "Unable to find connection for " + tokens[0], true);
			disconnect();
			return;
		    }

		    // From now on this client gets copies of what is sent to its target.
		    debugeeConnection.addDebugConnection(this);
		    echo(this, success + "`" + debugeeConnection.toString(), true);
		    return;
		}
		else {
		    // Later commands from the debug client go to the target with the SUCCESS suffix and
		    // are copied to every debug client of that target.
		    debugeeConnection.write(success, true);
		    writeDebugConnections(success, debugeeConnection);
		    return;
		}
	    }

	    // A disconnected sender is logged, but the command is still sent to the conference.
	    if (!connected) {
		logger.log(Level.INFO, "Disconnected.  Ignoring command.");
	    }
	    ArrayList<Connection> connections = conference.connections();
	    if (connections == null) {
		logger.log(Level.SEVERE, "There are no connections");
		return;
	    }
	    // Every non-watchdog member, the sender included, gets the result, along with each
	    // member's debug clients.
	    synchronized (connections) {
		for (Connection connection : connections) {
		    if (!connection.isServerWatchdog()) {
			connection.write(success, true);
			writeDebugConnections(success, connection);
		    }
		}
	    }
	}

	/**
	 * Send the message to any debuggers that are connected to this debug connection
	 *
	 * @param s
	 * @param debugeeConnection
	 */
	private void writeDebugConnections(String s, Connection debugeeConnection)
	{
	    // The target's subscriber list is locked against debug clients joining or leaving during
	    // the loop.
	    ArrayList<Connection> debugConnections = debugeeConnection.getDebugConnections();
	    synchronized (debugConnections) {
		for (Connection debugConnection : debugConnections)
		    debugConnection.write(s, true);
	    }
	}

	/**
	 * An SMS request comes in as an HTTP GET.  We need to use the
	 * socket used for this connection to return an HTTP OK, then
	 * close the connection
	 */
	private void sendHttpOK()
	{
	    // A second stream over the same socket carries a minimal HTTP reply, then the connection
	    // is torn down.
	    DataOutputStream output;
	    try {
		output = new DataOutputStream(socket.getOutputStream());
	    }
	    catch (IOException e) {
		logger.log(Level.SEVERE, "Unable to get output stream for SMS: " + socket + " " + e.getMessage());
		return;
	    }
	    // The empty line ends the headers, and Connection close tells the sender no more follows.
	    String s = "HTTP/1.1 200 OK\nConnection: close\n\n";
	    logger.log(Level.INFO, "Sending HTTP OK to " + socket.getInetAddress() + ":" + socket.getPort());
	    try {
		synchronized (output) {
		    output.write(s.getBytes());
		}
	    }
	    catch (IOException e) {
		logger.log(Level.SEVERE, "Unable to reply to SMS: " + e.getMessage());
	    }
	    // Closing here makes the read loop fail on its next readLine and clean up; sendText still
	    // runs first with the line already read.
	    disconnect();
	}

	/**
	 * Process the request for an SMS message
	 *
	 * Request:
	 *
	 * GET /sms.php?to=<phone_number>&from=<phone_number>&message=<text> HTTP/1.0
	 *
	 * @param line
	 */
	private void sendText(String line)
	{
	    int ix;
	    // Strip off the HTTP part of the request
	    ix = line.indexOf("HTTP/");
	    // For example GET /sms.php?to=555&from=777&message=hi%20there HTTP/1.1 keeps only the part
	    // before HTTP/.
	    if (ix > 0)
		line = line.substring(0, ix);
	    String s = "http://foo.com/foo"; // Add a bogus host name so this parses
	    // A request without a query string is dropped.
	    ix = line.indexOf("?");
	    if (ix < 0) {
		logger.log(Level.SEVERE, "Invalid SMS message " + line);
		return;
	    }
	    // Only the text from the question mark on is appended, so getQuery returns just the
	    // parameters.
	    s += line.substring(ix);
	    URL url;
	    try {
		url = new URL(s);
	    }
	    catch (MalformedURLException e) {
		logger.log(Level.SEVERE, "Invalid SMS message " + line + " " + e.getMessage());
		return;
	    }
	    String from    = null;
	    String to      = null;
	    String message = null;

	    // Each pair is decoded as UTF-8, so %20 becomes a space, for example message=hi%20there
	    // gives hi there.
	    String query = url.getQuery();
	    String[] pairs = query.split("&");
	    for (int i = 0; i < pairs.length; i++) {
		String[] tokens = pairs[i].split("=");
		// Every pair must have exactly one equals sign, so a value holding an unescaped equals
		// sign drops the whole message.
		if (tokens.length != 2) {
		    logger.log(Level.SEVERE, "Invalid SMS message " + line);
		    return;
		}
		try {
		    // Only to, from and message are allowed; any other key drops the message.
		    if (tokens[0].equals("from")) {
			from = URLDecoder.decode(tokens[1], "UTF-8");
		    }
		    else if (tokens[0].equals("to")) {
			to = URLDecoder.decode(tokens[1], "UTF-8");
		    }
		    else if (tokens[0].equals("message")) {
			message = URLDecoder.decode(tokens[1], "UTF-8");
		    }
		    else {
			logger.log(Level.SEVERE, "Invalid SMS message " + line);
			return;
		    }
		} catch (UnsupportedEncodingException e) {
		    logger.log(Level.SEVERE, "Unable to decode SMS message " + line);
		}
	    }
	    // All three parameters are required.
	    if (from == null || to == null || message == null) {
		logger.log(Level.SEVERE, "Invalid SMS message " + line);
		return;
	    }

	    Conference conference;
	    // The to number must match exactly a number registered by PHONE_NUMBER.
	    synchronized (phoneNumbers) {
		conference = phoneNumbers.get(to);
	    }
	    if (conference == null) {
		logger.log(Level.SEVERE, "Can't find conference for " + to);
		return;
	    }

	    // For example from 777 with text hi gives CHAT``777::hi, with no conference id field.
	    s = "CHAT``" + from + "::" + message;
	    ArrayList<Connection> connections = conference.connections();
	    synchronized (connections) {
		logger.log(Level.INFO, "Number of connections " + connections.size());
		for (Connection connection : connections) {
		    // Connected members get the text; others are skipped and logged.
		    if (!connection.connected) {
			logger.log(Level.INFO, "Skipping " + connection);
			continue;
		    }
		    logger.log(Level.INFO, "Sending " + s + " to " + connection);
		    connection.write(s);
		}
	    }
	}

	private String findString(String line, String pattern)
	{
	    int ix;
	    // Returns the value after pattern up to the next ampersand, for example pattern from= in
	    // to=5&from=7 gives 7; null if the pattern is missing or nothing follows it.
	    if ((ix = line.indexOf(pattern)) < 0) {
		logger.log(Level.SEVERE, "Invalid SMS message:  " + line);
		return null;
	    }
	    if (line.length() < (ix + pattern.length() + 1)) {
		logger.log(Level.SEVERE, "Invalid SMS message:  " + line);
		return null;
	    }
	    line = line.substring(ix + pattern.length());
	    pattern = "&";
	    if ((ix = line.indexOf(pattern)) < 0)
		return line;
	    return line.substring(0, ix);
	}

	private String getCallerInfoString(int callerPanelId, CallerInfo info)
	{
	    // Produces a CALLERINFO line with the same field order CALLERINFO parsing expects; a null
	    // payload is sent as 0.
	    return "CALLERINFO`" + 
		callerPanelId + "`" +
		info.stateString + "`" +
		info.lineId + "`" +
		info.callId + "`" +
		info.name + "`" +
		info.location + "`" +
		info.topic + "`" +
		info.blackListed + "`" +
		info.phoneNumber + "`" +
		info.startTime + "`" +
		info.volume + "`" +
		(info.isBusy ? "true" : "false") + "`" +
		(info.payload == null ? "0" : info.payload);
	}

	/**
	 * Let the newly connected client know what's going on
	 *
	 * @param conference
	 */
	private void sendConnected(Conference conference)
	{
	    // Sent after the handshake: each connected member, including this one, gets the line
	    // count, the auto mode and this client's CONNECTED line; this client gets each other
	    // member's CONNECTED line and finally the special calls.
	    ArrayList<Connection> connections = conference.connections();
	    synchronized (connections) {
		logger.log(Level.INFO, "Number of connections " + connections.size());
		for (Connection connection : connections) {
		    logger.log(Level.INFO, "CONNECTION:  " + connection);
		    // This connection counts as connected, since connected() ran just before, so it also
		    // gets its own messages.
		    if (!connection.connected) {
			logger.log(Level.INFO, "Skipping " + connection);
			continue;
		    }

		    connection.write("NUMBER_OF_LINES`" + conference.numberOfLines());

		    // At most one auto mode is sent, auto hold first, since the two exclude each other.
		    if (conference.autoHold())
			connection.write("AUTOHOLD`true`" + conference.conferenceId);
		    else if (conference.autoAir())
			connection.write("AUTOAIR`true`" + conference.conferenceId);
		    
		    String s = getConnectedMessage(callId);

		    logger.log(Level.INFO, "Sending " + s + " to " + connection);
		    connection.write(s);

		    // The new client learns of every existing member; when the member is itself it gets
		    // the server version instead.
		    if (!connection.equals(this)) {
			s = getConnectedMessage(connection.callId);
			logger.log(Level.INFO, "Sending " + s + " to " + this);
			write(s);
		    }
		    else {
			write("SERVER_VERSION`" + serverVersion);
		    }

		    if (Version.compare(clientVersion, "2.0.3") >= 0) {
			if (Version.compare(clientVersion, "2.0.15") < 0) { // NUMBER_OF_LINES version
			}
		    }
		    // Clients newer than 2.0.6 get the phone book as separate ADD_PHONE_BOOK_ENTRY lines;
		    // older ones get it inside the CONNECTED line.
		    if (Version.compare(clientVersion, "2.0.6") > 0) {
			HashMap<String, PhoneBookEntry> phoneBookEntries = PhoneBookManager.getPhoneBookInfo(connection.conference.conferenceId);
			if (phoneBookEntries != null) {
			    PhoneBookEntry[] entries = phoneBookEntries.values().toArray(new PhoneBookEntry[0]);
			    for (int i = 0; i < entries.length; i++) {
				s = "ADD_PHONE_BOOK_ENTRY`";
				PhoneBookEntry entry = entries[i];
				logger.log(Level.INFO, "ENTRY::: " + entry);
				if (Version.compare(clientVersion, "2.0.2") >= 0)
				    s = s + entry.name + "`" + entry.phoneNumber + "`" + entry.location + "`" + entry.blackListed;
				else
				    s = s + entry.name + "`" + entry.location + "`" + entry.blackListed + "`" + entry.phoneNumber;
				connection.write(s + "`" + connection.conference.conferenceId);
			    }
			}
		    }
		}
	    }
	    // Sent only to the new connection.
	    sendSpecialCalls();
	}

	private String getConnectedMessage(String callId)
	{
	    String conferenceId = conference.getConferenceId();

	    // For example DJ1 in studio with busy-all off, no recording, volume 0, one DJ and no
	    // screeners gives CONNECTED`DJ1`false`false`0`CALLLOG:;PHONEBOOK:`1`0 for a newer client.
	    String s = "CONNECTED`" + 
		callId + "`" + 
		conference.busyAll() + 
		"`" + 
		conference.recordConference() + 
		"`" + 
		conference.airMonitorVolume() +
		"`CALLLOG:";

	    // Clients older than 1.0.10 get the same message without the recording flag.
	    if (clientVersion == null || Version.compare(clientVersion, "1.0.10") < 0)
		s = "CONNECTED`" + 
		    callId + "`" + 
		    conference.busyAll() + 
		    "`" + 
		    conference.airMonitorVolume() +
		    "`CALLLOG:";

	    s += ";PHONEBOOK:";

	    // Older clients get the phone book inside the CONNECTED message
	    if (clientVersion == null || Version.compare(clientVersion, "2.0.6") <= 0) {
		// In the inline phone book, entries are separated by a single quote and fields by plus
		// signs.
		HashMap<String, PhoneBookEntry> phoneBookEntries = PhoneBookManager.getPhoneBookInfo(conferenceId);
		if (phoneBookEntries != null) {
		    boolean firstTime = true;
		    PhoneBookEntry[] entries = phoneBookEntries.values().toArray(new PhoneBookEntry[0]);
		    for (int i = 0; i < entries.length; i++) {
			PhoneBookEntry entry = entries[i];
			if (firstTime)
			    firstTime = false;
			else
			    s += "'";
			// Clients from 2.0.2 on get name, phone, location, blacklisted; older ones get name,
			// location, an empty field, blacklisted, phone.
			if (Version.compare(clientVersion, "2.0.2") >= 0)
			    s += entry.name + "+" + entry.phoneNumber + "+" + entry.location + "+" + entry.blackListed;
			else
			    s += entry.name + "+" + entry.location + "++" + entry.blackListed + "+" + entry.phoneNumber;
		    }
		}
	    }

	    // The DJ and screener counts are the last two fields, after the phone book.
	    s += 
		"`" +
		conference.numberOfDJs() +
		"`" +
		conference.numberOfScreeners();

	    return s;
	}

	/**
	 * See if this id matches an active call
	 *
	 * @param callerInfoList
	 * @param callId
	 *
	 * @return
	 */
	private boolean isCallAlive(ArrayList<CallerInfo> callerInfoList, String callId)
	{
	    // Compares with the callId of every line, which may be null; the caller holds the list
	    // lock.
	    for (CallerInfo callerInfo : callerInfoList) {
		if (callId.equals(callerInfo.callId))
		    return true;
	    }
	    return false;
	}

	/**
	 * Send the special calls to this connection
	 */
	private void sendSpecialCalls()
	{
	    ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();
	    // An empty list sends nothing.
	    if (specialCalls.size() == 0) {
		logger.log(Level.INFO, "There are no special calls " + this);
		return;
	    }

	    String s = "SPECIALCALLLIST`";
	    synchronized (specialCalls) {
		for (int i = 0; i < specialCalls.size(); i++) {
		    if (i > 0)s += "`";
		    SpecialCall specialCall = specialCalls.get(i);
		    // Pairs of callId and type follow one another, for example
		    // SPECIALCALLLIST`c1`TYPE`c2`TYPE.
		    s += specialCall.callId + "`" + specialCall.type;
		}
	    }
	    logger.log(Level.INFO, "Sending " + s);
	    write(s);
	}

	/**
	 * Echo what the client sent to everyone except themselves
	 *
	 * @param line
	 */
	private void echo(String line)
	{
	    // Relays to every other member of this conference.
	    echo(this, line);
	}

	/**
	 * Echo what the client sent to everyone except the sender
	 *
	 * @param connection
	 * @param line
	 */
	private void echo(Connection connection, String line)
	{
	    echo(connection, line, false);
	}

	/**
	 * Either reply with the line to this connection or send it to
	 * every other connection in the conference.
	 *
	 * @param connection
	 * @param line
	 * @param reply
	 */
	private void echo(Connection connection, String line, boolean reply)
	{
	    // The reply path writes to this connection; the connection argument only appears in the
	    // log.
	    if (reply) {
		logger.log(Level.INFO, "Sending to " + connection + ": " + line);
		write(line);
	    }
	    else {
		// Takes the conferences lock and then the list lock, the same order as disconnect() and
		// the info dump, so they cannot deadlock.
		synchronized (conferences) {
		    if (conference == null) {
			logger.log(Level.WARNING, "Conference is null!");
			return;
		    }
		    ArrayList<Connection> connections = conference.connections();
		    if (connections == null) {
			logger.log(Level.WARNING, "Client hasn't sent CONNECTED message yet!");
			return;
		    }

		    synchronized (connections) {
			for (Connection c : connections) {
			    // The given connection is skipped; members not yet connected drop the line inside
			    // write().
			    if (!c.equals(connection)) {
				logger.log(Level.INFO, "Sending to " + c + ": " + line);
				c.write(line);
			    }
			}
		    }
		}
	    }
	}

	/**
	 * Return readable string for the socket
	 *
	 * @param socket
	 *
	 * @return
	 */
	private String getSocketAddress(Socket socket)
	{
	    // Shown as address:port, or a marker text once closeSocket has cleared the socket.
	    String s = null;
	    if (socket == null)
		s = "socket is null";
	    else {
		s = socket.getInetAddress().toString();
		s += ":" + socket.getPort();
	    }
	    return s;
	}

	public String toString()
	{
	    String s = getSocketAddress(socket);
	    String c = null;

	    if (conference == null) {
		c = "conference is null";
	    }
	    else
		c = conference.conferenceId;
	    String os = osName;
	    if (os == null)
		os = "Unknown client OS";

	    return
		s + 
		":" + 
		callId + 
		":" + 
		c + 
		":" + 
		connected +
		":Client Version " + clientVersion +
		":" + os;
	}
    }

    /**
     * Holds the last CONFIGURATION_INFO fields; CONFIGURATION_INFO_REQUEST sends them back, though
     * its reply writes false for the auto air and auto hold fields.
     */
    class ConfigurationInfo {
	public String  mainId;
	public String  guestId;
	public boolean autoAir;
	public boolean autoHold;
	public boolean allowTalkback;
	public boolean allowTalkbackToDJ;
	public boolean allowTalkbackToHQ;
	public boolean allowTalkbackToLQ;
	public boolean autoConference;

	/**
	 * Field values come straight from tokens 1 to 9 of the line, in this order.
	 */
	public ConfigurationInfo(String mainId, 
				 String guestId, 
				 boolean autoAir,
				 boolean autoHold,
				 boolean allowTalkback,
				 boolean allowTalkbackToDJ,
				 boolean allowTalkbackToHQ,
				 boolean allowTalkbackToLQ,
				 boolean autoConference
				 )
	{
	    this.mainId = mainId;
	    this.guestId = guestId;
	    this.autoAir = autoAir;
	    this.autoHold = autoHold;
	    this.allowTalkback = allowTalkback;
	    this.allowTalkbackToDJ = allowTalkbackToDJ;
	    this.allowTalkbackToHQ = allowTalkbackToHQ;
	    this.allowTalkbackToLQ = allowTalkbackToLQ;
	    this.autoConference = autoConference;
	}
    }
}
