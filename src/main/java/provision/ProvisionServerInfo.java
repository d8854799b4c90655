/*
 * Creates a timestamped log file, attaches a file handler for it to the root logger, and then
 * fetches a list of server location lines over HTTP. The constructor sets up logging first, so
 * every later message from this class and the rest of the program reaches the new file.
 * getProvisionInfo takes either a system property override or a fixed list of candidate URLs and
 * tries each one in order. It adds a default path when a URL has none and returns the first result
 * that handleURL produces. handleURL reports every failure as a ParseException, so the caller logs
 * it and moves on to the next candidate.
 */
package provision;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
 *
 * ProvisionServerInfo
 *
 * ** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */
public class ProvisionServerInfo {
    /**
     * Directory name created under the user's home directory to hold log files; setupLogger falls
     * back to another directory when this one can't be written.
     */
    private static final String LOG_DIR = "BackboneTalkClientLogs";
    private static final Logger logger = Logger.getLogger(ProvisionServerInfo.class.getName());

    private static void log(final String msg) {
        logger.log(Level.INFO, msg);
    }

    /**
     * Static, so it is shared by all instances and set again by each construction to the
     * home-based directory path, even when that directory proved unwritable and the log file went
     * elsewhere; null until the first instance is created.
     */
    private static String logPath;

    public static String getLogPath() {
        return logPath;
    }


    /** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
     * Constructor
     *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */
    public ProvisionServerInfo() {
        // Logging is set up before the version lines are written, so those lines already reach the
        // new file handler.
        setupLogger();
        log("Java version: " + System.getProperty("java.version"));
        log("Java home: " + System.getProperty("java.home"));
    }


    /** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
     * Setup java.util.logging.Logger for this class.
     *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */
    private void setupLogger() {
        // Log file name prefix
        String fileName = "ProvisionSystem-";

        // Date string
        Calendar cal = Calendar.getInstance();
        // Fields are appended without zero padding, so a minute of 7 appears as "7" and not "07",
        // and the name is unique only down to the second.
        String dateTime = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + "_";
        dateTime += cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
        dateTime += cal.get(Calendar.DAY_OF_MONTH) + "-";
        dateTime += cal.get(Calendar.HOUR_OF_DAY) + "_";
        dateTime += cal.get(Calendar.MINUTE) + "_";
        dateTime += cal.get(Calendar.SECOND);

        fileName += dateTime;

        // Build log directory path in user's home directory
        String userHome = System.getProperty("user.home");
        logPath = userHome + File.separator + LOG_DIR;

        // Try creating log directory in user's home directory
        File dir = new File(logPath);
        // The return value of mkdir is ignored because the directory may already exist; the checks
        // that follow decide whether it can be used.
        dir.mkdir(); // ignore result
        // Existence, type and write permission are all checked, since mkdir can fail and the path
        // may name a plain file.
        if (!(dir.exists() && dir.isDirectory() && dir.canWrite())) {
            log("Directory isn't writable: " + dir.getAbsolutePath() + ". Trying /tmp");

            // Failing that, try writing to /tmp/
            dir = new File("/tmp");
        }

        // Create the log file in the chosen directory. If that fails,
        // create a temporary file at the default location.
        File f = null;
        // ok stays false when the directory is unusable or createNewFile throws, which sends
        // control to the temp-file fallback below.
        boolean ok = false;
        if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
            String tmpDir = dir.getAbsolutePath();
            f = new File(tmpDir + File.separator+ fileName + ".log");
            try {
                log("Trying to create Log file " + f.getAbsolutePath());
                // createNewFile returns false if the file already exists; that still counts as
                // success here.
                f.createNewFile();
                ok = true;
            } catch (IOException e) {
                log("Unable to create log file: " + e.getMessage());
            }
        } else {
            log("Log directory is not writable:  " +  dir.getAbsolutePath() + " Creating temporary file.");
        }

