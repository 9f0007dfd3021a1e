package it.cynotix.jappsrv.admin;

import it.cynotix.jappsrv.urimapper.UriEntry;
import it.cynotix.jappsrv.urimapper.UriMapper;

class AdminMapper extends UriMapper {

  private ServerAdminApp serverAdminApp;
  private String prefix = null;

  AdminMapper(ServerAdminApp serverAdminApp) {
    this.serverAdminApp = serverAdminApp;
    init();
  }

  void init() {
    prefix = serverAdminApp.getUriPrefix();
    UriEntry ue;

    // The empty suffix maps the bare prefix itself, so "/admin/" serves the home page. Each request
    // gets its own page, whose fields hold that request.
    ue = UriEntry.create("id_home", req -> new PageHome().apply(req), UriEntry.Uri.mono(prefix + PageHome.uri));
    add(ue);

    ue = UriEntry.create("id_threads", req -> new PageThreads().apply(req), UriEntry.Uri.mono(prefix + PageThreads.uri));
    add(ue);
  }
  
}
