/*
 * Sends one GET to /terminal/get_port on Constants.browserStackServer with the key, hosts, folder
 * flag and version. It loads the reply as properties lines and copies them into Constants for
 * RSSh. An invalid key only sets Constants.invalidKey and returns; update=true calls
 * CommandLine.reStart before the rest is read.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// Asks the service's server for a tunnel to the local servers
public class Request {

    // hosts: host,port,ssl_flag triples joined by commas; folder: "1" for a local folder, else "0"
    public static void getPort(String hosts, String folder) throws IOException {
        Properties reply = new Properties();
        try {
            // This URI constructor percent-encodes characters not allowed in a query, such as a
            // space, but keeps & and = as separators.
            java.net.URI uri = new java.net.URI("http", Constants.browserStackServer, "/terminal/get_port",
                    "key="+Constants.auth_token+"&hosts="+hosts+"&folder="+folder+"&version="+Constants.version, null);
            if(Constants.enableLogging) {
                System.out.println("Requesting tunnel: "+uri);
            }
            InputStream in = uri.toURL().openStream();
            reply.load(in);
            in.close();
        } catch (Exception e) {
            if(Constants.extraVerbose) {
                e.printStackTrace();
            }
            // CommandLine.checkConnection picks which hint is shown with the error.
            String reason = CommandLine.checkConnection() ? "Your internet connection works: the server may be down, or blocked by a firewall or proxy."
                    : "Your internet connection seems to be down. Please check it (and your proxy settings) & try again.";
            CommandLine.helpAndExit("Could not connect to "+Constants.browserStackServer+": "+e.getMessage()+"\n"+reason);
        }
        if(Constants.enableLogging) {
            System.out.println("Server replied: "+reply);
        }

        if(reply.getProperty("invalid_key", "").equals("true")) {
            Constants.invalidKey = true;
            return;
        }
        if(reply.getProperty("update", "").equals("true")) {
            CommandLine.reStart();
        }

        Constants.tunnelHostServer = reply.getProperty("tunnel_host", "");
        if(!Constants.repeater.equals("")) {
            Constants.tunnelHostServer = Constants.repeater;
        }
        // Without tunnel_port the current value stays, which is 22 unless it was set earlier.
        Constants.tunnelPort = Integer.parseInt(reply.getProperty("tunnel_port", Constants.tunnelPort+""));
        Constants.remoteUserName = reply.getProperty("username", "");
        // ports=5001,5002 gives {"5001","5002"}; a reply without ports gives one empty string.
        Constants.remotePorts = reply.getProperty("ports", "").split(",");
        Constants.browserStackUsername = reply.getProperty("account", "");
    }
}
