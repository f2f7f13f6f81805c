/*
 * Runs the SendDCStoppedMail main class end to end as a separate JVM and checks the mail it sends
 * and the files it leaves behind. The schema is loaded once per class through a shared static
 * connection. Each test then empties three AMDB tables, builds a fresh home with working/conf, and
 * opens a listening socket whose port goes into conf/AMServer.properties as the web port. A test
 * may insert monitors, then runs the program with working as its directory and inspects the log,
 * GreenMail's received messages and files under working.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs the program as a child process in a temp copy of the stand-in install (stubs/home),
 * against the AMDB database on the local MariaDB and GreenMail on port 3025.
 */
public class SendDCStoppedMailTest {

    /**
     * One hour in milliseconds, 3,600,000, used to offset NEXT_POLL epoch-millisecond values from
     * the current time.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Opened once in loadSchema and shared by every test; the URL names no database, so each query
     * qualifies its tables with AMDB.
     */
    private static Connection db;

    /**
     * A new GreenMail SMTP server starts for each test with authentication disabled, so
     * received-message counts only cover the current test.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private Path home;
    private Path working;
    private ServerSocket webServer;

    @BeforeClass
    public static void loadSchema() throws Exception {
        // allowMultiQueries=true lets the whole AMDB.sql script run in the single execute call
        // below.
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "root", "");
        db.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/sql/AMDB.sql"))));
    }

    @Before
    public void setUp() throws Exception {
        Statement stmt = db.createStatement();
        // Rows are deleted rather than the schema reloaded, so each test starts from empty tables
        // without repeating the DDL.
        for (String table : new String[]{"AM_ManagedObject", "AM_MONITOR_ERRORS", "AM_MAILSETTINGS"}) {
            stmt.execute("delete from AMDB." + table);
        }
        home = tmp.newFolder("home").toPath();
        working = home.resolve("working");
        Files.createDirectories(working.resolve("conf"));
        Files.createDirectories(home.resolve("conf"));
        // The program runs in working, so its relative path conf/database_params.conf resolves to
        // the copied working/conf/database_params.conf.
        for (String file : new String[]{"startApplicationsManager.sh", "working/conf/database_params.conf"}) {
            Files.copy(Paths.get("stubs/home", file), home.resolve(file), StandardCopyOption.COPY_ATTRIBUTES);
        }
        // Port 0 lets the OS choose a free port; the socket stays open, so the web port counts as
        // listening until a test or tearDown closes it.
        webServer = new ServerSocket(0);
        serverProps(webServer.getLocalPort(), false);
    }

    @After
    public void tearDown() throws Exception {
        webServer.close();
    }

    private void serverProps(int webPort, boolean mysqlCheck) throws Exception {
        Files.write(home.resolve("conf/AMServer.properties"),
                ("am.webserver.port=" + webPort + "\nam.mysqlport.check=" + mysqlCheck + "\n").getBytes());
    }

    /** Adds total monitors, the first stopped of them with their next poll two hours ago. */
    private void monitors(int total, int stopped) throws Exception {
        PreparedStatement errors = db.prepareStatement("insert into AMDB.AM_MONITOR_ERRORS (RESOURCEID,NEXT_POLL,ERROR_MESSAGE) values (?,?,'')");
        PreparedStatement objects = db.prepareStatement("insert into AMDB.AM_ManagedObject values (?,?,?,?)");
        // For monitors(10, 6), ids 1 to 6 get NEXT_POLL two hours in the past and ids 7 to 10 one
        // hour ahead; even ids are Apache and odd ids MySQL-DB.
        for (int id = 1; id <= total; id++) {
            errors.setLong(1, id);
            errors.setLong(2, System.currentTimeMillis() + (id <= stopped ? -2 * HOUR : HOUR));
            errors.executeUpdate();
            objects.setLong(1, id);
            objects.setString(2, "res" + id);
            objects.setString(3, "Mon" + id);
            objects.setString(4, id % 2 == 0 ? "Apache" : "MySQL-DB");
            objects.executeUpdate();
        }
    }

    /** Runs the program and gives its log. */
    private String run(String... args) throws Exception {
        // The first four slots hold the java binary, -cp, this JVM's class path and the main
        // class; the caller's args are copied from index 4.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "SendDCStoppedMail";
        System.arraycopy(args, 0, command, 4, args.length);
        // Console output is discarded because the result is read from SendDCStoppedMail.log in
        // working; the assertion fails the test if the process is still running after 60 seconds.
        Process process = new ProcessBuilder(command).directory(working.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(working.resolve("SendDCStoppedMail.log")));
    }

    private String runWithMailArgs(String restart) throws Exception {
        // The argument order is recipient, sender, restart flag, SMTP host and SMTP port.
        return run("to@localhost", "from@localhost", restart, "localhost", "" + ServerSetupTest.SMTP.getPort());
    }

