/*
 * Runs one accept loop on its own thread for a single address and passes each socket to
 * HttpServerImpl.accpetSocket, closing the socket if that hand-off throws. start creates the
 * thread and run binds a ServerSocket with a backlog of 1024. shutdown sets stopping, closes the
 * socket to unblock accept, and waits up to 3 seconds for the thread.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.Listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketListener implements Listener {

	private InetSocketAddress isa;

	private Thread thread; 

	private boolean stopping = false; 

	private boolean sslProxied = false; 
	
	private ServerSocket ss = null;
	
	private HttpServerImpl server;

	public SocketListener(InetSocketAddress isa, boolean sslProxied, HttpServerImpl server) {
		this.isa = isa;
		this.sslProxied = sslProxied;
		this.server = server;
	}

	void run() {
		// Binding under the lock means shutdown either finds ss set and closes it, or runs first
		// so the loop below never starts.
		synchronized (this) {
			try {
				ss = new ServerSocket(isa.getPort(), 1024,isa.getAddress());
			} catch (Throwable e) {
				// This is thrown on the listener thread, so a bind failure ends that thread rather
				// than the caller of start.
				throw new RuntimeException("SocketListener isa="+isa, e);
			}
		}
		while (!stopping) { 
			Socket s = null;
			try { 
				s = ss.accept();
			} catch (IOException e) {
				if (!stopping) {
					HttpServerImpl.log.severe("SocketListener isa="+isa, e);
				}
				stopping = true;
				break;
			}
			try { 
				server.accpetSocket(this,s);
			} catch (Throwable e) {
				HttpServerImpl.log.severe("SocketListener accpetSocket isa="+isa, e);
				try {
					s.close();
				} catch (IOException ex) {}
			}
		}
		try { 			
			ss.close();
		} catch (IOException e) {}
	}
	
	synchronized void start() {
		thread = new Thread(this::run);
		thread.start();
		HttpServerImpl.log.info("SocketListener listening "+isa);
	}

	synchronized void shutdown() {
		// Repeated calls return at once.
		if (stopping) {
			return;
		}
		HttpServerImpl.log.info("SocketListener shutdown "+isa);
		stopping = true; 
		try {
			if (ss!=null) {
				ss.close();
			}
		} catch (IOException e) {}
		try {
			// Bounded wait so shutdown cannot block forever on the accept thread.
			thread.join(3000);
		} catch (InterruptedException e) {}
	}

	@Override
	public int getLocalPort() {
		return isa.getPort();
	}

	@Override
	public boolean isSslProxied() {
		return sslProxied;
	}
}
