/*
 * Builds the body of the admin home page: a shutdown link, then a heading and one paragraph for
 * each entry in the HTTP server's connection debug list. When the request has a shutdown
 * parameter, the page logs it and starts a thread. That thread sleeps one second before it shuts
 * the server down, and this page still renders in the meantime.
 */
package it.cynotix.jappsrv.admin;

import it.cynotix.html.Create;
import it.cynotix.html.Fragment;
import it.cynotix.html.Part;
import it.cynotix.html.Text;
import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.http.HttpServerImpl;
import it.cynotix.jappsrv.utils.Sleep;

public class PageHome extends PageTemplate {
  
  public static final String uri = "";
  public static final String label = "home";

  @Override
  Part page() {
    // shutdown
    if (request().getParameter("shutdown") != null) shutdown();
    Fragment f = Fragment.create();
    Create.p().add(Create.a("?shutdown=now", Text.creaText("shutdown"))).addTo(f);
    Create.h(1).setText("connections").addTo(f);
    // The cast needs the app server's HTTP server to be an HttpServerImpl.
    for (String conn : ((HttpServerImpl) application.appServer().httpServer()).debugConnections()) {
      Create.p().setText(conn).addTo(f);
    }
    return f;
  }
  
  private void shutdownDelay() {
    Sleep.milli(1000L);
    application.appServer().shutdown();
  }

  private void shutdown() {
    AppServer.log.logInfo("admin shutdown");
    new Thread(this::shutdownDelay).start();
  }

}
