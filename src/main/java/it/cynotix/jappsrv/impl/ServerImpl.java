/*
 * Keeps the server's applications in the order added and routes each incoming HTTP request to the
 * first one whose matcher accepts it, answering not found when none does. Applications can only be
 * added before start, and start and shutdown call each application in that same order.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Server;
import it.cynotix.jappsrv.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ServerImpl implements Server {
	
	private List<ApplicationImpl> apps = new ArrayList<>();
	private AppServer appServer;
	private boolean started = false;
	
	public ServerImpl(AppServer appServer) {
		this.appServer = appServer;
	}
	
	@Override
	public synchronized Application addApplication(String appId, Supplier<ApplicationData> appDataSupp) {
		if(started) {
			throw new IllegalStateException("Server started");
		}
		
		// Ids must be unique, compared with equals.
		if(appById(appId) != null) {
			throw new RuntimeException("duplicated appId="+appId);		
		}
		
		ApplicationImpl app = new ApplicationImpl(appServer, appId, appDataSupp.get());
		apps.add(app); 
		return app;
	}
	
	Application appById(String appId) {
		for(Application app: apps) {
			if(app.getAppId().equals(appId)) {
				return app;
			}
		}
		return null;
	}

	
	/**
	 * An application with no matcher accepts everything, so any application added after it is
	 * never reached.
	 */
	private ApplicationImpl match(Request req) {
		for(ApplicationImpl app: apps) {
			if(app.match(req)) {
				return app;
			}
		}
		return null;
	}	
	
	
	public void executeRequest(HttpRequest hreq) {
		RequestImpl req = new RequestImpl(this, hreq);
		// Links the raw request back to its wrapper before any application code runs.
		hreq.setRequestImpl(req);
		// With no matching application the request gets the same 404 as one no service served.
		ApplicationImpl app = match(req);
		if(app == null) {
			req.response().serveNotFound();
			req.complete();
			return;
		}
		app.executeRequest(req);
	}
	

	public synchronized void start() {
		started = true;
		apps.forEach(a -> a.start());	
	}

	
	/**
	 * Shuts each application down, in the order they were started.
	 */
	public synchronized void shutdown() {
		apps.forEach(a -> a.shutdown());
	}

}
