/*
 * Base of the admin pages. apply stores the request and requires a logged-in user. It then parses
 * the fixed HTML template, calls the subclass's page(), and puts the result into the div with id
 * body. The header list gets links to home and threads, plus the user's id and contact. The whole
 * document is written as one string, and apply returns null.
 */
package it.cynotix.jappsrv.admin;

import it.cynotix.html.Create;
import it.cynotix.html.Elem;
import it.cynotix.html.Fragment;
import it.cynotix.html.Parser;
import it.cynotix.html.Part;
import it.cynotix.html.Query;
import it.cynotix.html.Text;
import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Service;
import it.cynotix.jappsrv.login.LoginUser;

abstract class PageTemplate implements Service {

  protected Application application = null;
  protected AdminAppData appData = null;
  private Request request;
  
  @Override
  public Void apply(Request req) {
    // These fields are set before page() runs, because subclasses read them through request() and
    // application.
    request = req;
    application = req.application();
    appData = (AdminAppData) application.data();
    LoginUser lu = request.session().login(request);

    // With no login, the request ends with an exception whose message names the login request
    // parameter.
    if (lu == null) throw new RuntimeException("login required " + application.loginManager().loginReqParamName());
    AppServer.log.info("PageTemplate lu=" + lu);

    Fragment f = Parser.parseHtml(template);
    // page() runs after the login check and before the menu is filled.
    Part page = page();
    
    Query q = new Query(f);
    
    Elem headerUl = q.filterName("header").filterName("ul").elem();
    Create.li()
      .set(Create.a("./", Text.creaText(PageHome.label)))
      .addTo(headerUl);
    Create.li()
      .set(Create.a("./" + PageThreads.uri, Text.creaText(PageThreads.label)))
      .addTo(headerUl);
    Create.li()
      .set(Text.creaText(lu.getId() + "-" + lu.getContact()))
      .addTo(headerUl);
    
    q.filterId("body").elem().set(page);
    
    req.write(f.writeToString());
    return null;
  }

  abstract Part page();
  
  protected Request request() {
    return request;
  }


  static private String template = """
<!DOCTYPE html>
<html lang="it">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0">
  <style>
	ul.menu > li {display: inline-block; padding: 0 10px;}
  </style>
</head>
<body>
<header><ul class="menu"></ul></header>
<div id="body"></div>

</body>
</html>

""";
  
}
