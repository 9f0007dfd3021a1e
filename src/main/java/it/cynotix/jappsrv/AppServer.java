/*
 * Builds and owns one HTTP front end and one application server core, and connects the HTTP side
 * to the core before either one starts. A nested fluent configuration collects the server home,
 * optional admin settings and optional HTTP log settings. Its build method passes the
 * configuration to the constructor. start launches the core and then the HTTP side, and a second
 * call is refused. Shutdown runs in the reverse order, HTTP side first. It is also registered as a
 * JVM shutdown hook, and a stopping flag turns every repeat call into a no-op.
 */
package it.cynotix.jappsrv;

import it.cynotix.jappsrv.admin.ServerAdminApp;
import it.cynotix.jappsrv.http.HttpLogs;
import it.cynotix.jappsrv.http.HttpServerImpl;
import it.cynotix.jappsrv.impl.ServerImpl;
import it.cynotix.log.LogHelper;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.logging.Level;

public class AppServer {
	private AppServerConf conf;
	private ServerImpl server = null;
	private HttpServerImpl httpServer = null;
	public static LogHelper log = LogHelper.fromName(AppServer.class.getName());

	/**
	 * confCheck must run before the directory check because serverHome may still be null until
	 * then. The home directory is created if it is absent. The HTTP server gets the core through
	 * setServer only after both exist. The admin app is built last, so it sees a fully wired
	 * server.
	 */
	public AppServer(AppServerConf appServerConf) {
		this.conf = appServerConf;
		confCheck();
		if (!conf.serverHome.toFile().exists()) {
			conf.serverHome.toFile().mkdirs();
		}
		httpServer = new HttpServerImpl(this);
		server = new ServerImpl(this);
		httpServer.setServer(server);
		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownInner));
		if (appServerConf.isAdminEnabled()) {
			appServerConf.adminConf.build(this);
		}
	}

	/**
	 * When no home is set, it defaults to the absolute, normalized current working directory, for
	 * example /opt/app when the process is started from there.
	 */
	private void confCheck() {
		if (this.conf.getServerHome() == null) {
			this.conf.withServerHome(Path.of("").toAbsolutePath().normalize());
		}
	}

	public Server server() {
		return this.server;
	}

	public HttpServer httpServer() {
		return this.httpServer;
	}

	public AppServerConf getConf() {
		return conf;
	}

	// ===== START
	private boolean started = false;

	/**
	 * A second call throws IllegalStateException. The flag is set before either start, so a start
	 * that fails still counts as started.
	 */
	public synchronized void start() {
		if (started) {
			throw new IllegalStateException("alredy started");
		}
		started = true;
		this.server.start();
		this.httpServer.start();
	}

	// ===== SHUTDOWN

	private boolean stopping = false;

	/**
	 * The stopping guard lets the shutdown hook and an explicit shutdown() share this path while
	 * stopping each component once. The first warning is logged on every call, including ignored
	 * ones.
	 */
	synchronized void shutdownInner() {
		AppServer.log.warning("shutdownInner called");
		if (stopping) {
			return;
		}
		stopping = true;
		AppServer.log.warning("shutdownInner start");
		this.httpServer.shutdown();
		this.server.shutdown();
	}

	private boolean exitCalled = false;

	static {
		// This class logs at FINE and above, through its own handlers only and not the parent
		// logger's.
		log.logger().setLevel(Level.FINE);
		log.logger().setUseParentHandlers(false);
	}

	/**
	 * Stops the components and then exits the JVM with status 0. System.exit runs the registered
	 * hook, which re-enters shutdownInner and returns at the stopping guard.
	 */
	public void shutdown() {
		AppServer.log.warning("shutdown");
		shutdownInner();
		if (exitCalled) {
			return;
		}
		exitCalled = true;
		System.exit(0);
	}

	public Path getServerHome() {
		return conf.getServerHome();
	}

	/**
	 * Entry point for the fluent configuration, since the AppServerConf constructor is private.
	 */
	public static AppServerConf conf() {
		return new AppServerConf();
	}

	public static class AppServerConf {
		private ServerAdminApp.Conf adminConf = null;
		private HttpLogs.Conf httpLogConf = null;
		private Path serverHome = null;

		private AppServerConf() {
		}

		public Path getServerHome() {
			return serverHome;
		}

		public AppServerConf withServerHome(Path serverHome) {
			this.serverHome = serverHome;
			return this;
		}

		/**
		 * Enables the admin app by creating its default configuration and then letting the
		 * callback adjust it. A null callback keeps the defaults, and isAdminEnabled becomes true
		 * in either case.
		 */
		public AppServerConf withAdmin(Consumer<ServerAdminApp.Conf> adminConf) {
			this.adminConf = ServerAdminApp.conf();
			if (adminConf != null) {
				adminConf.accept(this.adminConf);
			}
			return this;
		}

		public AppServerConf enableHttpLogs(Path dir, String baseFileName) {
			this.httpLogConf = HttpLogs.conf(dir, baseFileName);
			return this;
		}

		/**
		 * enableHttpLogs must be called first, otherwise there is no HttpLogs.Conf to adjust and
		 * this throws IllegalStateException.
		 */
		public AppServerConf configureHttpLogs(Consumer<HttpLogs.Conf> httpLogConfig) {
			if (httpLogConf == null) {
				throw new IllegalStateException("enableHttpLogs before");
			}
			httpLogConfig.accept(httpLogConf);
			return this;
		}

		public HttpLogs.Conf getHttpLogConf() {
			return httpLogConf;
		}

		public AppServer build() {
			return new AppServer(this);
		}

		/**
		 * True exactly when withAdmin has been called.
		 */
		public boolean isAdminEnabled() {
			if (adminConf != null) {
				return true;
			}
			return false;
		}
	}

}
