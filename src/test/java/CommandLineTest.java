/*
 * Launches target/tunnel.jar as a separate java process with the given arguments, points it at a
 * TunnelServerStandIn process started from the test classpath, and checks what the jar prints and
 * what its tunnels and local server answer. Each Run collects a process's merged output on a
 * daemon thread; waitFor polls that output for a text, and ended waits for the process to exit.
 * Started processes and JDK HTTP servers are recorded in lists, so that stopAll kills and stops
 * them after each test, together with the children the self-update starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the packaged jar as the user does, against the stand-in server of stubs/
class CommandLineTest {
    static final String KEY = "TestKey123";
    static final String CONNECTED = "in our remote browsers: ";

    List<Process> processes = new ArrayList<Process>();
    List<HttpServer> localServers = new ArrayList<HttpServer>();
    @TempDir
    Path tmp;

    // A started process and all it printed
    class Run {
        Process process;
        /**
         * StringBuffer is synchronized, since the reader thread appends while the test thread
         * reads.
         */
        StringBuffer output = new StringBuffer();

        Run(List<String> command) throws IOException {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            processes.add(process);
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    int c;
                    while((c = in.read()) != -1) {
                        // Each byte is cast to one char, which is enough for the ASCII texts the
                        // tests look for.
                        output.append((char) c);
                    }
                } catch (IOException e) { }
            });
            reader.setDaemon(true);
            reader.start();
        }

        String waitFor(String text) throws InterruptedException {
            // Polls up to 300 times at 100 ms, about 30 seconds, before the assertion fails and
            // shows the output so far.
            for(int i=0; i < 300 && output.indexOf(text) < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(output.indexOf(text) >= 0, "no '"+text+"' in:\n"+output);
            return output.toString();
        }

        String ended() throws InterruptedException {
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "still running:\n"+output);
            // A short pause lets the reader thread append the last output after the process has
            // exited.
            Thread.sleep(200);
            return output.toString();
        }

        // The remote ports that the server handed out, as -v prints them
        String[] remotePorts() throws InterruptedException {
            // Needs the jar started with -v, because the ports only appear in the logged server
            // reply; e.g. ports=5001,5002 gives {"5001","5002"}.
            Matcher m = Pattern.compile("ports=([0-9,]+)").matcher(waitFor(CONNECTED));
            assertTrue(m.find());
            return m.group(1).split(",");
        }
    }

    @AfterEach
    void stopAll() throws InterruptedException {
        for(Process p : processes) {
            // Also what the self-update started beneath it
            p.descendants().forEach(h -> h.destroyForcibly());
            p.destroyForcibly().waitFor();
        }
        for(HttpServer s : localServers) {
            s.stop(0);
        }
    }

    /**
     * Binding port 0 lets the system pick a free port, which is released again when the socket
     * closes.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    Run tunnel(Path jar, String... args) throws IOException {
        List<String> command = new ArrayList<String>(List.of("java", "-jar", jar.toString()));
        command.addAll(List.of(args));
        return new Run(command);
    }

    Run tunnel(String... args) throws IOException {
        return tunnel(Path.of("target/tunnel.jar"), args);
    }

    // Starts the stand-in server; returns its address, the program's third argument
    String standIn(List<Run> log, String... settings) throws Exception {
        int httpPort = freePort();
        // The class runs from this test's own classpath with an HTTP port, an SSH port and KEY,
        // followed by the optional account, jar and version settings.
        List<String> command = new ArrayList<String>(List.of("java", "-cp", System.getProperty("java.class.path"),
                "TunnelServerStandIn", httpPort+"", freePort()+"", KEY));
        command.addAll(List.of(settings));
        Run server = new Run(command);
        // Returns only after the ready line is printed, so the jar never contacts a server that is
        // not yet listening.
        server.waitFor("Stand-in server:");
        if(log != null) {
            log.add(server);
        }
        return "localhost:"+httpPort;
    }

    // A local server that answers every request with text; returns its port
    int localServer(String text) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, text.length());
            exchange.getResponseBody().write(text.getBytes());
            exchange.close();
        });
        server.start();
        localServers.add(server);
        return server.getAddress().getPort();
    }

    static String get(String port, String path) throws IOException {
        try (InputStream in = new URL("http://localhost:"+port+path).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void tooFewArgumentsAndTheExampleKeyEndWithTheOptions() throws Exception {
        // A single argument fails the argument check and prints the options.
        String out = tunnel("SomeKey").ended();
        assertTrue(out.contains("Need at least two arguments!") && out.contains("Configuration Options:"), out);
        assertTrue(tunnel("DsVCgeAAEa6n87edGNo9", "localhost,3000,0").ended().contains("Error: Invalid Key"));
    }

    @Test
    void twoLocalServersAnswerThroughTheirOwnRemotePorts() throws Exception {
        int first = localServer("first server");
        int second = localServer("second server");
        // Two triples, so the reply holds two ports: remote[0] for first and remote[1] for second.
        String hosts = "localhost,"+first+",0,localhost,"+second+",0";
        String[] remote = tunnel("-v", KEY, hosts, standIn(null, "account")).remotePorts();
        assertEquals("first server", get(remote[0], "/"));
        assertEquals("second server", get(remote[1], "/"));
        // The JSONP answer on the fixed local port lists the hosts exactly as given, with nothing
        // after the closing quote in this mode.
        assertEquals("cb('"+hosts+"')", get(Constants.localServerPort, "/?callback=cb"));
    }

    @Test
    void hostParamErrors() throws Exception {
        // A host list that is not made of triples is refused.
        assertTrue(tunnel(KEY, "localhost,3000").ended().contains("Invalid value for host_port param"));
        int none = freePort();
        // A free port with no listener fails the jar's reachability check of the local server.
        assertTrue(tunnel(KEY, "localhost,"+none+",0").ended().contains("Could not connect to server: localhost:"+none));
    }

    @Test
    void serverRefusesKeyOrCannotBeReached() throws Exception {
        List<Run> log = new ArrayList<Run>();
        String server = standIn(log, "account");
        int local = localServer("local");
        assertTrue(tunnel("WrongKey", "localhost,"+local+",0", server).ended().contains("You provided an invalid key"));
        // The jar reports its check of the local server to /terminal/tunnel_log, which
        // TunnelServerStandIn prints, even when the key is refused.
        log.get(0).waitFor("Checked for localhost:"+local);

        // The request goes through the HTTP proxy: here the stand-in itself, as the server's name resolves nowhere
        String out = tunnel("-proxyHost", "localhost", "-proxyPort", server.split(":")[1], "WrongKey", "localhost,"+local+",0", "server.invalid").ended();
        assertTrue(out.contains("You provided an invalid key"), out);

        // A free port with no listener gives a server address that cannot be reached.
        String nowhere = "localhost:"+freePort();
        assertTrue(tunnel(KEY, "localhost,"+local+",0", nowhere).ended().contains("Could not connect to "+nowhere));
    }

    @Test
    void folderIsServedThroughTheTunnel() throws Exception {
        Files.writeString(tmp.resolve("index.html"), "<p>index</p>");
        Files.writeString(tmp.resolve("style.css"), "p {}");
        // With -f the second argument is the folder, served through HttpServer on a single remote
        // port.
        String remote = tunnel("-v", "-f", KEY, tmp.toString(), standIn(null, "account")).remotePorts()[0];
        assertEquals("<p>index</p>", get(remote, "/"));
        assertEquals("p {}", get(remote, "/style.css"));
        assertEquals(404, ((HttpURLConnection) new URL("http://localhost:"+remote+"/missing.html").openConnection()).getResponseCode());
        // In folder mode the answer ends with a triple ending in 0, and frontendParams adds the
        // folder path as a second quoted argument.
        assertTrue(get(Constants.localServerPort, "/?callback=cb").endsWith(",0','"+tmp+"')"));
    }

    @Test
    void folderErrors() throws Exception {
        assertTrue(tunnel("-f", KEY, "relative/folder").ended().contains("Please provide absolute path to folder"));
        String missing = tmp.resolve("missing").toString();
        assertTrue(tunnel("-f", KEY, missing, standIn(null, "account")).ended().contains("Folder: "+missing+" doesn't exists!"));
        assertTrue(tunnel("-f", KEY, tmp.toString(), standIn(null)).ended().contains("Username is required to test local folders"));
    }

    @Test
    void onlyAutomateStartsNoLocalServer() throws Exception {
        tunnel("-onlyAutomate", KEY, "localhost,"+localServer("local")+",0", standIn(null, "account")).waitFor(CONNECTED);
        // Connecting to the local server port must fail, because -onlyAutomate leaves that server
        // unstarted.
        assertThrows(IOException.class, () -> new Socket("localhost", Integer.parseInt(Constants.localServerPort)).close());
    }

    @Test
    void secondCopyIsRefusedUnlessForceKillsTheFirst() throws Exception {
        // The check finds the jar under the file name that -h shows
        Path jar = Files.copy(Path.of("target/tunnel.jar"), tmp.resolve("BrowserStackTunnel.jar"));
        String server = standIn(null, "account");
        String hosts = "localhost,"+localServer("local")+",0";
        Run first = tunnel(jar, KEY, hosts, server);
        first.waitFor(CONNECTED);
        // While the first copy runs, a second copy exits with the refusal; with -force a third
        // copy takes over, and the first must exit within 10 seconds.
        assertTrue(tunnel(jar, KEY, hosts, server).ended().contains("There is another JAR already running"));
        tunnel(jar, "-force", KEY, hosts, server).waitFor(CONNECTED);
        assertTrue(first.process.waitFor(10, TimeUnit.SECONDS));
        // The local port answers again, now served by the third copy.
        assertEquals("cb('"+hosts+"')", get(Constants.localServerPort, "/?callback=cb"));
    }

    @Test
    void serverAskingForAnUpdateReplacesTheJar() throws Exception {
        Path jar = Files.copy(Path.of("target/tunnel.jar"), tmp.resolve("tunnel.jar"));
        Path update = Files.writeString(tmp.resolve("update.jar"), "the new version");
        // The server sends update=true until the jar has been fetched, since any version other
        // than 2, such as the jar's own 1, counts as outdated.
        String server = standIn(null, "account", update.toString(), "2");
        String out = tunnel(jar, KEY, "localhost,"+localServer("local")+",0", server).ended();
        assertTrue(out.contains("Updating jar file..."), out);
        // The running jar's file is overwritten with the served bytes.
        assertEquals("the new version", Files.readString(jar));
        assertFalse(Files.exists(tmp.resolve("Browserstack.cmd")));

        // The script starts the new jar on the terminal with the same arguments, a folder with a space among them
        Files.copy(Path.of("target/tunnel.jar"), jar, StandardCopyOption.REPLACE_EXISTING);
        Path folder = Files.createDirectory(tmp.resolve("my folder"));
        // This time the served jar is the real build, so the restarted process can go on and
        // connect.
        server = standIn(null, "account", "target/tunnel.jar", "2");
        // script -qec runs the command on a pseudo-terminal, which is why the expected lines end
        // with \r\n; /dev/null takes the place of the typescript file.
        new Run(List.of("script", "-qec", "java -jar "+jar+" -f "+KEY+" '"+folder+"' "+server, "/dev/null"))
                .waitFor("Updating jar file...\r\nVerifying parameters\r\nYou can now access your local HTML");
    }
}
