/*
 * Its run method starts a JDK HTTP server on localhost at Constants.localServerPort that answers
 * every request with a JSONP call naming the local servers, followed by Constants.frontendParams.
 * The server is kept in a static field so that close_sockets can stop it. A failed start is
 * printed when logging is on and reported through CommandLine.tunnel_log.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Local server that the service's web pages ask which local servers or folder this tunnel serves
public class TalkLocalTesting implements Runnable, HttpHandler {
    static HttpServer server;

    public void run() {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(Constants.localServerPort)), 0);
            server.createContext("/", this);
            server.start();
        } catch (IOException e) {
            String error = "Could not start Local Server at "+Constants.localServerPort+": "+e.getMessage();
            if(Constants.enableLogging) {
                System.out.println(error);
            }
            CommandLine.tunnel_log(error);
        }
    }

    // Answers GET /?callback=NAME with NAME('host,port,ssl_flag,...'<frontendParams>)
    public void handle(HttpExchange exchange) throws IOException {
        String callback = "";
        String query = exchange.getRequestURI().getQuery();
        // The last callback parameter wins; with none the body starts with the parenthesis, e.g.
        // ('localhost,3000,0').
        for(String param : (query == null ? "" : query).split("&")) {
            if(param.startsWith("callback=")) {
                callback = param.substring("callback=".length());
            }
        }
        byte[] body = (callback+"('"+CommandLine.join(Constants.localServers, ",")+"'"+Constants.frontendParams+")").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/javascript");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // Frees the port, so that an updated jar can take it
    static void close_sockets() {
        if(server != null) {
            // A delay of 0 stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
