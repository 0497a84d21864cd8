// Settings of the command line tunnel, read and set by CommandLine, Request, RSSh, HttpServer and TalkLocalTesting
public class Constants {
    // Switches set from the command line arguments
    public static boolean enableLogging = false;
    public static boolean extraVerbose = false;
    public static boolean localFolder = false;
    public static boolean killOtherTunnels = false;
    public static boolean skipCheckParams = false;
    public static boolean startlocalServer = true;

    // Proxy
    public static boolean useProxy = false;
    public static boolean socks = false;
    public static String proxyHost = "";
    public static int proxyPort = 0;
    public static String proxyUser = "";
    public static String proxyPass = "";

    public static String selfPID = "";
    public static String repeater = "";
    public static String auth_token = "";
    public static String version = "1";
    public static String browserStackServer = "www.browserstack.com";
    public static String messageOnTunnelConnect = "You can now access your local server(s) in our remote browsers: ";

    // Local server for the web pages, and local folder server (-f)
    public static String localServerPort = "38412";
    public static int httpServerPort = 38413;
    public static String httpRoot = "";
    public static String frontendParams = "";
    public static String[] localServers;

    // Answer of the server
    public static boolean invalidKey = false;
    public static String browserStackUsername = "";
    public static String tunnelHostServer = "";
    public static int tunnelPort = 22;
    public static String remoteUserName = "";
    public static String[] remotePorts;
}
