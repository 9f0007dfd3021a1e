/*
 * Lists every live JVM thread. Each thread gets one paragraph with its id and toString, then a
 * paragraph with each stack frame followed by a line break.
 */
package it.cynotix.jappsrv.admin;

import it.cynotix.html.Create;
import it.cynotix.html.Elem;
import it.cynotix.html.Fragment;
import it.cynotix.html.Part;

import java.util.Map;

public class PageThreads extends PageTemplate {
  
  public static final String uri = "threads";
  public static final String label = "threads";

  @Override
  Part page() {
    Fragment f = Fragment.create();
    
    // The map has no set iteration order, so the thread order on the page can change between
    // requests.
    Map<Thread, StackTraceElement[]> allT = Thread.getAllStackTraces();
    for (var e : allT.entrySet()) {
      f.add(Create.p().set("***** T:" + e.getKey().getId() + " " + e.getKey()));
      Elem pPag = (Elem) Create.p().addTo(f);
      for (StackTraceElement ste : e.getValue()) {
        pPag.add(ste.toString()).add(Create.br());
      }
    }
    return f;
  }

}
