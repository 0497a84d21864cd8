// Stand-in for the service's server, which cannot be had here. It is not the real service: it answers
// /terminal/get_port, prints what /terminal/tunnel_log receives, sends a jar for the self-update, and runs
// the SSH server (sshd-core) that the tunnel connects to.
// Arguments: HTTP_PORT SSH_PORT ACCESS_KEY [ACCOUNT_USERNAME [JAR_FILE JAR_VERSION]]
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class TunnelServerStandIn {
    // The SSH login it accepts, with the access key as password
    static final String LOGIN = "tunnel";

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args[0]);
        int sshPort = Integer.parseInt(args[1]);
        String key = args[2];
        String account = args.length > 3 ? args[3] : "";
        File jar = args.length > 5 ? new File(args[4]) : null;
        String jarVersion = args.length > 5 ? args[5] : "";

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(sshPort);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals(LOGIN) && password.equals(key));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();

        // Once the jar is sent, the program is taken to run that version
        boolean[] jarSent = {false};
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = new HashMap<String, String>();
            for(String param : (query == null ? "" : query).split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            byte[] body;
            if(path.equals("/terminal/get_port")) {
                String reply;
                if(!key.equals(params.get("key"))) {
                    reply = "invalid_key=true\n";
                } else if(jar != null && !jarSent[0] && !jarVersion.equals(params.get("version"))) {
                    reply = "update=true\n";
                } else {
                    String ports = "";
                    int triples = params.getOrDefault("hosts", "").split(",").length / 3;
                    for(int i=0; i < triples; i++) {
                        ServerSocket free = new ServerSocket(0);
                        ports += (i > 0 ? "," : "")+free.getLocalPort();
                        free.close();
                    }
                    reply = "tunnel_host=localhost\ntunnel_port="+sshPort+"\nusername="+LOGIN+"\nports="+ports+"\naccount="+account+"\n";
                }
                body = reply.getBytes("UTF-8");
            } else if(path.equals("/terminal/tunnel_log")) {
                // The trace is the last parameter and may hold '&' itself
                System.out.println("tunnel_log: "+(query.contains("trace=") ? query.substring(query.indexOf("trace=")+6) : ""));
                body = new byte[0];
            } else if(jar != null && path.endsWith(".jar")) {
                body = Files.readAllBytes(jar.toPath());
                jarSent[0] = true;
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        http.start();
        System.out.println("Stand-in server: HTTP on localhost:"+httpPort+", SSH on localhost:"+sshPort);
    }
}
