/*
 * The two authenticate helpers each call start before authenticating, so whichever a test uses
 * first launches the server; destinations turns a send or report reply into a lookup by phone
 * number.
 */
package Cydemex.Notify;

import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Request.AuthRequest;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the stand-in messaging server in stubs/ once for the test run (HTTPS on 443, HTTP on
 * HTTP_PORT) and points the library at it. The credentials are those of stubs/account.xml.
 */
public final class StandIn
{
    public static final String API_KEY = "stand-in-api-key";
    public static final String LOGIN = "stand-in";
    public static final String PASSWORD = "stand-in-password";
    public static final int HTTP_PORT = 8089;

    /**
     * Null until the first start; once set, later calls to start return at once.
     */
    private static Process _server;

    public static synchronized void start() throws Exception
    {
        if (_server != null)
            return;

        // Set before the server starts and before any request, so the library's first connection
        // already goes to localhost and trusts the test certificate.
        System.setProperty("notify.host", "localhost");
        System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");

        // Runs the server's single source file with the java launcher of the running JDK.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        _server = new ProcessBuilder(java, "stubs/MessagingServer.java", Integer.toString(HTTP_PORT))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(_server::destroy));

        // The server prints one line once it listens.
        String line = new BufferedReader(new InputStreamReader(_server.getInputStream())).readLine();
        // readLine blocks until the server prints its first line, and gives null if the server
        // exits first.
        if (line == null || !line.contains("listening"))
            throw new Exception("The stand-in messaging server did not start.");
    }

    public static AuthProfile authenticate() throws Exception
    {
        start();
        AuthRequest auth = new AuthRequest();
        auth.setAuthApiKey(API_KEY);
        return auth.authenticate();
    }

    public static AuthProfile authenticateWithLogin() throws Exception
    {
        start();
        AuthRequest auth = new AuthRequest();
        // Unlike the key path, the login path names its auth model.
        auth.setAuthModel(AuthModel.PORTAL_PASS);
        auth.setAuthLogin(LOGIN);
        auth.setAuthPassword(PASSWORD);
        return auth.authenticate();
    }

    /**
     * The destinations of a send or report reply, by phone number.
     */
    public static Map<String, MessageDestination> destinations(APIResponse response) throws Exception
    {
        Map<String, MessageDestination> dests = new HashMap<>();
        for (MessageDestination md : ((MessageResponse) response).getReport().getDestinations())
            dests.put(md.getPhoneNumber(), md);
        return dests;
    }
}
