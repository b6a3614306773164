/*
 * Runs the framework end to end in one process. It builds a ServerComponentMgr from a component
 * version DB, offers an RMI Admin object under the name ADMIN, and wraps both in a Login
 * registered with the ServiceManager singleton. It then looks that service up by its descriptor
 * and drives a client session through login, lease renewal, a component check and logOff. After
 * removing the service and shutting the manager down, it serves one GET handler on HttpServer and
 * fetches it through a URL.
 */
import com.hp.jcore.framework.AdminIF;
import com.hp.jcore.framework.ComponentVersion;
import com.hp.jcore.framework.FrameworkIF;
import com.hp.jcore.framework.Login;
import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.ServerComponentMgr;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.http.GETHandler;
import com.hp.jcore.http.HttpServer;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Properties;

/**
 * Sets up a server, finds it through ServiceManager over TCP discovery, uses a client session on
 * it, then reads a page from an HttpServer.
 */
public class Example
{
    static class Admin extends UnicastRemoteObject implements AdminIF
    {
        /**
         * The implicit super() exports the object on an anonymous port, which is why the
         * constructor declares RemoteException.
         */
        Admin() throws RemoteException
        {
        }
    }

    public static void main(String[] args) throws Exception
    {
        // the server: its component versions, its interfaces and its Login
        PropertyDB versions = new PropertyDB("Components");
        versions.setString("client", "ui.jar", "1.10");
        versions.setString("client", "help.jar", "2.0");
        ServerComponentMgr mgr = new ServerComponentMgr(new ComponentVersion(versions));
        Admin admin = new Admin();
        mgr.addServerInterface("ADMIN", admin);

        ServiceDescriptor sd = new ServiceDescriptor("Example Service", "localhost");
        Login login = new Login(sd, mgr, 30000, admin);
        ServiceManager sm = ServiceManager.getInstance();
        System.out.println("registered: " + sm.registerService(login));

        // the client
        LoginIF found = sm.lookupService(sd, false);
        System.out.println("found: " + found.getServerProperties());
        FrameworkIF session = found.login();
        System.out.println("client id: " + session.getClientID());
        System.out.println("server interfaces: " + session.listServerInterfaces());
        System.out.println("lease renewed: " + session.renewLease());
        PropertyDB mine = new PropertyDB("Components");
        mine.setString("client", "ui.jar", "1.9");
        // The server lists ui.jar 1.10 and help.jar 2.0. Here 1.10 compares above 1.9 part by part
        // (10 > 9), and help.jar is absent from mine, so both names come back.
        System.out.println("outdated components: " + session.getOutdatedComponentList(mine, "client"));
        session.logOff();
        System.out.println("logged off");
        sm.removeService(login);
        sm.shutdown();

        // the HTTP server
        Properties config = new Properties();
        config.setProperty("port", "2715");
        HttpServer http = new HttpServer(config);
        http.addGETHandler("hello", new GETHandler()
        {
            public void doGet(OutputStream out, String uri, HashMap attributes) throws IOException
            {
                // The handler writes the status line, the header and the blank CRLF line itself,
                // before the body.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nHello from " + uri + "\n").getBytes());
            }
        });
        InputStream in = new URL("http://localhost:2715/hello").openStream();
        System.out.print("http: " + new String(in.readAllBytes()));
        in.close();
        // Exported remote objects such as admin can keep the JVM running, so the process ends here
        // explicitly.
        System.exit(0);
    }
}
