/*
 * Registers the admin application on an AppServer. Conf picks the application id, "admin" unless
 * withAppId changes it, and build registers the application. Its data comes from AdminAppData, its
 * per-request data from AdminReqData, and its one service is an AdminMapper. The matcher accepts a
 * request when its URI starts with "/admin/".
 */
package it.cynotix.jappsrv.admin;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.Request;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAdminApp {

  private Application application;
  private String uriPrefix = "/admin/";

  /**
   * Set to FINE and cut off from parent handlers, so its records reach only handlers attached to
   * this logger.
   */
  static Logger logger = Logger.getLogger(ServerAdminApp.class.getSimpleName());

  static {
    logger.setLevel(Level.FINE);
    logger.setUseParentHandlers(false);
  }

  private ServerAdminApp(AppServer appServer, Conf conf) {
    application = appServer.server().addApplication(conf.appId, () -> new AdminAppData());
    application.setAppMatcher(this::match);
    application.setReqDataSupplier(AdminReqData::new);
    // AdminMapper reads the prefix in its constructor, so uriPrefix must already be set, which its
    // field initializer does.
    application.addService(new AdminMapper(this));
  }

  private boolean match(Request req) {
    return req.getUri().startsWith(uriPrefix);
  }

  Application getApplication() {
    return application;
  }

  String getUriPrefix() {
    return uriPrefix;
  }

  public static Conf conf() {
    return new Conf();
  }

  public static class Conf {

    private Conf() {
    }

    private String appId = "admin";

    public Conf withAppId(String adminAppId) {
      this.appId = adminAppId;
      return this;
    }

    public ServerAdminApp build(AppServer appServer) {
      return new ServerAdminApp(appServer, this);
    }

  }

}
