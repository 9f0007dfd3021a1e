/*
 * Contract for one hosted application. It covers the application's id, owning server, session and
 * login managers, per-application data and home directory, a request matcher, and the services it
 * runs.
 */
package it.cynotix.jappsrv;

import it.cynotix.jappsrv.login.LoginManager;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.function.Supplier;

public interface Application {
	String getAppId();

	AppServer appServer();

	SessionManager sessionManager();

	void setAppMatcher(Predicate<Request> appMatcher);

	void addService(Service service);

	ApplicationData data();

	Path getApplicationHome();

	void setReqDataSupplier(Supplier<RequestData> reqDataSupplier);

	LoginManager loginManager();

	boolean isLoginManagerEnabled();
}
