/*
 * Runs as a standalone health check beside the server. main sends stdout and stderr to a log file,
 * reads settings from AMServer.properties and database_params.conf, loads a mail template and
 * opens one JDBC Statement held in the static stmt. It then builds an SMTP session, probes the
 * local web port and, if the database was reached, checks how many monitors are more than an hour
 * overdue for polling. Every alert passes through sendEmail, which fills template placeholders and
 * hands off to sendMessage. All state is in static fields, so the order of calls in main matters.
 * When over half the monitors are overdue, it can restart the server through OS scripts.
 */
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProcessBuilderUtil;
import com.adventnet.nms.util.DBParamsParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import jdbc.CreateWebNmsDB;

public class SendDCStoppedMail {

    /**
     * Shared by initializeMailServerProps, findDCStoppedMonitors and sendMonitorErrorMail, which
     * reaches the connection through it, and closed in releaseAllResources; it stays null when the
     * JDBC connect in main fails.
     */
    private static Statement stmt = null;
    /**
     * Starts empty and is replaced in main by the file template or the built-in default; sendEmail
     * reads it for every alert.
     */
    private static String htmlMessage = "";
    /**
     * Overwritten from am.webserver.port; the value "0" makes sendEmail switch to https and
     * replace this field with the ssl.port system property.
     */
    private static String webServerPort = "9090";
    /**
     * Default, then replaced by the port in the database URL, then by args[5] when given.
     */
    private static String mySQLPort="13326";
    private static String webServerHost = "localhost";
    private static String mySQLHost = "localhost";
    private static String mailServerHost = "smtp";
    private static String mailServerPort = "25";
    private static String mailServerUsername = "";
    private static String mailServerPassword="";
    private static Session session = null;
    /**
     * True only when both host and port came from arguments; it stops the database mail settings
     * from overriding them.
     */
    private static boolean mailServerHostPortArgs=false;
    private static boolean mySQLPortArgs=false;
    private static String workPath = null;
    /**
     * Comma-separated list, split into recipients in sendMessage.
     */
    private static String toEmailIds = "alerts@mail.example";
    private static boolean restartAM = false;
    /**
     * Taken from am.mysqlport.check; on non-Windows restarts it controls whether mysql.sock is
     * deleted.
     */
    private static boolean restartMySQL =true;
    private static String fromEmailId = "alerts@mail.example";
    private static boolean calledAMRestart=false;
    private static boolean threadClosed = false;
    /**
     * Cleared when the JDBC connect fails; it gates both the database mail settings and the
     * monitor scan.
     */
    private static boolean connectedToMySQL = true;


    /**
     * Only opens a connection to localhost; any failure to connect is logged and mailed, and a
     * successful connect leads to nothing further.
     */
    private static void checkUrlConnection(){
        try {
            URL toConnect = new URL("http://localhost:" + webServerPort);
            HttpURLConnection huc = (HttpURLConnection) toConnect.openConnection();
            // 3*60*1000 = 180000 ms, so an unresponsive port takes up to three minutes before the
            // timeout branch runs.
            huc.setConnectTimeout(3*60*1000);
            huc.connect();
        } catch (SocketTimeoutException soc) {
            System.out.println(new java.util.Date() + " : Unable to Connect to AppManager URL http://localhost:" + webServerPort
                        + " . It's timed out while trying to connect to AppManager.");
            sendEmail("Unable to Connect to AppManager URL http://localhost:" + webServerPort
                    + " . It's timed out while trying to connect to AppManager.");
            soc.printStackTrace();
        } catch (Exception e) {
            System.out.println(new java.util.Date()+ " : Unable to Connect to AppManager URL http://localhost:" + webServerPort
                    + " . AppManager is not running.");
            sendEmail("Unable to Connect to AppManager URL http://localhost:" + webServerPort + " . AppManager is not running.");
            e.printStackTrace();
        }
    }

