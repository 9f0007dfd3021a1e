/*
 * Owns the listening sockets, one fixed thread pool and the list of live connections. Each
 * SocketListener calls accpetSocket for an accepted socket, which wraps it in an HttpConnetion,
 * runs it on the pool and tracks it until unregister. Requests go to the same pool through
 * acceptHttpRequest. The lifecycle moves CREATED → STARTED → STOPPING: listeners added before
 * start are started by start, later ones at once, and none after shutdown. It also supplies a UTC
 * clock for stats timestamps, optional access logs and per-address stats.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.HttpServer;
import it.cynotix.jappsrv.impl.ServerImpl;
import it.cynotix.jappsrv.stats.IpStatsManager;
import it.cynotix.jappsrv.utils.Sleep;
import it.cynotix.log.LogHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpServerImpl implements HttpServer {
	
	private enum Status {
		CREATED,
		STARTED,
		STOPPING
	};
	
	private Status status = Status.CREATED;
	
	private List<SocketListener> listenSockets = new ArrayList<>(4) ; 
	
	private LinkedList<HttpConnetion> activeConn = new LinkedList<>();
	
	private ThreadPoolExecutor threadPool;
	
	private HttpLogs  httpLogs = null;
	
	private final Clock clock = Clock.systemUTC();
	
	private ServerImpl server; 
	
	private IpStatsManager ipStatsManager = null;
	
	private boolean ipStatsEnabled = false;
	
	static LogHelper log = AppServer.log;
	
	public HttpServerImpl(AppServer appServer) {
		super();
		
		ipStatsManager = new IpStatsManager();
		
		// 32 fixed threads with a queue of 64. With all threads busy and the queue full, submit
		// throws RejectedExecutionException; in accpetSocket that reaches SocketListener, which
		// closes the socket.
		threadPool = new ThreadPoolExecutor(32, 32, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(64, false));
		
		if (appServer.getConf().getHttpLogConf() != null) {
			httpLogs = appServer.getConf().getHttpLogConf().build();	
			AppServer.log.info("httpLogs enabled");
		}
		// makes sure the Sleep class is loaded
		Sleep.class.isInterface();
	}
	
	public synchronized void start() {
		// start may succeed only once; any later call throws.
		if (status.ordinal() > Status.CREATED.ordinal()) {
			throw new IllegalStateException();
		}
		status = Status.STARTED;
		log.info("HttpServer.start");
		listenSockets.forEach(sl -> sl.start());
	}

	AtomicInteger connId = new AtomicInteger();
	
	HttpConnetion accpetSocket(SocketListener sl, Socket socket) {
		HttpConnetion h = new HttpConnetion(connId.incrementAndGet(),this, sl, socket);
		log.info("HttpServerImpl new connection sl="+sl+" conn="+h);
		threadPool.submit(h::run, null);
		synchronized (activeConn) {
			activeConn.add(h);			
		}
		return h;
	}
	
	void unregister(HttpConnetion conn) {
		synchronized (activeConn) {
			activeConn.remove(conn);	
		}
	}

	Future<?> acceptHttpRequest(HttpRequest request) {
		return threadPool.submit(request::run);
	}
	
	@Override
	public void addListenAddr(int port, boolean sslProxied) {
		// Binds to the loopback address only.
		addListenAddr(InetAddress.getLoopbackAddress(), port,  sslProxied);
	}
	
	public void addListenAddr(InetAddress bindAddr, int port, boolean sslProxied) {
		addListenAddr(new InetSocketAddress(bindAddr, port),  sslProxied);
	}
	
	public synchronized void addListenAddr(InetSocketAddress isa, boolean sslProxied) {
		// After shutdown, new addresses are silently ignored.
		if (status.ordinal()>=Status.STOPPING.ordinal()) {
			return;
		}
		SocketListener sl = new SocketListener(isa, sslProxied, this);
		listenSockets.add(sl);
		if (status == Status.STARTED) { 
			sl.start();	
		}
		log.info("addListenAddr "+isa);
	}
	
	public long millis() {
		return clock.millis();
	}

	public Instant instant() {
		return clock.instant();
	}

	/**
	 * Stops the listeners first so no new connections arrive, then asks each connection to shut
	 * down on the pool. It waits one second, then stops the pool with a 20 second limit and
	 * finally closes the logs.
	 */
	public synchronized void shutdown() {
		if (status.ordinal()>=Status.STOPPING.ordinal()) {
			return;
		}
		status = Status.STOPPING;
		log.info("HttpServer shutdown");
		listenSockets.forEach(ls->threadPool.submit(ls::shutdown));
		// Each listener is also shut down directly. SocketListener.shutdown is synchronized and
		// returns early once stopping, so whichever call runs second does nothing.
		listenSockets.forEach(ls->ls.shutdown());
		synchronized (activeConn) { 
			activeConn.forEach(ac->threadPool.submit(ac::shutdown));
		}
		Sleep.milli(1000);
		
		threadPool.shutdown();
		try {
			threadPool.awaitTermination(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {} 

		if (!threadPool.isTerminated()) {
			log.warning("threadPool not terminated active="+threadPool.getActiveCount());
		}
		
		if (httpLogs!=null) {
			httpLogs.shutdown();
		}
	}

	public IpStatsManager ipStatsManager() {
		return this.ipStatsManager;
	}

	public boolean isIpStatsEnabled() {
		return ipStatsEnabled;
	}
	
	public void setIpStatsEnabled(boolean ipStatsEnabled) {
		this.ipStatsEnabled = ipStatsEnabled;
	}
	
	public String ipStatsDump() {
		return ipStatsManager().dunpAll();
	}
	
	public List<String> debugConnections() {
		synchronized (activeConn) { 
			// The list is built under the lock, so the caller gets a snapshot.
			return activeConn.stream().map(c->c.debug()).toList();
		}
	}
	
	public ServerImpl getServer() {
		return server;
	}
	
	public void setServer(ServerImpl server) {
		this.server = server;
	}
	
	public HttpLogs httpLogs() {
		return httpLogs;
	}

}
