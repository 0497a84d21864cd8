/*
 * Starts a command-line tunnel client: it parses flags and positional arguments into the shared
 * static Constants, cleans up the proxy settings, and refuses to run while another instance with
 * the same key is running unless told to kill it. It then starts the local testing server thread
 * and hands control to createNonAppletSsh. In folder mode that method serves a directory through
 * HttpServer. In host mode it checks each host and port, registers them through Request.getPort,
 * opens the RSSh tunnel and reconnects it forever. Failures go through helpAndExit, which prints
 * usage and ends the JVM. Progress and errors are reported to the server by tunnel_log.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;
import java.util.List;

public class CommandLine {
    /**
     * Tunnel session holder; main creates it, and createNonAppletSsh creates one only if it is
     * still null.
     */
    RSSh rssh;
    /**
     * Points back at the same instance (set in main) so it can be handed to RSSh and HttpServer as
     * their command-line class.
     */
    CommandLine commandLine;
    /**
     * Second positional argument: an absolute folder path with -f, otherwise a
     * "host,port,ssl_flag,..." list.
     */
    String commandLineArgument;
    /**
     * Raw arguments kept for logging (with the proxy password masked) and for relaunching the
     * updated jar in reStart.
     */
    static String[] origArgs;

    // Main function from which all parsing starts
    public static void main(String[] args) throws IOException {
        // Intialize Variables (Constants.java)
        origArgs = args;
        CommandLine commandLine = new CommandLine();
        commandLine.commandLine = commandLine;

        commandLine.rssh = new RSSh();

        // The runtime name has the form "pid@hostname", so "12345@box" gives "12345";
        // killOtherTunnels uses it to spare this process.
        Constants.selfPID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

        Constants.enableLogging = false;
        // Collects every argument that is not a recognised flag, in order; these become the
        // positional arguments.
        List<String> result = new LinkedList<String>();

        // Parse Arguments
        for(int i=0; i < args.length; i++) {
            String item = args[i];

            if(item.equals("-v")) {
                Constants.enableLogging = true;
            }
            else if(item.equals("-h")){
                helpAndExit("");
            }
            else if(item.equals("-f")) {
                Constants.localFolder = true;
                Constants.messageOnTunnelConnect = "You can now access your local HTML, CSS and JS file(s) in our remote browsers: ";
            }
            else if(item.equals("-onlyAutomate")) {
                Constants.startlocalServer = false;
                System.out.println("***\n Setting the onlyAutomate parameter will stop the command line tunnel from working with Live Testing and Screenshots. \n"+
                        "To enable the command line tunnel for Live Testing and Screenshots, disconnect and reconnect the tunnel without the -onlyAutomate parameter.\n***");
            }
            else if(item.equals("-force")) {
                Constants.killOtherTunnels = true;
            }
            else if(item.equals("-r")) {
                // Value-taking flags step i past their value, so the value is not itself parsed as
                // a flag or positional argument.
                i += 1;
                Constants.repeater = args[i];
            }
            else if(item.equals("-skipCheck")) {
                Constants.skipCheckParams = true;
            }
            else if(item.equals("-proxyHost")) {
                Constants.useProxy = true;
                i += 1;
                Constants.proxyHost = args[i];
            }
            else if(item.equals("-proxyPort")) {
                i += 1;
                Constants.proxyPort = Integer.parseInt(args[i]); 
            }
            else if(item.equals("-proxyUser")) {
                i += 1;
                Constants.proxyUser = args[i];
            }
            else if(item.equals("-proxyPass")) {
                i += 1;
                Constants.proxyPass = args[i];
            }
            else if(item.equals("-vv")) {
                Constants.enableLogging = true;
                Constants.extraVerbose = true;
            }
            else if(item.equals("-socks")) {
                Constants.socks = true;
            }
            else {
                // Unknown items, including anything after the flags, are treated as positional.
                result.add(item);
            }
        }

        // Now, check for extra arguments
        String[] newArgs = new String[result.size()];
        int k=0;
        for (String item : result) {
            newArgs[k++] = item;
        }
        // Needs the key and the folder/host argument; a third positional argument overrides the
        // server, and any further ones are ignored.
        if(newArgs.length < 2) {
            helpAndExit("Need at least two arguments!");
        }

        // Sanitize Proxy Parameters
        if(Constants.useProxy && Constants.proxyHost.equals("")) {
            System.out.println("\n *** No proxy Host specified... ignoring proxy settings");
            Constants.useProxy = false;
            Constants.socks = false;
        }
        // Valid ports are 1 to 65535; an unset port of 0, or a value such as 70000, falls back to
        // 3128.
        if(Constants.useProxy && (Constants.proxyPort <= 0 || Constants.proxyPort >= 65536)) {
            System.out.println("\n *** Proxy port not specified or incorrectly specified... using 3128 instead");
            Constants.proxyPort = 3128;
        }
        if(Constants.useProxy && !Constants.proxyPass.equals("") && Constants.proxyUser.equals("")) {
            System.out.println("\n *** Password specified, but no user... ignoring password");
            Constants.proxyPass = "";
        }
        // Reached when -socks is given without -proxyHost, because useProxy stays false in that
        // case.
        if(!Constants.useProxy && Constants.socks) {
            System.out.println("\n *** Cannot enable SOCKS Proxy without host");
            Constants.socks = false;
        }

        // Sanitization ends here!

        Constants.auth_token = newArgs[0];
        commandLine.commandLineArgument = newArgs[1];

        // All supplied params are logged to the server
        String suppliedArgs = "";
        // Builds the argument line for the log; the item right after "-proxyPass" becomes "****",
        // so "-proxyPass s3cret -v" is logged as "-proxyPass **** -v ".
        for(int i=0; i < origArgs.length; i++) {
            // Mask the proxy password so it is not sent to the log server
            if(i > 0 && origArgs[i-1].equals("-proxyPass")) {
                suppliedArgs += "**** ";
            } else {
                suppliedArgs += origArgs[i]+" ";
            }
        }
        tunnel_log("Arguments Supplied: "+suppliedArgs);

        if(newArgs.length == 3) {
            Constants.browserStackServer = newArgs[2];
        }

        // A key equal to the one printed in the usage examples is rejected before any network
        // work.
        if(Constants.auth_token.equals("DsMQphIQSg6u84puDXr1")) {
            helpAndExit("Invalid Key");
        }

        // Handle Proxy Conditions
        if(Constants.useProxy) {
            // Runs before any connection so the proxy properties and authenticator apply to all
            // later traffic.
            setProxy();
        }

        boolean windows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) ? true : false;

        // On non-Windows systems a folder path must start with "/"; Windows paths are not checked
        // here.
        if(Constants.localFolder && !commandLine.commandLineArgument.substring(0,1).equals("/") && ! windows) {
            helpAndExit("Please provide absolute path to folder");
        }

        boolean existing_tunnel_found = detectExistingTunnel(windows);
        if(existing_tunnel_found) {
            boolean killed_other_tunnels = false;

            // With -force, a failed kill still ends the run through helpAndExit below.
            if(Constants.killOtherTunnels) {
                killed_other_tunnels = killOtherTunnels(windows);
                tunnel_log("Tried to kill tunnels, Killed? "+killed_other_tunnels);
            }

            if(!killed_other_tunnels) {
                helpAndExit("There is another JAR already running. \nPlease quit the same & try again or try running with -force parameter to kill existing tunnels.");
            }
        }
        // Skipped with -onlyAutomate; the local testing server runs on its own thread while this
        // thread goes on to build the tunnel.
        if(Constants.startlocalServer) {
            TalkLocalTesting localTestingServer = new TalkLocalTesting();
            Thread thread = new Thread(localTestingServer);
            if(Constants.enableLogging) {
                System.out.println("Trying to start Local Server at "+Constants.localServerPort);
            }
            tunnel_log("Starting Local Server at "+Constants.localServerPort);
            thread.start();
        }

        if(Constants.skipCheckParams) {
            System.out.println("Skipping parameter verification");
        } else {
            System.out.println("Verifying parameters");
        }

        // Start the Tunnel in actual!
        commandLine.createNonAppletSsh();
    }

    // Detects whether another tunnel JAR with the same key is already running
    public static boolean detectExistingTunnel(boolean isOSWin) {
        // Counts running processes whose command line matches java, the tunnel jar name, ".jar"
        // and the key, via WMIC/findstr on Windows or ps/grep elsewhere.
        String line = new String();

        int running_jar_count = 0;

        try {
            Process p;
            if(isOSWin) {
                p =  java.lang.Runtime.getRuntime().exec("cmd /c \"WMIC path win32_process get Commandline | findstr java | findstr BrowserStackTunnel | findstr .jar | findstr "+Constants.auth_token+" | findstr -v findstr\"");
                // Closes the child's stdin so the Windows command does not wait for input.
                p.getOutputStream().close();
            }
            else {
                p = java.lang.Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "ps -ef | grep java | grep BrowserStackTunnel | grep .jar | grep "+Constants.auth_token+" | grep -v grep" });
            }
            // Grab the output of the program
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Each non-blank output line counts as one matching process.
            while ((line = input.readLine()) != null) {
                if(line.trim().equals("")) {
                } else {
                    running_jar_count += 1;
                }
            }
            input.close();
            p.destroy();
        } catch(Exception err) {
            if(Constants.enableLogging) {
                err.printStackTrace();
            }
            tunnel_log("Error Detecting Existing Tunnels: "+err.getMessage());
            // Any failure while listing processes ends the program.
            helpAndExit(err.getMessage()+"\nError while updating jar. Please download updated Jar from http://www.browserstack.com/BrowserStackTunnel.jar & try again.");
        }

        // The threshold is above one because this process's own command line can match the same
        // filters.
        if(running_jar_count > 1) {
            // On Windows more than one match always counts as another tunnel; elsewhere it does
            // not count if an update script from reStart is running, since that script starts the
            // new jar while the old process still waits for it.
            return (isOSWin) ? true : wasJarUpdated() ? false : true;
        }
        return false;
    }

    /**
     * Returns true unless an exception is thrown; it does not confirm that any process actually
     * ended.
     */
    public static boolean killOtherTunnels(boolean isOSWin) {
        boolean result = true;

        try {
            if(isOSWin) {
                // WMIC prints a "ProcessId" header and one PID per matching process, each read as
                // one line below.
                Process p =  java.lang.Runtime.getRuntime().exec("cmd /c \"wmic process where \"commandLine like '%-jar BrowserStackTunnel% %"+ Constants.auth_token +"%'\" get ProcessId\"");
                p.getOutputStream().close();

                String line = null;
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while ((line = input.readLine()) != null) {
                    String trimmed_line = line.trim();

                    if(!trimmed_line.equals("")) {
                        try {
                            // Every non-blank line except this process's own PID, header included,
                            // is passed to taskkill.
                            if( !trimmed_line.equals(Constants.selfPID) ) {
                                java.lang.Runtime.getRuntime().exec("cmd /c \"taskkill /F /pid " + trimmed_line + "\"");
                            }
                        } catch (java.lang.NumberFormatException _err) {  }
                    }
                }
                input.close();
                p.destroy();
            } else {
                // Crude Implementation, where we just fire a command and wait for it to end!
                java.lang.Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "ps -ef | grep java | grep BrowserStackTunnel | grep .jar | grep "+Constants.auth_token+" | grep -v "+Constants.selfPID+" | grep -v grep | awk '{print $2}' | xargs kill -9" }).waitFor();
            }
        } catch(Exception err) {
            if(Constants.enableLogging) {
                err.printStackTrace();
            }
            tunnel_log("Error Killing other Tunnels"+err.getMessage());
            result = false;
        }

        return result;
    }

    // Check Shell Scripts if Updation took place!
    public static boolean wasJarUpdated() {
        boolean result = false;
        String line = new String();
        try {
            Process p = java.lang.Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "ps -ef | grep Browserstack.cmd | grep -v grep" });
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = input.readLine()) != null) {
               if(line.trim().equals("")) {
               } else {
                 result = true;
               }
            }
            input.close();
        } catch(Exception err) {
            if(Constants.enableLogging){
                err.printStackTrace();
            }
            tunnel_log("Error Updating Jar: "+err.getMessage());
            helpAndExit(err.getMessage()+"\nError while updating jar. Please download updated Jar from http://www.browserstack.com/BrowserStackTunnel.jar & try again.");
        }
        return result;
    }

    /**
     * On Windows it only prints where to get the new jar and exits. Elsewhere it downloads the new
     * jar beside the current one, writes a shell script that swaps it in and relaunches with the
     * same arguments, runs that script and exits.
     */
    public static void reStart() throws IOException {
        boolean windows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) ? true : false;

        if(windows) {
          System.out.println("There is a new version of BrowserStackTunnel.jar available on server. Please update from : ");
          System.out.println("http://www.browserstack.com/BrowserStackTunnel.jar\n");
          System.exit(0);
        } else {
            tunnel_log("Updating jar file...");
            System.out.println("Updating jar file...");

            // First we download the new jar version
            String path = Request.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The code-source path is URL-encoded, so spaces arrive as "%20" and are turned back
            // into spaces.
            path = path.replace("%20", " ");
            String[] pathParts = path.split("/");
            // Base name of the running jar, e.g. ".../dir/Tunnel.jar" gives "Tunnel".
            String filename = pathParts[pathParts.length - 1].split(".jar")[0];

            URL website = new URL("http://" + Constants.browserStackServer + "/BrowserStackTunnel.jar");
            ReadableByteChannel rbc = Channels.newChannel(website.openStream());
            // Writes to a ".jar1" file so the running jar is not overwritten while in use.
            FileOutputStream fos = new FileOutputStream(path.replace(".jar", ".jar1"));
            // Copies at most 16777216 bytes from the download.
            fos.getChannel().transferFrom(rbc, 0, 16777216);
            fos.close();

            // Path for java
            String javaPath = System.getProperties().getProperty("java.home") + File.separator + "bin" +
                    File.separator + "java";

            // Directory containing the current jar
            path = path.replace(filename + ".jar", "");

            // Create the final string
            String finalString = "\""+javaPath+"\""+" -jar \""+path+filename+".jar\"";
            for(int i=0; i < origArgs.length; i++) {
                // Single-quotes each original argument for sh, writing an inner quote as '\'', so
                // it's becomes 'it'\''s'.
                finalString += " '"+origArgs[i].replace("'", "'\\''")+"'";
            }
            FileWriter fstream = new FileWriter(path + "Browserstack.cmd");
            BufferedWriter out = new BufferedWriter(fstream);
            // The script first deletes itself, then renames the ".jar1" download over the old jar;
            // "&&" makes the rename depend on the delete succeeding.
            out.write("rm \""+path+"Browserstack.cmd\""+" && mv \""+path+filename+".jar1\" \""+path+filename+".jar\";");
            out.write("\n");
            // The relaunched jar writes to the terminal rather than to this process's output pipe.
            out.write(finalString + " > /dev/tty");
            out.write("\n");
            out.close();
            path = path + "Browserstack.cmd";
            // Add Permissions
            Process p = java.lang.Runtime.getRuntime().exec(new String[] {"chmod", "+x", path});
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                if(Constants.extraVerbose) {
                    e.printStackTrace();
                } else {
                    if(Constants.enableLogging) {
                        System.out.println("Caught Exception: "+e.getMessage());
                    }
                }
            }

            // Releases the sockets held by TalkLocalTesting before the new instance starts.
            TalkLocalTesting.close_sockets();

            // Execute Command
            p = java.lang.Runtime.getRuntime().exec(new String[] {"sh", path});
            try {
                // Blocks until the script, and with it the relaunched jar, finishes; only then is
                // the collected output echoed.
                p.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = reader.readLine();
                while(line != null)
                {
                    System.out.println(line);
                    line = reader.readLine();
                }
            } catch (InterruptedException e) {
                if(Constants.extraVerbose) {
                    e.printStackTrace();
                }
                else {
                    if(Constants.enableLogging){
                        System.out.println("Caught Exception: "+e.getMessage());
                    }
                }
            }
            System.exit(0);
        }
    }

    // Checks if internet connectivity exists
    public static boolean checkConnection() {
        try {
            java.net.URI uri = new java.net.URI("http", "www.google.com", null, null, null);
            java.net.URL url = uri.toURL();

            url.openStream().close();
        } catch (java.io.IOException ioe) {
            return false;
        } catch (Exception e) {  }

        return true;
    }

    /**
     * Sends message as a GET to /terminal/tunnel_log on the configured server, with the key and
     * the message as query parameters; empty messages are skipped.
     */
    public static void tunnel_log(String message) {
        if (message.length() > 0) {
            try {
                // The multi-argument URI constructor quotes characters that are illegal in a URI,
                // so spaces and newlines in the message do not break the request.
                java.net.URI uri = new java.net.URI("http", Constants.browserStackServer, "/terminal/tunnel_log", "key="+Constants.auth_token+"&trace="+message, null);
                java.net.URL log_url = uri.toURL();

                log_url.openStream().close();
            } catch (Exception e) {
                if(Constants.extraVerbose) {
                    System.out.println("Failed to Log to Server");
                    e.printStackTrace();
                } else {
                    if(Constants.enableLogging){
                        System.out.println("Failed to Log to Server");
                        System.out.println("Caught Exception: "+e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * A non-empty message is printed and logged first; then the usage text is printed and the JVM
     * exits with status 0, including on errors.
     */
    public static void helpAndExit(String message) {
        if(message.length() > 0) {
            System.out.println("\n *** Error: "+message);
            tunnel_log(message);
        }

        System.out.println("\nConfiguration Options:");
        System.out.println("-v\n\tProvides verbose logging");
        System.out.println("-f\n\tTest local folder rather than internal server");
        System.out.println("-h\n\tPrints this help and exits");
        System.out.println("-force\n\tKill other running Browserstack JARs");
        System.out.println("-onlyAutomate\n\tDisable Live Testing and Screenshots, just test Automate");
        System.out.println("-skipCheck\n\tSkip the checking for the validity of the folder/hosts parameters");
        System.out.println("-proxyHost HOST\n\tHostname/IP of proxy, remaining proxy options are ignored if this option is absent");
        System.out.println("-proxyPort PORT\n\tPort for the proxy, defaults to 3128 when -proxyHost is used");
        System.out.println("-proxyUser USERNAME\n\tUsername for connecting to proxy (Basic Auth Only)");
        System.out.println("-proxyPass PASSWORD\n\tPassword for USERNAME, will be ignored if USERNAME is empty or not specified");
        System.out.println("-socks \n\tUse SOCKSv5 proxy for connection, HTTP proxy will be used by default");
        System.out.println("\nTo test an internal server, run:");
        System.out.println("java -jar BrowserStackTunnel.jar <KEY> host1,port1,ssl_flag,host2,port2,ssl_flag...");
        System.out.println("Example:");
        System.out.println("java -jar BrowserStackTunnel.jar DsMQphIQSg6u84puDXr1 localhost,3000,0");
        System.out.println("\nTo test HTML files, run:");
        System.out.println("java -jar BrowserStackTunnel.jar -f <KEY> <full path to local folder>");
        System.out.println("Example:");
        System.out.println("java -jar BrowserStackTunnel.jar -f DsMQphIQSg6u84puDXr1 /Applications/MAMP/htdocs/example/");
        System.out.println("\nView more configuration options at http://www.browserstack.com/local-testing");
        System.exit(0);
    }

    /**
     * Runs one of two modes chosen by -f, using commandLineArgument and the shared Constants.
     */
    void createNonAppletSsh() throws IOException {
        if(rssh == null) {
            rssh = new RSSh();
        }

        rssh.setCommandLineClass(commandLine);

        if (Constants.localFolder) {
            // Start Local Folder Server!
            Constants.httpServerPort += 1;
            HttpServer server = new HttpServer();

            // Registers the folder server as one "host,port,ssl_flag" triple, localhost with
            // ssl_flag 0, the same shape as host-mode input.
            String[] localServers = {"localhost", Constants.httpServerPort+"",  "0"};
            Constants.localServers = localServers;

            String requestString = localServers[0];

            for(int i=1; i < localServers.length; i++) {
                requestString += ","+localServers[i];
            }

            // The second argument is "1" here for folder mode and "0" for host mode below.
            Request.getPort(requestString, "1");

            // These checks come after the registration call, which is where the key validity and
            // username are expected to be filled in.
            if(Constants.invalidKey) {
                helpAndExit("You provided an invalid key");
            }

            if(Constants.browserStackUsername.equals("")) {
                helpAndExit("Username is required to test local folders. Go to 'Your Account' > 'Local Testing' tab on the dashboard to set a username.");
            }

            Constants.httpRoot = commandLineArgument;

            if(!checkIfParamsFine("folder", Constants.httpRoot, null)) {
                helpAndExit("Folder: "+Constants.httpRoot+" doesn't exists!");
            }

            // Passes the root as a quoted item after a comma, e.g. ",'/srv/site'".
            Constants.frontendParams = "," + "'" + Constants.httpRoot + "'";

            server.setCommandLineClass(commandLine);
            tunnel_log("Starting Local folder with :"+ Constants.frontendParams);
            if(Constants.enableLogging) {
                System.out.println("Local folder starting");
            }
            server.init();
        } else {
            // HandleHost Request

            if(commandLineArgument.indexOf(",") == -1 || commandLineArgument.replaceAll("[^,]","").length() < 2 || commandLineArgument.split(",").length % 3 != 0) {
                helpAndExit("Invalid value for host_port param");
            }

            Constants.localServers = commandLineArgument.split(",");
            // Steps one triple at a time: host at i, port at i+1, ssl flag at i+2.
            for(int i=0; i < Constants.localServers.length; i+=3) {
                String host = Constants.localServers[i];
                if(host.indexOf('/') > -1 || host.indexOf(':') > -1) {
                    try {
                        host = host.replaceAll("http://", "").replaceAll("https://", "").split("/")[0].split(":")[0];
                    } catch(java.lang.ArrayIndexOutOfBoundsException ex) {
                        // If splitting leaves no parts, the host is kept as given; either way
                        // finally writes the result back into the shared array.
                        host = Constants.localServers[i];
                    } finally {
                        Constants.localServers[i] = host;
                    }
                }
                if(!checkIfParamsFine("server", Constants.localServers[i+1], Constants.localServers[i])) {
                    helpAndExit("Could not connect to server: "+Constants.localServers[i]+":"+Constants.localServers[i+1]);
                }
            }

            // Rebuilds the list from the cleaned hosts so the server gets bare host names.
            String fixedCommandlineArgs = join(Constants.localServers, ",");
            Request.getPort(fixedCommandlineArgs, "0");

            if(Constants.invalidKey) {
                helpAndExit("You provided an invalid key");
            }

            System.out.println("Starting tunnel");

            rssh.init(Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName, Constants.localServers);

            // Polls once per second and reinitialises the tunnel with the same parameters whenever
            // the session is no longer connected; the loop never exits.
            while (true){
                try {
                    Thread.sleep(1000);
                    if (!rssh.session.isConnected()) {
                        System.out.println("Session has been disconnected due to bad connection!");
                        System.out.println("Trying to reconnect session!");
                        tunnel_log("Session got disconnected due to bad connection, trying to reconnect with same parameters");
                        rssh.init(Constants.tunnelHostServer,Constants.remotePorts,Constants.remoteUserName,Constants.localServers);
                    }
                } catch ( InterruptedException e) { }
            }
        }
    }

    // This function checks if following connections are possible or not.
    // If following connection are not possible, tunnel cannot be set up and user will be prompted about it!
    static boolean checkIfParamsFine(String type, String value, String host) {
        // Same check with displayError 1, so a failed server check is also printed to the console.
        return checkIfParamsFine(type, value, host, 1);
    }

    public static boolean checkIfParamsFine(String type, String value, String host, int displayError) {
        // With -skipCheck every value is accepted except one equal to the local server port, which
        // is still checked.
        if(Constants.skipCheckParams && !value.equals(Constants.localServerPort)) {
            return true;
        }

        // Any type other than "server" (case-insensitive) is treated as a folder, which must exist
        // and be a directory.
        if(type.compareToIgnoreCase("server") != 0) {
            // First we handle Local Folder!
            try {
                java.io.File file = new java.io.File(value);

                if(!file.exists() || !file.isDirectory()) {
                    return false;
                }
                tunnel_log("Checked for "+value+". Absolute path given.");
                return true;
            } catch(Exception e) {
                return false;
            }
        }

        // We assume type is server only
        Socket s = new Socket();

        try {
            //Creates an instance of InetAddress based on host (and thereby checks if its DNS resolvable)
            //If just an IP is provided, it will return the socketAddr for that.
            InetAddress addr = InetAddress.getByName(host);
            // Host name resolution happens before the connect; the port must parse as an integer.
            SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(value));

            int timeout = 5000;
            // Waits at most 5000 ms for the TCP connection; success returns true after the finally
            // block closes the socket.
            s.connect(sockaddr, timeout);
            tunnel_log("Checked for "+host+":"+value+". Successfully connected.");
        } catch (IOException e) {
            tunnel_log("Checked for "+host+":"+value+". Got message "+e.getMessage());
            if(displayError == 1) {
                String error_msg = "No one listening on "+host+":"+value;
                tunnel_log(error_msg);
                System.out.println(error_msg);
            }
            if(Constants.extraVerbose){
                e.printStackTrace();
            }

            // Only a refused connection fails the check; timeouts and other I/O errors, including
            // unresolvable hosts, fall through to the true branch.
            if(e.getMessage().contains("Connection refused")) {
                return false;
            }

            // Ignore other exception
            // 1. We assume port has a functional webserver
            // 2. Certificate of the server can be invalid
            // Thus, all other connections should be allowed cause they are working probably over SSL.
            // Localized "connection refused" messages are treated as refused too.
            if(e.getMessage().contains("Verbindungsaufbau abgelehnt")) {
                return false;
            } else if(e.getMessage().contains("Verbinding is geweigerd")) {
                return false;
            } else if(e.getMessage().contains("Yhteys torjuttu")) {
                return false;
            } else if(e.getMessage().contains("Connexion refus")) {
                return false;
            } else if(e.getMessage().contains("F\u00f6rbindelse v\u00e4gras")) {
                return false;
            } else {
                return true;
            }
        }
        finally{
            if(s != null) {
                try {
                    s.close();
                }
                catch(IOException e){ }
            }
        }
        return true;
    }

    // Sets up proxy authentication and proxy system properties
    public static void setProxy() {
        // Installs a process-wide authenticator only when a proxy user is set; it supplies the
        // current user and password on each request.
        if(!Constants.proxyUser.equals("")) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(Constants.proxyUser, Constants.proxyPass.toCharArray());
                }
            });
        }

        // SOCKS and HTTP proxy settings are exclusive; only one set of system properties is
        // written per call.
        if(Constants.socks) {
            System.setProperty("socksProxySet", "true");
            System.setProperty("socksProxyHost", Constants.proxyHost);
            System.setProperty("socksProxyPort", String.valueOf(Constants.proxyPort));

            // We also add this, in case end-user wants to use a proper SOCKS v5 proxy :)
            System.setProperty("java.net.socks.username", Constants.proxyUser);
            System.setProperty("java.net.socks.password", Constants.proxyPass);
        } else {
            System.setProperty("http.proxySet", "true");
            System.setProperty("http.proxyHost", Constants.proxyHost);
            System.setProperty("http.proxyPort", String.valueOf(Constants.proxyPort));
            System.setProperty("http.proxyUser", Constants.proxyUser);
            System.setProperty("http.proxyPassword", Constants.proxyPass);
        }
    }

    // Joins the array elements with the given delimiter
    public static String join(String[] arr, String delim) {
        // Puts the delimiter only between elements, so {"a","1","0"} with "," gives "a,1,0" and an
        // empty array gives "".
        StringBuffer result = new StringBuffer();
        for (int i=0; i < arr.length; i++) {
            result.append(arr[i]);
            if(i<arr.length-1) {
                result.append(delim);
            }
        }
        return result.toString();
    }
}