    private static void readDatabaseParams(String path)
    {
        // Resolved under the working directory itself, while AMServer.properties is read from its
        // parent.
        File databaseParamsConf = new File(path+File.separator+"conf"+File.separator+"database_params.conf");
        // Reset before parsing so a failed parse still leaves a host; the port keeps whatever
        // value it held before.
        mySQLHost="localhost";
        try
        {
            DBParamsParser dbpp = DBParamsParser.getInstance(databaseParamsConf);
            String mysqlurl = dbpp.getURL();
            CreateWebNmsDB urlParser = new CreateWebNmsDB();
            // HOST and PORT keys that are missing leave the current values unchanged.
            Properties prop = urlParser.parseURL(mysqlurl);
            String tempProperty = null;
            if ((tempProperty = prop.getProperty("HOST")) != null) {
                mySQLHost = tempProperty;
            }
            if ((tempProperty = prop.getProperty("PORT")) != null) {
                mySQLPort = tempProperty;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    private static void releaseAllResources(PrintStream printStream, FileOutputStream outStr)
    {
        if (outStr != null) {
            try {
                outStr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(printStream !=null)
        {
            try {
                printStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void initializeMailServerProps() {
        try {
            // With arguments for host and port, or without a database, the session uses the field
            // defaults or the argument values.
            if(!mailServerHostPortArgs && connectedToMySQL)
            {
                // Mail settings come from the single row with ID=1 only when host and port were
                // not already given as arguments and the database was reached; the password is
                // decoded in the query itself.
                String query = "select HOST,PORT,USERNAME,decode(PASSWORD,'MANAGEENGINEAPPLICATIONSMANAGER60') from AM_MAILSETTINGS where ID=1";
                ResultSet set = stmt.executeQuery(query);
                if (set.first()) {
                    mailServerHost = set.getString(1);
                    // Read as an int and turned back into text, because the Properties values and
                    // the field are strings.
                    mailServerPort = set.getInt(2) + "";
                    mailServerUsername = set.getString(3);
                    mailServerPassword = set.getString(4);
                }
                set.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The session is built even if the query failed, so sendEmail can still try with the
        // fallback settings.
        Properties props = new Properties();

        props.put("mail.smtp.host", mailServerHost);
        props.put("mail.smtp.port", mailServerPort);
        props.put("mail.smtp.username", mailServerUsername);
        props.put("mail.smtp.password", mailServerPassword);
        props.put("mail.smtp.auth", "false");

        // Authentication is switched on only for a non-empty username; a NULL or empty column
        // keeps it off.
        if(mailServerUsername!=null && mailServerUsername.length() >0)
            props.put("mail.smtp.auth", "true");

        // No Authenticator is given; the credentials are supplied later to transport.connect in
        // sendMessage.
        session = Session.getInstance(props, null);
        System.out.println(new java.util.Date()+" : Initialized SMTP Session ");
    }
    /**
     * A missing file or missing keys throw out to main's try block, which ends the run before any
     * database or mail work.
     */
    private static void readAMServerPropsAndInitializeVars(String workingPath) throws Exception {

        File serverprop = new File(workingPath + File.separator+".."+ File.separator +"conf"
                    + File.separator + "AMServer.properties");
        Properties newprops = new Properties();
        try (FileInputStream serverpropStream = new FileInputStream(serverprop)) {
            newprops.load(serverpropStream);
        }
        webServerPort = newprops.getProperty("am.webserver.port");
        // If the key is absent, equals is called on null and throws, with the same effect as a
        // missing file.
        restartMySQL = newprops.getProperty("am.mysqlport.check").equals("true");
    }

     private static String getHTMLMailTpl(String workingPath)
    {
        try{
            // Any IOException, such as a missing file, falls through to the plain-text default
            // below.
            return getContentsAsString(workingPath + File.separator + "conf" + File.separator
                    + "fatalerrmail.html");
        }catch (IOException io)
        {
            io.printStackTrace();
        }
        return getDefaultMailTpl();

    }
    /**
     * Holds the same ~host~, ~port~, ~message~, ~rootcause~ and ~userinfo~ placeholders that
     * replaceStdHeaders and sendEmail fill in.
     */
    private static String getDefaultMailTpl()
    {
        String defaultInfo = "\n *************************************************\n ";
        defaultInfo += "This alert is generated from Applications Manager running at http://~host~:~port~";
        defaultInfo += "\n   Details of entities that invoked the action \n\n";
        defaultInfo += "     Message               : ~message~ \n";
        defaultInfo += "     Root Cause            : ~rootcause~ \n";
        defaultInfo += "     Additional information: ~userinfo~ \n";
        return defaultInfo;
    }
    private static String getContentsAsString(String fileNameArg) throws IOException {
        RandomAccessFile rda = null;
        try {
            rda = new RandomAccessFile(fileNameArg, "r");
            // The buffer is sized from the file length cast to int, and the bytes are decoded with
            // the platform default charset.
            byte[] bt = new byte[(int) rda.length()];
            rda.readFully(bt);
            return new String(bt);
        } finally {
            if (rda != null) {
                try {
                    // Close errors are ignored so they cannot hide the result or the read
                    // exception.
                    rda.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Returns false after a majority alert and true otherwise; main ignores the result.
     */
    private static boolean findDCStoppedMonitors() throws Exception
    {
        int noOfErrMons = 0;
        int totalMons = 0;
        long currenttime = System.currentTimeMillis();
        String resIdList = null;
        // Cutoff one hour back: a monitor counts as stopped when NEXT_POLL is earlier than now
        // minus 3600000 ms.
        long dcThreshtime = currenttime - (60*60*1000);
        System.out.println(new java.util.Date()+" : Collecting details Wheteher DC Stopped for Monitors");

        // Error rows for OpManager- and OpStor- types are deleted first, so those monitors never
        // enter the counts below.
        String deleteQuery = "delete AM_MONITOR_ERRORS from AM_MONITOR_ERRORS,AM_ManagedObject where AM_MONITOR_ERRORS.RESOURCEID=AM_ManagedObject.RESOURCEID and ( AM_ManagedObject.TYPE like '%OpManager-%' OR AM_ManagedObject.TYPE like '%OpStor-%')";
        stmt.execute(deleteQuery);

        String deletePsQuery = "delete AM_MONITOR_ERRORS from AM_MONITOR_ERRORS,AM_ManagedObject where AM_MONITOR_ERRORS.RESOURCEID=AM_ManagedObject.RESOURCEID and ( AM_ManagedObject.TYPE like ? OR AM_ManagedObject.TYPE like ?)";

        // The same delete, with its two LIKE patterns and their types, is passed to
        // EnterpriseUtil.addUpdateQueryToFile.
        EnterpriseUtil.addUpdateQueryToFile(deletePsQuery, new String[]{"%OpManager-%","%OpStor-%"}, new String[]{"string","string"});

        ResultSet set2 = null;

        try{
            String totalQuery = "select count(*) from  AM_MONITOR_ERRORS";

            // If this count fails, totalMons stays 0 and the percentage branch below is skipped.
            set2 = stmt.executeQuery(totalQuery);
            if(set2.next())
            {
                totalMons = set2.getInt(1);
                System.out.println(new java.util.Date()+" : Total Number Of Monitor is "+totalMons);
            }
        }catch (Exception exc){
            exc.printStackTrace();
        }finally {
            if(set2 != null)
                set2.close();
        }



        String noOfErrMonQuery = "select count(*) from AM_MONITOR_ERRORS WHERE NEXT_POLL < "+dcThreshtime;
        ResultSet set1 = stmt.executeQuery(noOfErrMonQuery);
        if(set1.next())
        {
            noOfErrMons = set1.getInt(1);
        }
        set1.close();
        System.out.println(new java.util.Date()+" : Data Collection Stopped for "+noOfErrMons+" Monitor(s).");
        int errpercent=0;
        if(noOfErrMons > 0 && totalMons > 0)
        {
            // Integer division: 7 overdue of 12 gives 700/12 = 58, above 50, so it alerts; 6 of 12
            // gives exactly 50 and falls through to the per-monitor mail.
            errpercent = (noOfErrMons*100)/totalMons;
            String mailMessage = "Data collection stopped for " + noOfErrMons + " monitors in a total of "+totalMons + " monitors";
            // More than half of the monitors have stopped: alert and optionally restart
            if(errpercent > 50 )
            {
                sendEmail(mailMessage);
                if(restartAM){
                    System.out.println(new java.util.Date()+" : Going to Restart Applications Manager ");
                    calledAMRestart = true;
                    restartApplicationsManager();
                }
                // Returning here skips the per-monitor detail mail, so a majority stop sends only
                // the summary.
                return false;
            }
        }

        ResultSet set = null;

        // Same cutoff as the count, now fetching the IDs so their names can be listed.
        String query = "select RESOURCEID from AM_MONITOR_ERRORS WHERE NEXT_POLL < "+dcThreshtime;

        try
        {
            set = stmt.executeQuery(query);

            while (set.next())
            {
                // Builds a comma-separated ID string such as "101,205,317" that
                // sendMonitorErrorMail splits again.
                if(resIdList ==  null)
                {
                    resIdList = set.getString(1);
                }else {
                    resIdList = resIdList + "," + set.getString(1);
                }
                ++noOfErrMons;
            }
            if(resIdList != null){
                System.out.println(new java.util.Date()+" : ResList =====>>>> "+resIdList);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(set != null)
                set.close();
            try {
                // Sent from finally, so IDs gathered before an error in the loop are still
                // reported.
                if(resIdList != null)
                    sendMonitorErrorMail(resIdList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private static void restartApplicationsManager() throws Exception {
        String osName = System.getProperty("os.name");
        // Both capitalisations are checked; any other OS name takes the shell branch.
        boolean iswindows = osName.startsWith("Windows")|| osName.startsWith("windows") ;
        List<String> scriptArgs = new ArrayList<String>();
        String shellPath = null;

        if (iswindows)
        {
            shellPath = "cmd.exe";

            // The lock file is deleted before starting, so that the start script does not find a
            // stale am.lock.
            File amLockFile = new File(".\\am.lock");
            if(amLockFile.exists())
            {
               amLockFile.delete();
            }
            System.out.println(new java.util.Date()+" : Deleted am.lock ");
            System.out.println(new java.util.Date()+" : Calling SatrtApplicationsManager.bat");
            // Relative to the working directory, the start script sits one level up, matching the
            // ../conf path used for AMServer.properties.
            String script = "."+File.separator+".."+File.separator+"startApplicationsManager.bat sleep_start";
            scriptArgs.add("/C");
            scriptArgs.add(script);
            try
            {
                // 5*60 is passed as the timeout argument, the same value used for every script run
                // here.
                ProcessBuilderUtil pbu1 = new ProcessBuilderUtil(shellPath, scriptArgs, null, 5*60);
                pbu1.setAddWindowsPath(true);
                if(pbu1.runProcess()){

                    // The script output is copied line by line into the log, each line with a
                    // timestamp, only when runProcess reports success.
                    if(pbu1.getOutputBuff() != null){
                        Scanner sc = new Scanner(pbu1.getOutputBuff().toString());

                        String s = "";
                        while(sc.hasNextLine()){
                            if((s=sc.nextLine())!= null)
                                System.out.println(new java.util.Date()+" : " + s);
                        }sc.close();

                    }
                }
                // The argument list is reused, so it is cleared after each run.
                scriptArgs.clear();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            shellPath = "/bin/sh";
            System.out.println(new java.util.Date()+" : Terminating AM process");
            // Kills the processes whose command line contains "working" and the current directory
            String killCommand = "kill -9 `ps -auxwwwwwww|grep working|grep  \\`pwd\\`|awk '{ print $2 } '` > errorfile2.txt 2>&1";
            scriptArgs.add("-c");
            scriptArgs.add(killCommand);
            ProcessBuilderUtil pbu = new ProcessBuilderUtil(shellPath, scriptArgs, null, 5*60);
            pbu.runProcess();

            // Cleared so the start script does not get the kill command's arguments.
            scriptArgs.clear();
            try
            {
                if(restartMySQL){
                 // Deleted only when restartMySQL is set, so the start script does not find a
                 // leftover socket file.
                 File mysqlsockfile = new File("./mysql/mysql.sock");
                    if(mysqlsockfile.exists())
                    {
                        mysqlsockfile.delete();
                    }
                    // This line is logged even when no socket file existed.
                    System.out.println(new java.util.Date()+" : Deleted MySql Sock");
                 }
                File amLockFile = new File("./am.lock");
                if(amLockFile.exists())
                {
                   amLockFile.delete();
                }
                System.out.println(new java.util.Date()+" : Deleted am.lock ");
                System.out.println(new java.util.Date()+" : Called Start Applications Manager Script");
                String script = "./../startApplicationsManager.sh sleep_start";
                scriptArgs.add("-c");
                scriptArgs.add(script);
                ProcessBuilderUtil pbu1 = new ProcessBuilderUtil(shellPath,scriptArgs,null,5*60);
                pbu1.runProcess();

                scriptArgs.clear();
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }

        }
    }

    private static void sendMonitorErrorMail(String resIdList) throws Exception
    {
        String rootCause = null;

        String[] inArrStr = resIdList.split(",");

        List<String> resList = Arrays.asList(inArrStr);
        // The IN clause comes from DBQueryUtil.getInPreparedStmt for the number of IDs; the loop
        // below binds exactly that many parameters, starting at index 1.
        String query="select RESOURCENAME,DISPLAYNAME,TYPE,ERROR_MESSAGE from AM_ManagedObject,AM_MONITOR_ERRORS where AM_ManagedObject.RESOURCEID "+
                DBQueryUtil.getInPreparedStmt(resList.size())+" and AM_ManagedObject.RESOURCEID=AM_MONITOR_ERRORS.RESOURCEID order by TYPE";

        PreparedStatement ps = null;

        try{

           ps =  stmt.getConnection().prepareStatement(query);

            for(int i=1;i<=resList.size();i++)
            {
                // Each ID is parsed as a long; a token that is not numeric throws into the catch
                // below.
                ps.setLong(i,Long.parseLong(resList.get(i-1)));

            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        int i = 1;

        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            // The heading is added only once a row arrives, so rootCause stays null and no mail is
            // sent when nothing matches.
            if(i == 1){
                rootCause = "Data Collection stopped for the following Monitors. <br>";
            }
            // Each row appends a numbered entry, for example " 1) Web Server --> web1 ( Apache )
            // <br>" from DISPLAYNAME, RESOURCENAME and TYPE.
            rootCause +=" "+ i +") "+ rs.getString(2) +" --> " + rs.getString(1) + " ( "+rs.getString(3)+" ) <br>";
            i++;

        }
        if(rootCause != null)
        {
            System.out.println(new java.util.Date()+" : Error Message "+rootCause);
            sendEmail(rootCause);
        }
        try{
            rs.close();
            ps.close();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void sendEmail(String message) {
        try {
            String subject = "Alert from the Applications Manager";
            // The standard headers are filled first, then the per-alert values below.
            String htmlMess = replaceStdHeaders(htmlMessage);
            if(htmlMess != null)
            {
                String protocol = "http";
                // Port "0" means HTTPS; the field itself is changed, so later alerts in the same
                // run reuse the SSL port.
                if (webServerPort.equals("0")) {
                    protocol = "https";
                    webServerPort = System.getProperty("ssl.port");
                }
                try{
                    // If the lookup fails, webServerHost keeps its earlier value, which starts as
                    // "localhost".
                    webServerHost = InetAddress.getLocalHost().getHostName();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                // ~message~ receives the label "Root Cause" and ~rootcause~ receives the actual
                // alert text.
                String messagefilled = findReplace(htmlMess, "~message~", "Root Cause");
                String rootcausefilled = findReplace(messagefilled,"~rootcause~", message);
                String hostFilled = findReplace(rootcausefilled,"~host~", webServerHost);
                String protocolFilled = FormatUtil.findReplace(hostFilled,"~protocol~", protocol);
                String portFilled = findReplace(protocolFilled,"~port~", webServerPort);
                htmlMess = portFilled;
            }
            // The raw message goes with the filled HTML so sendMessage can add a plain-text
            // alternative.
            sendMessage(htmlMess,subject,message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void sendMessage(String htmlMess, String subject, String message) throws Exception {
        System.out.println(new java.util.Date()+" : Inside Send Email");
       javax.mail.internet.MimeMessage msg = new javax.mail.internet.MimeMessage(session);
        msg.setFrom(new InternetAddress(fromEmailId));
        StringTokenizer toToken = new StringTokenizer(toEmailIds, ",");
        // The array is sized from the token count before parsing; an address that fails to parse
        // is skipped, and only the parsed ones are handed on.
        InternetAddress[] addressTo = new InternetAddress[toToken.countTokens()];
        int position = 0;
        while (toToken.hasMoreTokens()) {
            try {
                addressTo[position] = new InternetAddress(toToken.nextToken());
                position++;
            } catch (javax.mail.internet.AddressException addressException) {
                System.out.println(new java.util.Date()+" : Invalid character encountered when parsing mail address[" + addressException.getRef()
                        + "] Only comma separated mail addresses allowed");
            }
        }
        msg.setRecipients(javax.mail.Message.RecipientType.TO, Arrays.copyOf(addressTo, position));
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new java.util.Date());
        // In an "alternative" multipart the plain part comes first and the HTML part last.
        javax.mail.Multipart multipart = new javax.mail.internet.MimeMultipart("alternative");
        javax.mail.BodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
        messageBodyPart.setText(message);
        multipart.addBodyPart(messageBodyPart);
        // This replaces the content set by setText just above, adding an explicit UTF-8 charset.
        messageBodyPart.setContent(message, "text/plain; charset=UTF-8");
        messageBodyPart.addHeader("Content-Transfer-Encoding", "base64");
        if (htmlMess != null) {
            messageBodyPart = new javax.mail.internet.MimeBodyPart();
            messageBodyPart.setContent(htmlMess, "text/html; charset=UTF-8");
            messageBodyPart.addHeader("Content-Transfer-Encoding", "base64");
            multipart.addBodyPart(messageBodyPart);
        }
        msg.setContent(multipart);
        msg.saveChanges();

        try {
            javax.mail.Transport transport = session.getTransport("smtp");
            // The host is given here explicitly; the port comes from mail.smtp.port in the session
            // properties.
            transport.connect(mailServerHost, mailServerUsername, mailServerPassword);
            transport.sendMessage(msg, msg.getAllRecipients());
            System.out.println(new java.util.Date()+" : Email Sent SuccessFully to "+toEmailIds);
            transport.close();
        } catch (Exception ex) {
            System.out.println(new java.util.Date()+" : Unable to send Email");
            ex.printStackTrace();
        }
    }


    private static String replaceStdHeaders(String htmlTpl)
    {
            String topheading = findReplace(htmlTpl, "~topheading~", "This is an auto generated e-mail triggered because fatal error has occured in ApplicationsManager." );
            String reasonHead = findReplace(topheading, "~reason~", "Reasons");
            // ~msg~ takes a localized string from FormatUtil.getString; every other header is
            // fixed English text.
            String rcHead = findReplace(reasonHead, "~msg~", FormatUtil.getString("am.webclient.messages"));

            String addInfoHead = findReplace(rcHead,"~addinfo~","Additional Information");

            String reportHead = findReplace(addInfoHead, "~reportby~", "Reported by");

            // ~mytable~ is blanked with a single space.
            String myTablehead  = findReplace(reportHead, "~mytable~", " ");
            String userinfoStr = "This information has been generated by Applications Manager";
            String userinforpl = findReplace(myTablehead, "~userinfo~", userinfoStr);
            String productname = findReplace(userinforpl,"~product name~","Applications Manager");
            return productname;
    }

   /**
    * Replaces every occurrence left to right, searching only the rest after each match so
    * replacement text is never scanned again. Example: ("a~x~b~x~", "~x~", "1") gives "a1", then
    * the rest "b~x~" gives "a1b1". find must be non-empty, because indexOf of an empty string is 0
    * and the rest never shrinks.
    */
   private static String findReplace(String str, String find, String replace) {
        String result = new String();
        int index;
        while ((index = str.indexOf(find)) != -1) {
            result += str.substring(0, str.indexOf(find));
            result += replace;
            str = str.substring(str.indexOf(find) + find.length());
        }
        result += str;
        return result;
    }

    /**
     * Arguments, all optional, in this order: toEmailIds (comma-separated), fromEmailId, restart
     * ("true" restarts the server on a majority stop), mailServerHost and mailServerPort together,
     * mySQLPort. Runs in the server's working directory and logs to SendDCStoppedMail.log there.
     */
    public static void main(String[] args) {
        if (args.length > 0)
            toEmailIds = args[0];
        if (args.length > 1)
            fromEmailId = args[1];
        if (args.length > 2)
            restartAM = args[2].equals("true");
        // Host and port are taken only as a pair; four arguments leave args[3] unused.
        if (args.length > 4) {
            mailServerHost = args[3];
            mailServerPort = args[4];
            mailServerHostPortArgs = true;
        }
        // The flag is recorded here, but the port is applied only after readDatabaseParams so the
        // argument wins over the config file.
        mySQLPortArgs = args.length > 5;
        workPath = System.getProperty("user.dir");
        FileOutputStream outStr = null;
        PrintStream printStream = null;
        try {
            outStr = new FileOutputStream(workPath + File.separator + "SendDCStoppedMail.log", true);
            printStream = new PrintStream(outStr, true);
            // Redirected before any other work so every log line and stack trace, including the
            // mail and restart output, goes to the log file.
            System.setOut(printStream);
            System.setErr(printStream);
            readAMServerPropsAndInitializeVars(workPath);
            readDatabaseParams(workPath);
            if (mySQLPortArgs)
                mySQLPort = args[5];
            htmlMessage = getHTMLMailTpl(workPath);
            try {
                // Connects to the AMDB database as root with an empty password; only the Statement
                // is kept, in the shared stmt field.
                stmt = DriverManager.getConnection("jdbc:mariadb://" + mySQLHost + ":" + mySQLPort + "/AMDB", "root", "").createStatement();
            } catch (Exception e) {
                System.out.println(new java.util.Date()+" : Unable to connect to MySQL at " + mySQLHost + ":" + mySQLPort);
                e.printStackTrace();
                connectedToMySQL = false;
            }
            // Must run before checkUrlConnection because a failed probe sends mail through this
            // session.
            initializeMailServerProps();
            checkUrlConnection();
            if (connectedToMySQL)
                findDCStoppedMonitors();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not an exception escaped, closing the log streams and the shared
            // Statement.
            releaseAllResources(printStream, outStr);
        }
    }

}
