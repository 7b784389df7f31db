/*
 * Starts the proxy server. start runs setMondrianProperties, readConfig, loadJdbcDriver,
 * testConnection and startServer in that order. Each boolean step that fails logs its error and
 * ends the chain before any server is started. readConfig fills serverConfig from
 * ./melvinix.config and copies values into static fields of MelvinixProxyServlet and CacheManager,
 * and every later step reads serverConfig, so they need readConfig to have succeeded. startServer
 * runs Jetty with a CORS filter and two Jersey servlets and blocks until the server stops, while
 * subclasses supply the proxy resource class and the Mondrian property set.
 */
package com.melvinix.proxy;

import com.melvinix.proxy.utils.CacheManager;
import com.melvinix.proxy.utils.ConnectionStringBuilder;
import com.melvinix.proxy.utils.DriverShim;
import com.melvinix.proxy.utils.ExtendedProperties;
import com.melvinix.proxy.utils.LoggerLocator;
import com.melvinix.proxy.utils.RequestValidator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.EnumSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;

public abstract class MelvinixProxy {
	public static final String VERSION_NUMBER = "2.6.11";
	public static final String COMPONENT_MIN_VERSION = "2.6.11";

	/**
	 * Stays null until readConfig loads the file; the driver, connection and server steps all read
	 * their settings from it.
	 */
	protected ExtendedProperties serverConfig;
	protected Logger log = LoggerLocator.getLogger();

	public void start(String[] args) {
		log.info("Version " + VERSION_NUMBER);
		log.info("");

		// Runs before the config is read, so the two Mondrian flags are set whatever
		// melvinix.config contains.
		setMondrianProperties();

		// Each step logs its own failure and returns false, and start then returns without
		// starting the server.
		if (!readConfig()) return;
		if (!loadJdbcDriver()) return;
		if (!testConnection()) return;
		startServer();
	}

	/**
	 * Tells Mondrian to tolerate invalid members in schemas and during queries instead of failing;
	 * a subclass that returns null skips this.
	 */
	protected void setMondrianProperties() {
		Properties props = getMondrianProperties();
		if (props != null) {
			props.setProperty("mondrian.rolap.ignoreInvalidMembers", "true");
			props.setProperty("mondrian.rolap.ignoreInvalidMembersDuringQuery", "true");
		}
	}

