/*
 * Runs an embedded Jetty HTTP server that listens only on the loopback address at a fixed port and
 * sends every request path to one ServiceDispatcher servlet. A single instance is created lazily
 * by getInstance; the constructor only configures the server, so nothing listens until start is
 * called. start then blocks its calling thread in join until the server stops. shutdown stops the
 * server and then ends the whole JVM.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.common.AmznCDConstants;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Simple Jetty Server class */
public class JettyServer
{
	private static final Logger logger = LoggerFactory.getLogger(JettyServer.class);

	private final Server server;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static JettyServer instance = null;
	private final ServiceDispatcher serviceDispatcher;

	/**
	 * Protected, so outside code reaches the server through getInstance.
	 */
	protected JettyServer()
	{
		serviceDispatcher = new ServiceDispatcher();
		server = new Server();
		{
			SelectChannelConnector connector = new SelectChannelConnector();
			connector.setHost("127.0.0.1");
			connector.setPort(AmznCDConstants.CD_LS_PORT);
			connector.setName("Amazon Cloud Drive");
			// Address reuse lets a restarted process bind the port while old sockets are still in
			// TIME_WAIT.
			connector.setReuseAddress(true);
			server.setConnectors(new Connector[] { connector });
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		server.setHandler(context);
		{
			ServletHolder sholder = new ServletHolder(serviceDispatcher);
			// Mapping "/" sends every path to the dispatcher, which picks a worker from the URI
			// itself.
			context.addServlet(sholder, "/");
		}
	}

	protected ServiceDispatcher getServiceDispatcher()
	{
		return this.serviceDispatcher;
	}

	/**
	 * Synchronized so that concurrent first calls still create only one server.
	 */
	public static synchronized JettyServer getInstance()
	{
		if (null == instance) {
			instance = new JettyServer();
		}
		return instance;
	}

	/** Starts the server and blocks until it stops. */
	public void start() throws Exception{		
		logger.info("Local service is starting");
		// Start things up!
		server.start();
        // server.start() throws if the port cannot be bound, so this line logs only after a
        // successful start.
        logger.info("Local Service started!");
        server.join();
	}

	public void shutdown() throws Exception
	{
		server.stop();
		// Ends the process, so callers of shutdown never get control back.
		System.exit(0);
	}
}
