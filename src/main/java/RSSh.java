/*
 * Opens one SSH session to the tunnel host, with the access key as password and, if Constants asks
 * for one, a SOCKS5 or HTTP proxy. It then has the host forward each remote port back to a local
 * server. A later init disconnects the previous session first. Errors are caught, printed and sent
 * to CommandLine.tunnel_log, never thrown.
 */
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

// Reverse SSH tunnel: each remote port of the tunnel host leads to one local server
public class RSSh {
    Session session;
    CommandLine commandLine;

    public void setCommandLineClass(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    // localServers holds host,port,ssl_flag triples; remotePorts one port per triple
    public void init(String host, String[] remotePorts, String user, String[] localServers) {
        if(session != null) {
            session.disconnect();
        }
        try {
            session = new JSch().getSession(user, host, Constants.tunnelPort);
            session.setPassword(Constants.auth_token.getBytes("UTF-8"));
            // The tunnel host's key is not known beforehand
            session.setConfig("StrictHostKeyChecking", "no");
            // JSch sends a keep-alive message to the server after 10 seconds without traffic.
            session.setServerAliveInterval(10000);

            if(Constants.useProxy) {
                if(Constants.socks) {
                    ProxySOCKS5 proxy = new ProxySOCKS5(Constants.proxyHost, Constants.proxyPort);
                    // An empty proxyUser means a proxy without login.
                    if(!Constants.proxyUser.equals("")) {
                        proxy.setUserPasswd(Constants.proxyUser, Constants.proxyPass);
                    }
                    session.setProxy(proxy);
                } else {
                    ProxyHTTP proxy = new ProxyHTTP(Constants.proxyHost, Constants.proxyPort);
                    if(!Constants.proxyUser.equals("")) {
                        proxy.setUserPasswd(Constants.proxyUser, Constants.proxyPass);
                    }
                    session.setProxy(proxy);
                }
            }

            if(Constants.enableLogging) {
                System.out.println("Connecting to "+user+"@"+host+":"+Constants.tunnelPort);
            }
            // Forwardings can only be requested once connect, with its 30 second timeout, has
            // succeeded.
            session.connect(30000);

            String servers = "";
            for(int i=0; i < remotePorts.length; i++) {
                // Remote port i maps to triple i: remotePorts {5001,5002} with localServers
                // {localhost,3000,0,localhost,4000,0} send 5001 to localhost:3000 and 5002 to
                // localhost:4000; the ssl_flag at 3*i+2 is not read here.
                session.setPortForwardingR(Integer.parseInt(remotePorts[i]), localServers[3*i], Integer.parseInt(localServers[3*i+1]));
                servers += (i > 0 ? ", " : "")+localServers[3*i]+":"+localServers[3*i+1];
            }
            System.out.println(Constants.messageOnTunnelConnect+servers);
            CommandLine.tunnel_log("Tunnel connected for "+servers);
        } catch (Exception e) {
            System.out.println("Could not set up the tunnel: "+e.getMessage());
            if(Constants.extraVerbose) {
                e.printStackTrace();
            }
            CommandLine.tunnel_log("Could not set up the tunnel: "+e.getMessage());
        }
    }
}