	protected boolean readConfig() {
		log.info("Reading config...");

		// The path is relative to the working directory, and the error message prints that
		// directory's absolute path to show where the file was expected.
		Path path = Paths.get("./melvinix.config");
		if (Files.notExists(path)) {
			log.log(Level.SEVERE, "Reading config - FAILED");
			log.log(Level.SEVERE, "File melvinix.config cannot be found at:\n" + Paths.get("./").toAbsolutePath());
			return false;
		}

		serverConfig = new ExtendedProperties();

		InputStream input = null;
		try {
			input = new FileInputStream("./melvinix.config");
			serverConfig.load(input);
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Reading config - FAILED");
			log.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		MelvinixProxyServlet.catalogsPath = serverConfig.getProperty("CATALOGS_PATH", "./");
		// Stored with the configured JDBC delimiter already turned into semicolons; an unset key
		// leaves it empty, which only causes the warning below.
		MelvinixProxyServlet.connectionString = replaceDelimiter(serverConfig.getProperty("CONNECTION_STRING", ""));
		
		// Configured in megabytes and stored in bytes, e.g. 512 becomes 512 * 1024 * 1024 =
		// 536870912; the long literals keep the product from overflowing int.
		CacheManager.memoryLimit = serverConfig.getInteger("CACHE_MEMORY_LIMIT", 0) * 1024L * 1024L;
		CacheManager.enabled = serverConfig.getBoolean("CACHE_ENABLED", true);

		RequestValidator.init();

		if ("".equals(MelvinixProxyServlet.connectionString)) {
			log.warning("Value of CONNECTION_STRING is empty in server.config");
		}

		log.info("Reading config - OK\n");
		return true;
	}

	/**
	 * Replaces every occurrence of the JDBC_DELIMITER character with ';', e.g. with delimiter '|'
	 * the value a=1|b=2 becomes a=1;b=2. Only the first character of the setting counts; when the
	 * key is unset the NUL default means no change, and a null input is returned as is.
	 */
	protected String replaceDelimiter(String connString) {
		char jdbcDelimiter = serverConfig.getProperty("JDBC_DELIMITER", "\0").charAt(0);
		if (jdbcDelimiter != '\0' && connString != null) {
            return connString.replace(jdbcDelimiter, ';');
        }
		return connString;
	}

	protected boolean loadJdbcDriver() {
		log.info("Loading JDBC driver...");
		
		try {
			// A jar: URL ending in !/ names the root inside the driver jar, so the class loader
			// below searches that jar.
			String url = "jar:file:" + serverConfig.getProperty("JDBC_DRIVER_JAR") + "!/";
			log.info("Driver path: " + url);
			
			String className = serverConfig.getProperty("JDBC_DRIVER_CLASS");
			log.info("Driver class name: " + className);

			URL u = new URL(url);
			URLClassLoader classLoader = new URLClassLoader(new URL[] { u });

			Class<?> clazz = Class.forName(className, true, classLoader);
			Driver driver = (Driver)clazz.newInstance();
			// DriverManager only hands out drivers whose class is visible to the caller's class
			// loader, and this driver class lives in the jar's own loader, so it is registered
			// through DriverShim, a class of this application.
			DriverManager.registerDriver(new DriverShim(driver));

			log.info("Loading JDBC driver - OK");
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Loading JDBC driver - FAILED");
			log.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}

		log.info("");
		return true;
	}

	protected boolean testConnection() {
		log.info("Testing connection...");

		try {
			// The configured string is parsed as key-value pairs and only its Jdbc entry is
			// tested, after the same delimiter replacement as above.
			ConnectionStringBuilder builder = new ConnectionStringBuilder(serverConfig.getProperty("CONNECTION_STRING", ""));
			String connectString = replaceDelimiter(builder.get("Jdbc"));

			// When no Jdbc value comes back, no connection is attempted and the step still passes.
			if (connectString != null) {
				// One quote character is stripped from each end independently, e.g. 'jdbc:x'
				// becomes jdbc:x; an empty value fails at charAt(0) and is reported as a failed
				// connection.
				if (connectString.charAt(0) == '"' || connectString.charAt(0) == '\'') {
					connectString = connectString.substring(1);
				}
				if (connectString.charAt(connectString.length() - 1) == '"' || connectString.charAt(connectString.length() -1) == '\'') {
					connectString = connectString.substring(0, connectString.length() - 1);
				}

				// Goes through DriverManager, so it reaches the driver registered in
				// loadJdbcDriver; the connection only proves the data source is reachable and is
				// closed at once.
				Connection connection = DriverManager.getConnection(connectString);
				log.info(String.format("Data Source connection [%s] - OK\n", connection.getCatalog()));
				connection.close();
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Data Source connection - FAILED");
			log.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}

		log.info("");
		return true;
	}

	protected void startServer() {
		log.info("Starting server...");

		// Listens on 50006 unless PORT is set; HTTPS replaces the plain connector with a TLS one
		// on the same port.
		int port = serverConfig.getInteger("PORT", 50006);
		boolean isHttps = serverConfig.getBoolean("HTTPS", false);

		Server server = new Server();

		if (isHttps) {
			// HTTPS Support
			HttpConfiguration https = new HttpConfiguration();
			// Marks requests that arrive over the TLS connector as secure, so servlets see the
			// https scheme.
			https.addCustomizer(new SecureRequestCustomizer());

			SslContextFactory sslContextFactory = new SslContextFactory();
			sslContextFactory.setKeyStorePath(serverConfig.getProperty("KEY_STORE_PATH"));
			sslContextFactory.setKeyStorePassword(serverConfig.getProperty("KEY_STORE_PASSWORD"));
			sslContextFactory.setKeyManagerPassword(serverConfig.getProperty("KEY_MANAGER_PASSWORD"));

			// The SslConnectionFactory decrypts first and passes the stream to the HTTP/1.1
			// factory named by its second argument.
			ServerConnector sslConnector = new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(https));
			sslConnector.setPort(port);

			server.setConnectors(new Connector[] {sslConnector});
		} else {
			ServerConnector connector = new ServerConnector(server);
			connector.setPort(port);

			server.setConnectors(new Connector[]{connector});
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");

		// Enabling CORS for cross-domain requests
		FilterHolder cors = context.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Any origin is allowed, with only the listed methods and headers; the filter covers every
		// path but only direct REQUEST dispatches.
		cors.setInitParameter("allowedOrigins", "*");
		cors.setInitParameter("Access-Control-Allow-Origin", "*");
		cors.setInitParameter("allowedMethods", "GET,POST,OPTIONS,HEAD");
		cors.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");

		server.setHandler(context);

		// Both servlets are Jersey containers, and Jetty routes by the longest matching path, so
		// /MelvinixProxy/... reaches the subclass's resource class and everything else falls to
		// RootServlet.
		ServletHolder proxyServlet = context.addServlet(ServletContainer.class, "/MelvinixProxy/*");
		// Init orders 0 and 1 make Jetty create both servlets at startup, the proxy servlet first,
		// instead of on their first request.
		proxyServlet.setInitOrder(0);
		proxyServlet.setInitParameter("jersey.config.server.provider.classnames", getProxyServletName());		

		ServletHolder rootServlet = context.addServlet(ServletContainer.class, "/*");
		rootServlet.setInitOrder(1);
		rootServlet.setInitParameter("jersey.config.server.provider.classnames", RootServlet.class.getCanonicalName());

		try {
			server.start();

			log.info("Starting server - OK");
			log.info("Server is running at " + (isHttps ? "https://" : "http://") + "localhost:" + port + "/");

			// join blocks until the server stops, so start does not return while serving; destroy
			// in finally releases the server, also after a failed start.
			server.join();
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Starting server - FAILED");
			log.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			server.destroy();
		}
	}

	protected abstract String getProxyServletName();

	/**
	 * May return null, in which case setMondrianProperties changes nothing.
	 */
	protected abstract Properties getMondrianProperties();
}
