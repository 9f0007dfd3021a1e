/*
 * Extends the shared startup of the admin application: it adds an active login user with id
 * "root", then has the login manager log its tokens.
 */
package it.cynotix.jappsrv.admin;

import it.cynotix.jappsrv.ApplicationData;
import it.cynotix.jappsrv.login.LoginUser;

/**
 * Application data of the administration app.
 */
public class AdminAppData extends ApplicationData {
  
  @Override
  public void initCustom() {
    super.initCustom();
    application.loginManager().addUser(new LoginUser.Descr("root", LoginUser.Status.ACTIVE));
    application.loginManager().logTokens();
    
  }

}