        if (!ok) {
            try {
// Create temporary file for logging output
                f = File.createTempFile(fileName, ".log");
                log("Created log file: " + f.getAbsolutePath());
            } catch (IOException e) {
                log("Unable to create temp file for log: " + e.getMessage());
                // If no log file can be created at all, the whole process stops with status 1.
                System.exit(1);
            }
        }

// Find the root logger
        Logger rootLogger = logger;
        // Walks up the parent chain to the top logger, so the handler receives records from every
        // logger, including the one in ProvisionSystem.
        Logger l = logger;
        while ((l = l.getParent()) != null) {
            rootLogger = l; // get root logger
        }
        try {
            // A FileHandler built from a single path and no append flag starts the file empty
            // rather than adding to it.
            FileHandler fh = new FileHandler(f.getAbsolutePath());
            fh.setFormatter(new SimpleFormatter());
            rootLogger.addHandler(fh);
        } catch (IOException e) {
            log("Unable to create FileHandler for logging:  " + e.getMessage());
        }
    }


    /** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
     * URLs to try getting provision server address from
     *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */

    private static ArrayList<String> urls = new ArrayList<>();

    static {
        // Candidate sources, tried in this order; used only when the system property is unset or
        // empty.
        urls.add("http://provisioning.example");
        urls.add("http://203.0.113.10");
        urls.add("http://203.0.113.11");
        urls.add("http://203.0.113.12");
        urls.add("http://203.0.113.13");
    }


    /** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
     * Get provision information from internet
     *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */
    public String[] getProvisionInfo() {
        // A non-empty provision.server.URL property replaces the whole list with its single value.
        String serverURL = System.getProperty("provision.server.URL");
        for (String s : serverURL != null && serverURL.length() > 0 ? Collections.singletonList(serverURL) : urls) {
            URL url;

            log("getConfigurationInfo:  " + s);
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                log("Invalid url: " + s);
                continue;
            }

            // Does URL have a path component ("file name")? If not, add the default path.
            String fileName = url.getFile();
            if (fileName == null || fileName.length() == 0)
                s += "/BackboneTalk/CustomerConfig/ServerLocations";

            try {
                // Returns at the first candidate whose content can be read, even if filtering
                // leaves no lines.
                return handleURL(s);
            } catch (ParseException e) {
                log(e.getMessage());
            }
        }
        log("Unable to find ServerLocations!");
        // An empty array, not null, signals that no candidate worked.
        return new String[0];
    }


    /** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
     * Read the URL content and return its non-comment lines
     *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */
    private String[] handleURL(String urlString) throws ParseException {
        log("Trying URL: " + urlString);
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // Every failure becomes a ParseException with offset 0, so getProvisionInfo can treat
            // them all alike and try the next URL.
            throw new ParseException("Malformed URL!", 0);
        }
        InputStream in;
        try {
            in = url.openStream();
        } catch (Exception e) {
            throw new ParseException("Unable to open URL " + url + ": " + e.getMessage(), 0);
        }

        byte[] data;
        // try-with-resources on the existing variable closes the stream once reading ends, on
        // success or on failure.
        try (in) {
            // Read to the end of the data: what is available at first may be only a part of it
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new ParseException("Unable to read data at " + url, 0);
        }
        // Zero bytes counts as a failure, so the caller moves on to the next candidate.
        if (data.length == 0)
            throw new ParseException("No data available at " + url, 0);

        // Decoded with the platform default charset; with CRLF content, each line keeps a trailing
        // '\r'.
        String[] tokens = new String(data).split("\n");

        ArrayList<String> args = new ArrayList<>();

        log("Using provision information from " + url);
        log(new String(data));

        for (int i = 0; i < tokens.length; i++) {
            // Empty lines and lines whose first character is '#' are skipped; a line with leading
            // spaces before '#' is kept, and "  # x" becomes "  ".
            if (tokens[i].length() > 0 && !tokens[i].startsWith("#")) {
                // ix can't be 0 here, because lines starting with '#' were already skipped; for
                // "host:5079 # main" the result is "host:5079 ", trailing space included.
                int ix = tokens[i].indexOf("#");
                if (ix > 0)
                    tokens[i] = tokens[i].substring(0, ix);
                args.add(tokens[i]);
            }
        }
        return args.toArray(new String[0]);
    }


} // end of ProvisionServerInfo
