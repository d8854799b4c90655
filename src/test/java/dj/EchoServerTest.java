/*
 * Runs one EchoServer for the whole class and drives it with socket clients. Each test joins a
 * conference whose name carries the RUN suffix, so tests that share the server do not see each
 * other's state. Messages are backquote-separated fields, most ending with the conference id. The
 * tests check what the server relays to other members, what it keeps per conference, and what it
 * hands to clients that join later.
 */
package dj;

import dj.TestServers.Client;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What a running EchoServer does, driven by clients on sockets
 */
public class EchoServerTest extends TestServers {
    /**
     * The start time in milliseconds written in base 36, so each run uses conference names it has
     * not used before.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static int port;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServers.freePort();
        server = TestServers.start("dj.EchoServer", port - 1, "-Decho.server.SERVER_PORT=" + port,
            "-Decho.server.ALLOW_DUPLICATE_SHUTDOWN=true");
    }

    @AfterClass
    public static void stopServer() {
        TestServers.stop(server);
    }

    private Client join(String callId, String version, String conference) throws Exception {
        // The fifth field is true only for call ids that start with SCREENER. Waiting for
        // SERVER_VERSION, which comes after NUMBER_OF_LINES and CONNECTED, means the join is
        // complete.
        Client client = connect(port).send("CONNECTED`" + callId + "`" + version + "`2026-12-01`" + callId.startsWith("SCREENER") + "`" + conference);
        client.expect("SERVER_VERSION`");
        return client;
    }

    @Test
    public void joinAnnouncesMembersAndLeaving() throws Exception {
        String conference = "join" + RUN;
        Client dj = connect(port).send("CONNECTED`DJ1`2.0.20`2026-12-01`false`" + conference);
        assertEquals("NUMBER_OF_LINES`6", dj.expect("NUMBER_OF_LINES"));
        // The two trailing numbers are 1 and 0 here; they become 1 and 1 once SCREENER1 joins.
        assertEquals("CONNECTED`DJ1`false`false`0`CALLLOG:;PHONEBOOK:`1`0", dj.expect("CONNECTED"));
        assertEquals("SERVER_VERSION`" + Version.getVersion(), dj.expect("SERVER_VERSION"));
        Client screener = join("SCREENER1", "2.0.20", conference);
        assertEquals("CONNECTED`SCREENER1`false`false`0`CALLLOG:;PHONEBOOK:`1`1", dj.expect("CONNECTED"));
        // A line the screener was dialing goes back to idle when the screener leaves
        screener.send("CALLERINFO`2`SCREENER_DIAL`line3`call3`Bob`Chicago`Sports`false`5553334444`1700000000`5`false`0`" + conference);
        dj.expect("CALLERINFO`2`SCREENER_DIAL");
        screener.close();
        // The counts go back to 1 and 0 once the screener has gone.
        assertEquals("DISCONNECTED`SCREENER1`" + conference + "`1`0", dj.expect("DISCONNECTED"));
        assertTrue(dj.expect("CALLERINFO`2").startsWith("CALLERINFO`2`IDLE`"));
    }

    @Test
    public void duplicateCallIdIsRefused() throws Exception {
        String conference = "duplicate" + RUN;
        Client first = join("DJ1", "2.0.20", conference);
        Client second = connect(port).send("CONNECTED`DJ1`2.0.20`2026-12-01`false`" + conference);
        // A second client that claims DJ1 in the same conference is refused with DUPLICATE, and
        // the client that already holds DJ1 gets SHUTDOWN_REQUEST.
        assertEquals("DUPLICATE`DJ1", second.expect("DUPLICATE"));
        assertEquals("SHUTDOWN_REQUEST`DJ1", first.expect("SHUTDOWN_REQUEST"));
    }

    @Test
    public void linesAreKeptAnsweredAndEchoed() throws Exception {
        String conference = "lines" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        String info = "CALLERINFO`1`RINGING`line2`call7`Jane`Boston`Weather`false`5551112222`1700000000`5`false`0";
        screener.send(info + "`" + conference);
        assertEquals(info + "`" + conference, dj.expect("CALLERINFO"));
        screener.send("CALLERINFO`6`RINGING`line7`call8`Bob`Chicago`Sports`false`5553334444`1700000000`5`false`0`" + conference);
        dj.send("CALLELAPSEDTIME`1`42`" + conference).send("HOLD`line2`" + conference);
        assertEquals("HOLD`line2`" + conference, screener.expect("HOLD"));
        dj.send("CALLERINFOREQUEST`1`" + conference);
        assertEquals(info, dj.expect("CALLERINFO"));
        dj.expectNone("CALLERINFO`6", 1);
    }

    @Test
    public void callInfoPrunesDeadCallsAndTheirSpecialCalls() throws Exception {
        String conference = "prune" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        dj.send("CALLERINFO`0`ON_AIR`line1`call1`Jane`Boston`Weather`false`5551112222`1700000000`5`false`0`" + conference)
            .send("CALLERINFO`1`ON_HOLD`line2`call2`Bob`Chicago`Sports`false`5553334444`1700000000`5`false`0`" + conference)
            .send("CALLERINFO`2`STUDIO_DIAL`line3`call3`Ann`Denver`News`false`5556667777`1700000000`5`false`0`" + conference)
            .send("SPECIALCALL`call2`SCREENER_DIAL`true`" + conference)
            .send("CALLINFO`6`call1`" + conference);
        // The answers come back in request order, which the three expects below rely on.
        for (int line = 0; line < 3; line++) {
            dj.send("CALLERINFOREQUEST`" + line + "`" + conference);
        }
        assertTrue(dj.expect("CALLERINFO`0").startsWith("CALLERINFO`0`ON_AIR`line1`call1`"));
        assertTrue(dj.expect("CALLERINFO`1").startsWith("CALLERINFO`1`IDLE`"));
        assertTrue(dj.expect("CALLERINFO`2").startsWith("CALLERINFO`2`STUDIO_DIAL`line3`call3`"));
        join("DJ2", "2.0.20", conference).expectNone("SPECIALCALLLIST", 1);
    }

    @Test
    public void numberOfLinesGrowsShrinksAndIsKept() throws Exception {
        String conference = "numberOfLines" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        dj.send("NUMBER_OF_LINES`8`" + conference);
        // The sender gets the change back as well, and so does the screener.
        assertEquals("NUMBER_OF_LINES`8`" + conference, dj.expect("NUMBER_OF_LINES`8"));
        assertEquals("NUMBER_OF_LINES`8`" + conference, screener.expect("NUMBER_OF_LINES"));
        // A line in use can't be removed
        dj.send("CALLERINFO`4`ON_AIR`line5`call5`Jane`Boston`Weather`false`5551112222`1700000000`5`false`0`" + conference)
            .send("NUMBER_OF_LINES`2`" + conference);
        assertEquals("NUMBER_OF_LINES`5`" + conference, dj.expect("NUMBER_OF_LINES"));
        dj.send("CALLERINFO`4`IDLE`line5`null`null`null`null`false`null`0`0`false`0`" + conference)
            .send("NUMBER_OF_LINES`3`" + conference);
        assertEquals("NUMBER_OF_LINES`3`" + conference, dj.expect("NUMBER_OF_LINES"));
        dj.close();
        screener.close();
        screener.expect("<closed>");
        // Gives the server a moment to handle both closes before the rejoin.
        Thread.sleep(500);
        // The conference had no members left, and it still reports 3 lines to the first client
        // that rejoins.
        assertEquals("NUMBER_OF_LINES`3", connect(port).send("CONNECTED`DJ1`2.0.20`2026-12-01`false`" + conference).expect("NUMBER_OF_LINES"));
    }

    @Test
    public void conferenceSettingsGoToNewcomers() throws Exception {
        String conference = "settings" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        dj.send("BUSYALL`true`" + conference).send("RECORD_CONFERENCE`true`" + conference)
            .send("MONITORVOLUME`7`" + conference).send("AUTOAIR`true`" + conference);
        // AUTOAIR was sent last of the four settings, so seeing it at the screener shows the DJ's
        // earlier messages have been handled.
        assertEquals("AUTOAIR`true`" + conference, screener.expect("AUTOAIR"));
        String configuration = "CONFIGURATION_INFO`main`guest`false`false`true`true`false`false`true";
        dj.send(configuration + "`" + conference);
        assertEquals(configuration + "`" + conference, screener.expect("CONFIGURATION_INFO"));

        Client newcomer = connect(port).send("CONNECTED`DJ2`2.0.20`2026-12-01`false`" + conference);
        assertEquals("AUTOAIR`true`" + conference, newcomer.expect("AUTOAIR"));
        // The newcomer gets AUTOAIR before its CONNECTED. The true, true, 7 fields follow the
        // order in which the info dump lists busyAll, recordConference and airMonitorVolume.
        assertEquals("CONNECTED`DJ2`true`true`7`CALLLOG:;PHONEBOOK:`2`1", newcomer.expect("CONNECTED`DJ2"));
        newcomer.send("CALLERINFOREQUEST`0`" + conference).send("CONFIGURATION_INFO_REQUEST`" + conference);
        // BUSYALL also shows in a line's answer: the field before the last is true.
        assertTrue(newcomer.expect("CALLERINFO").endsWith("`true`0"));
        // The configuration request is answered with the stored line without its conference, and
        // then with AUTOAIR and AUTOHOLD lines.
        assertEquals(configuration, newcomer.expect("CONFIGURATION_INFO"));
        assertEquals("AUTOAIR`true", newcomer.expect("AUTOAIR"));
        assertEquals("AUTOHOLD`false", newcomer.expect("AUTOHOLD"));
    }

    @Test
    public void phoneBookIsKeptAndGivenToNewcomers() throws Exception {
        String conference = "phoneBook" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        dj.send("ADD_PHONE_BOOK_ENTRY`Jane`5551112222`Boston`false`" + conference)
            .send("ADD_PHONE_BOOK_ENTRY`Bob`5553334444`Chicago`true`" + conference)
            .send("ADD_PHONE_BOOK_ENTRY`Ann`5556667777`Denver`false`" + conference);
        // The relayed entry carries the conference twice: once as sent, and once more on the end.
        assertEquals("ADD_PHONE_BOOK_ENTRY`Jane`5551112222`Boston`false`" + conference + "`" + conference,
            screener.expect("ADD_PHONE_BOOK_ENTRY"));
        // A new client's line names the number, an old one's the name alone
        dj.send("REMOVE_PHONE_BOOK_ENTRY`Bob`5553334444`" + conference).send("REMOVE_PHONE_BOOK_ENTRY`Ann`" + conference);
        // The name-only removal is relayed as it was sent, with the conference in the number's
        // place.
        assertEquals("REMOVE_PHONE_BOOK_ENTRY`Ann`" + conference, screener.expect("REMOVE_PHONE_BOOK_ENTRY`Ann"));

        Client newcomer = join("DJ2", "2.0.20", conference);
        assertEquals("ADD_PHONE_BOOK_ENTRY`Jane`5551112222`Boston`false`" + conference, newcomer.expect("ADD_PHONE_BOOK_ENTRY"));
        // A current client gets the book as separate ADD_PHONE_BOOK_ENTRY lines, and only Jane is
        // left after both removals.
        newcomer.expectNone("ADD_PHONE_BOOK_ENTRY", 1);
        Client older = connect(port).send("CONNECTED`DJ3`2.0.5`2026-12-01`false`" + conference);
        // A client at 2.0.5 gets the book inside CONNECTED instead, each entry as
        // name+number+location+blacklisted.
        assertEquals("CONNECTED`DJ3`false`false`0`CALLLOG:;PHONEBOOK:Jane+5551112222+Boston+false`3`1", older.expect("CONNECTED`DJ3"));
    }

    @Test
    public void callLogIsKeptAndSentBack() throws Exception {
        String conference = "callLog" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        String jane = "ADD_CALL_LOG_ENTRY`Jane`5551112222`Boston`false`Weather`true`1700000000`125";
        String bob = "ADD_CALL_LOG_ENTRY`Bob`5553334444`Chicago`true`Sports`false`1700000300`45";
        dj.send(jane + "`" + conference).send(bob + "`" + conference);
        // Waiting for the relayed second entry shows both entries reached the server before the
        // screener's request.
        screener.expect(bob);
        screener.send("CALL_LOG_REQUEST`" + conference);
        assertEquals(jane, screener.expect("ADD_CALL_LOG_ENTRY"));
        // The log comes back in the order it was added, without the conference.
        assertEquals(bob, screener.expect("ADD_CALL_LOG_ENTRY"));
    }

    @Test
    public void specialCallsAreKeptAndListed() throws Exception {
        String conference = "specialCalls" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        dj.send("CALLERINFO`0`STUDIO_DIAL`line1`call5`Jane`Boston`Weather`false`5551112222`1700000000`5`false`0`" + conference)
            .send("SPECIALCALL`call5`STUDIO_DIAL`true`" + conference)
            .send("SPECIALCALL`call6`SCREENER_DIAL`true`" + conference)
            .send("SPECIALCALL`call6`SCREENER_DIAL`false`" + conference);
        assertEquals("SPECIALCALL`call5`STUDIO_DIAL`true`" + conference, screener.expect("SPECIALCALL"));
        // Adding call6 and then sending it with false removes it again; the removal is relayed as
        // well.
        screener.expect("SPECIALCALL`call6`SCREENER_DIAL`false");
        // A member that joins later gets a list with call5 alone.
        assertEquals("SPECIALCALLLIST`call5`STUDIO_DIAL", join("DJ2", "2.0.20", conference).expect("SPECIALCALLLIST"));
    }

    @Test
    public void textsReachTheConferenceOfTheirNumber() throws Exception {
        String conference = "texts" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        // The number is given with punctuation, while the text below names the bare digits
        // 5552223333. The CALLERINFO round trip shows PHONE_NUMBER was handled before the text
        // arrives.
        dj.send("PHONE_NUMBER`(555) 222-3333`" + conference).send("CALLERINFOREQUEST`0`" + conference).expect("CALLERINFO");
        // The text arrives as an HTTP GET line on the client port. In the CHAT it produces, the
        // sender field is empty, the sender number is joined to the message by two colons, and +
        // and %21 are decoded to a space and !.
        Client provider = connect(port).send("GET /sms.php?to=5552223333&from=5550001111&message=Hello+there%21 HTTP/1.1");
        assertEquals("HTTP/1.1 200 OK", provider.expect("HTTP/1.1"));
        assertEquals("CHAT``5550001111::Hello there!", dj.expect("CHAT"));
        assertEquals("CHAT``5550001111::Hello there!", screener.expect("CHAT"));
        // A request without a message still gets an HTTP answer, but no CHAT reaches the
        // conference.
        connect(port).send("GET /sms.php?to=5552223333&from=5550001111 HTTP/1.1").expect("HTTP/1.1");
        dj.expectNone("CHAT", 1);
    }

    @Test
    public void infoPortDumpsTheServer() throws Exception {
        String conference = "info" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        dj.send("CALLERINFO`0`STUDIO_DIAL`line1`call5`Jane`Boston`Weather`false`5551112222`1700000000`5`false`0`" + conference)
            .send("SPECIALCALL`call5`STUDIO_DIAL`true`" + conference).send("CALLERINFOREQUEST`0`" + conference).expect("CALLERINFO");
        // A client whose first line is ECHO; the dump below is expected to list a ServerWatchdog
        // socket.
        Client watchdog = connect(port).send("ECHO");
        assertEquals("ECHO", watchdog.expect("ECHO"));
        String dump;
        try (Socket info = new Socket("127.0.0.1", port - 1)) {
            // This server has no password, so the info port dumps at once on connect without
            // reading a line.
            dump = new String(info.getInputStream().readAllBytes());
        }
        assertTrue(dump, dump.contains(conference + ":  busyAll=false recordConference=false airMonitorVolume=0"));
        // Each client shows as caller id, conference, a true flag and its client version.
        assertTrue(dump, dump.contains(":DJ1:" + conference + ":true:Client Version 2.0.20"));
        assertTrue(dump, dump.contains("0: STUDIO_DIAL lineId=line1 callId=call5 name=Jane"));
        assertTrue(dump, dump.contains("Special Calls\n-------------\ncall5 STUDIO_DIAL"));
        assertTrue(dump, dump.contains("ServerWatchdog socket:"));
        assertTrue(dump, dump.contains("open socket(s)"));
    }

    @Test
    public void debuggersAndCommandsAndShutdownAll() throws Exception {
        String conference = "debug" + RUN;
        Client dj = join("DJ1", "2.0.20", conference);
        Client screener = join("SCREENER1", "2.0.20", conference);
        Client debugger = connect(port).send("COMMAND`connect=" + conference + ":DJ1");
        // A connection whose first line is COMMAND connect=conference:call id attaches to that
        // client, and the reply ends in SUCCESS.
        assertTrue(debugger.expect("COMMAND").startsWith("COMMAND`connect=" + conference + ":DJ1`SUCCESS`"));
        Client stranger = connect(port).send("COMMAND`status");
        // A connection whose first command is anything else gets FATAL and is closed.
        assertEquals("COMMAND`status`FATAL`First command must be 'connect'", stranger.expect("COMMAND"));
        stranger.expect("<closed>");

        dj.send("COMMAND`mute`" + conference);
        // A command from DJ1 reaches both the screener and the attached connection as COMMAND mute
        // SUCCESS, once each.
        assertEquals("COMMAND`mute`SUCCESS", screener.expect("COMMAND"));
        assertEquals("COMMAND`mute`SUCCESS", debugger.expect("COMMAND"));
        screener.expectNone("COMMAND", 1);
        debugger.expectNone("COMMAND", 0.2);

        // A text that names it is only echoed
        dj.send("CHAT`DJ1`No SHUTDOWNALL yet`" + conference);
        assertEquals("CHAT`DJ1`No SHUTDOWNALL yet`" + conference, screener.expect("CHAT"));
        dj.send("SHUTDOWNALL");
        // A bare SHUTDOWNALL sends SHUTDOWN_NOW with false to the other members, and the sender's
        // own connection is closed.
        assertEquals("SHUTDOWN_NOW`false`Shutdown All!", screener.expect("SHUTDOWN_NOW"));
        dj.expect("<closed>");
    }
}