    /** The plain-text part of the one mail received. */
    private String onlyMailText() throws Exception {
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        // Body part 0 is the plain-text alternative; the first test reads part 1 as the HTML one.
        return (String) ((MimeMultipart) mails[0].getContent()).getBodyPart(0).getContent();
    }

    @Test
    public void webPortWithNothingListeningSendsMail() throws Exception {
        // The port is read before closing, for the expected URL; the space after it in the check
        // stops a longer port number that merely starts with the same digits from matching.
        int port = webServer.getLocalPort();
        webServer.close();
        runWithMailArgs("false");
        String text = onlyMailText();
        assertTrue(text, text.contains("http://localhost:" + port + " ") && text.contains("is not running"));
        String html = (String) ((MimeMultipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(1).getContent();
        assertTrue(html, html.contains("is not running"));
    }

    @Test
    public void listeningWebPortAndNoStoppedMonitorSendNoMail() throws Exception {
        monitors(10, 0);
        String log = runWithMailArgs("false");
        assertTrue(log, log.contains("Data Collection Stopped for 0 Monitor(s)."));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void mailSettingsComeFromDatabaseWithoutHostPortArgs() throws Exception {
        // Without host and port arguments, the program can only reach GreenMail through this row.
        db.createStatement().execute("insert into AMDB.AM_MAILSETTINGS (ID,HOST,PORT,USERNAME,PASSWORD) values (1,'localhost',"
                + ServerSetupTest.SMTP.getPort() + ",'','')");
        webServer.close();
        run("to@localhost", "from@localhost");
        assertTrue(onlyMailText().contains("is not running"));
    }

    @Test
    public void malformedRecipientIsReportedAndGoodOneStillGetsMail() throws Exception {
        webServer.close();
        // The recipients are comma-separated; the malformed entry must be logged, and the To
        // header then shows that only the valid address was used.
        String log = run("no at sign,to@localhost", "from@localhost", "false", "localhost", "" + ServerSetupTest.SMTP.getPort());
        assertTrue(log, log.contains("Invalid character encountered when parsing mail address[no at sign]"));
        onlyMailText();
        assertEquals("to@localhost", greenMail.getReceivedMessages()[0].getHeader("To", ","));
    }

    @Test
    public void majorityStopSendsSummaryOnlyAndQueuesTheDelete() throws Exception {
        // Six of ten stopped is more than half, so only the summary line is sent. Splitting on
        // "\tstring=" into 3 pieces means exactly two string-typed values follow the query, in
        // EnterpriseUtil's "\ttype=value" layout.
        monitors(10, 6);
        runWithMailArgs("false");
        assertEquals("Data collection stopped for 6 monitors in a total of 10 monitors", onlyMailText());
        List<String> entries = Files.readAllLines(working.resolve("update_queries.txt"));
        assertEquals(1, entries.size());
        assertTrue(entries.get(0).startsWith("delete AM_MONITOR_ERRORS from AM_MONITOR_ERRORS,AM_ManagedObject where"));
        assertEquals(3, entries.get(0).split("\tstring=").length);
    }

    @Test
    public void halfStoppedListsEachStoppedMonitorByType() throws Exception {
        // Five of ten is exactly half, which takes the listing path; the regex fixes the order as
        // Apache ids 2 and 4, then MySQL-DB ids 1, 3 and 5.
        monitors(10, 5);
        runWithMailArgs("false");
        String apache = "Mon([24]) --> res\\d \\( Apache \\) <br>";
        String mysql = "Mon([135]) --> res\\d \\( MySQL-DB \\) <br>";
        String text = onlyMailText();
        assertTrue(text, text.matches("Data Collection stopped for the following Monitors\\. <br> 1\\) " + apache
                + " 2\\) " + apache + " 3\\) " + mysql + " 4\\) " + mysql + " 5\\) " + mysql));
    }

    @Test
    public void restartOnMajorityStopKillsServerCleansUpAndStartsIt() throws Exception {
        serverProps(webServer.getLocalPort(), true);
        Files.createDirectories(working.resolve("mysql"));
        Files.createFile(working.resolve("mysql/mysql.sock"));
        Files.createFile(working.resolve("am.lock"));
        // This tail process never exits by itself; the waitFor assertion requires the program to
        // end it within ten seconds, and finally kills it if the test fails first.
        Process server = new ProcessBuilder("tail", "-f", working.resolve("conf/database_params.conf").toString()).start();
        monitors(10, 6);
        try {
            runWithMailArgs("true");
            assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        } finally {
            server.destroyForcibly();
        }
        assertFalse(Files.exists(working.resolve("mysql/mysql.sock")));
        assertFalse(Files.exists(working.resolve("am.lock")));
        // The first recorded start call must be the start script with the argument sleep_start.
        assertEquals("startApplicationsManager.sh sleep_start", Files.readAllLines(working.resolve("start_calls.txt")).get(0));
        assertTrue(onlyMailText().startsWith("Data collection stopped for 6 monitors"));
    }
}
