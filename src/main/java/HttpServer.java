/*
 * Serves files under Constants.httpRoot on localhost at Constants.httpServerPort through the JDK's
 * built-in HTTP server, with this object handling every path. init starts that server and then has
 * the RSSh of the CommandLine given to setCommandLineClass open the tunnel, so setCommandLineClass
 * must be called first.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// Serves the local folder (-f) over HTTP, then opens the tunnel to it
public class HttpServer implements HttpHandler {
    CommandLine commandLine;

    public void setCommandLineClass(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public void init() throws IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("localhost", Constants.httpServerPort), 0);
        server.createContext("/", this);
        server.start();
        if(Constants.enableLogging) {
            System.out.println("Serving "+Constants.httpRoot+" at localhost:"+Constants.httpServerPort);
        }
        commandLine.rssh.init(Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName, Constants.localServers);
    }

    public void handle(HttpExchange exchange) throws IOException {
        // A directory, such as the root for GET /, is answered with its index.html.
        File file = new File(Constants.httpRoot, exchange.getRequestURI().getPath());
        if(file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if(!file.isFile()) {
            // The -1 sends the 404 with no body; directories without an index.html end here too.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The type comes from the name's extension, e.g. index.html gives text/html; unknown
        // extensions fall back to application/octet-stream.
        String type = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }
}
