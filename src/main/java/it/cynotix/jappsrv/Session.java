/*
 * One client session: its id, application, data and logged-in user, plus login.
 */
package it.cynotix.jappsrv;

import it.cynotix.jappsrv.login.LoginUser;

public interface Session {

	Application application();

	SessionData data();

	long id();

	LoginUser loginUser();

	LoginUser login(Request request);

}
