/*
 * Runs one application's share of request handling. ServerImpl picks it through match.
 * executeRequest then binds the request to it, attaches per-request data when a supplier is set,
 * and offers the request to each registered service in the order added until one handles it. Early
 * endings and prepared responses travel as exceptions, which executeRequest turns into a completed
 * response. The application also owns a home folder under the server home, a session manager made
 * on first use, and a login manager whose secret is kept in the application's JSON persistence.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.ExceptionCompleteRequest;
import it.cynotix.jappsrv.ExceptionServeResponse;
import it.cynotix.jappsrv.ExceptionServerControl;
import it.cynotix.jappsrv.ExceptionSkipService;
import it.cynotix.jappsrv.ExceptionUserError;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.RequestData;
import it.cynotix.jappsrv.Service;
import it.cynotix.jappsrv.SessionManager;
import it.cynotix.jappsrv.login.LoginManager;
import it.cynotix.json.JSonPersist;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;

public class ApplicationImpl implements Application {
	private AppServer appServer;
	private String appId;
	/**
	 * When null, match accepts every request.
	 */
	private Predicate<Request> appMatcher = null;
	private List<Service> servs = new ArrayList<Service>();
	private Path dirPath;
	private ApplicationData appData = null;
	private BiConsumer<Request, ExceptionServeResponse> serveResponseService = null;
	private Path home;
	private Supplier<RequestData> reqDataSupplier = null;
	private LoginManager loginManager;
	
	boolean match(Request req) {
		return appMatcher == null ? true : appMatcher.test(req);
	}
	
	@Override
	public void setAppMatcher(Predicate<Request> appMatcher) {
		this.appMatcher = appMatcher;
	}
	
	public ApplicationImpl(AppServer appServer, String appId, ApplicationData appData) {
		this.appServer = appServer;
		// The home is the server home with the app id appended, e.g. server home /srv and id shop
		// give /srv/shop; mkdirs also creates any missing parent folders.
		home = Path.of(appServer.getServerHome().toString(), appId);
		if(!home.toFile().exists()) { home.toFile().mkdirs(); }
		this.appId = appId;
		this.appData = appData;
	}

	@Override
	public String getAppId() {				
		return appId;
	}

	/**
	 * Exceptions are sorted here. ExceptionCompleteRequest only skips the remaining services
	 * before the normal completion. ExceptionServeResponse replaces the response with the prepared
	 * one. ExceptionServerControl passes up unchanged, and anything else is wrapped in a
	 * RuntimeException.
	 */
	void executeRequest(RequestImpl req) {
		try {
			try {
				executeInner(req);
			} catch(ExceptionCompleteRequest cr) {} // request ended early, still completed below
			req.complete();
		} catch(ExceptionServeResponse e) {
			serveResponseService(req, e);
		} catch(ExceptionServerControl e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	private void executeInner(RequestImpl request) {
		if(AppServer.log.isLoggable(Level.FINER)) AppServer.log.finer("Application::service - app="+getDirPath()+", request="+request);
		request.setApplication(this);
		if(reqDataSupplier != null) {
			RequestData data = reqDataSupplier.get();
			data.init(request);
			request.data(data);
		}
		// A service counts as serving by returning normally. Throwing ExceptionSkipService hands
		// the request to the next service, and any throwable other than ExceptionServerControl
		// ends the loop as ExceptionUserError.
		boolean serviced = false;
		Throwable t = null;
		for (Service service : servs) {
				try {
					service.apply(request);
				} catch (ExceptionSkipService skip) {
					continue;		
				} catch (ExceptionServerControl e) {
					throw e;
				} catch (Throwable e) {
					throw new ExceptionUserError(e);
				}
				serviced = true;
				break;
		}	
		// A request that no service served, and to which none wrote, gets a 404 body.
		if(!serviced && request.getStatus() ==  RequestInner.Status.READY) {
			request.response().serveNotFound();
		}
	}

	@Override
	public void addService(Service service) {
		AppServer.log.info("ApplicationImpl "+this+" addService "+service);
		servs.add(service);
	}
	
	private SessionManagerImpl sessionManager = null;
	
	@Override
	public SessionManager sessionManager() {		
		// Made on the first call and then reused, so shutdown only reaches a session manager if
		// something called this method earlier.
		if(sessionManager == null) {
			sessionManager = new SessionManagerImpl(this);
		}
		return sessionManager;
	}

	Path getDirPath() {
		return dirPath;
	}


	@Override
	public ApplicationData data() {
		return appData;
	}

	/**
	 * With no custom handler set, only the status code and headers carried by the exception are
	 * copied before completing; no body bytes are written here.
	 */
	private void serveResponseService(RequestImpl request, ExceptionServeResponse esr) {
		if(!request.clearResponse()) {
			throw new RuntimeException("!request.clearResponse()");
		}

		if(serveResponseService != null) {
			serveResponseService.accept(request, esr);
			return;
		}
		
		request.setStatusCode(esr.getResData().getStatusCode());
		esr.getResData().all((h, v) -> request.setHeader(h, v));
				
		request.complete();
	}

	@Override
	public Path getApplicationHome() {
		return home;
	}

	/**
	 * Called from ServerImpl.start after the server is marked started; hands this application to
	 * its data for initialisation.
	 */
	public void start() {
		data().init(this);
	}

	/**
	 * Stores the sessions, when the session manager was made, then runs the data's custom hook.
	 */
	public void shutdown() {
		if(sessionManager != null) {
			sessionManager.shutdown();
		}
		data().shutdownCustom();
	}

	@Override
	public AppServer appServer() {
		return appServer;
	}

	@Override
	public void setReqDataSupplier(Supplier<RequestData> reqDataSupplier) {
		this.reqDataSupplier = reqDataSupplier;
	}

	@Override
	public boolean isLoginManagerEnabled() {
		if(loginManager != null) return true;
		return false;
	}
	
	@Override
	public LoginManager loginManager() {
		
		// Sessions must be enabled first. The secret is read from persistence under "secret". When
		// it is absent, 64 random bytes are generated, stored base64-encoded and used, so later
		// calls reading the same store get the same bytes.
		if(loginManager == null) {
			if(!sessionManager().isEnabled()) {
				throw new IllegalStateException("enable session before using LoginManger");
			}
			JSonPersist pers = data().getJSonPersist("LoginManager");
			String sEnc = pers.getString("secret");
			if(sEnc == null) {
				byte[] secret = new byte[64];
				new SecureRandom().nextBytes(secret);
				sEnc = encodeBase64(secret);
				pers.setString("secret", sEnc);
			}
			
			loginManager = LoginManager.builder(getAppId(), decodeBase64(sEnc)).build(); 
		}
		return loginManager;
	}
	
	/**
	 * The MIME decoder also accepts text broken by line separators, while encodeBase64 writes
	 * none.
	 */
	private static byte[] decodeBase64(String sEnc) {
		return Base64.getMimeDecoder().decode(sEnc);
	}
	
	private static String encodeBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

}
