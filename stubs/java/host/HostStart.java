// Stand-in for the host network-management server's start (outside code, not in this repository):
// it does the host's part for this module and no more. It opens the database (host and module
// schemas, then an optional seed script that registers sensors), sets the flags of a standalone
// primary server, runs RemoteCollectorInitializer, serves PollerDataCollector in Jetty and hands
// the active self-monitoring polled data to RCSMProvider every 60 s, as the host's poll engine does.
// Usage: HostStart <root folder> <port> [seed.sql]
package host;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.itom.poller.server.communication.PollerDataCollector;
import com.me.itom.remotecollector.server.communication.FileProcessingHandler;
import com.me.itom.remotecollector.server.communication.RCDataHandlerImpl;
import com.me.itom.remotecollector.server.sm.RCSMProvider;
import com.me.itom.remotecollector.server.startup.RemoteCollectorInitializer;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.tools.RunScript;

public class HostStart {

    /** Starts the module on rootDir and serves it on port (0 picks a free port); returns the port. */
    public static int start(String rootDir, int port, String seedSql) throws Exception {
        PureUtils.rootDir = new File(rootDir).getAbsolutePath();
        new File(PureUtils.rootDir).mkdirs();
        if (seedSql != null) {
            try (Reader reader = new FileReader(seedSql)) {
                RunScript.execute(RelationalAPI.getConnection(), reader);
            }
        } else {
            RelationalAPI.getConnection();
        }
        NmsUtil.isOPM = true;
        new RemoteCollectorInitializer().initialize();

        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(PollerDataCollector.class, "/servlets/PollerDataCollector");
        server.setHandler(context);
        server.start();

        RCSMProvider provider = new RCSMProvider();
        ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "RC_SM_POLL");
            t.setDaemon(true);
            return t;
        });
        poller.scheduleAtFixedRate(() -> provider.collectData(PollAPI.getInstance().getActivePolledData("RC_SM_POLL")),
                60, 60, TimeUnit.SECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            RCDataHandlerImpl.getInstance().shutDown();
            FileProcessingHandler.getInstance().shutDown();
        }));
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: HostStart <root folder> <port> [seed.sql]");
            System.exit(2);
        }
        int port = start(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Remote collector server listening on port " + port + " at /servlets/PollerDataCollector");
    }
}
