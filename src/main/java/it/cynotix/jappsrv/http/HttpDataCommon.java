/*
 * Keeps headers as an ordered list of name/value lines, so repeated names and their order are
 * kept. Names match without regard to case. remove does not delete lines; it nulls their values.
 * getHeader, findFirst and all skip nulled lines, but getHeaderNames and getHeaderValues still
 * include them, the latter yielding null values.
 */
package it.cynotix.jappsrv.http;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class HttpDataCommon {

  List<HeadLine> headers = new ArrayList<>();

  class HeadLine {

    String fieldName;
    String value;

    HeadLine(String fieldName, String value) {
      this.fieldName = fieldName;
      this.value = value;
    }
  }

  protected void addHeader(String key, String value) {
    headers.add(new HeadLine(key, value));
  }

  /**
   * Returns the first value that remove has not nulled, or null.
   */
  public String getHeader(String fieldName) {
    HeadLine hl = findFirst(fieldName);
    return (hl == null) ? null : hl.value;
  }

  public Iterable<String> getHeaderNames() {
    return headers.stream().map(h -> h.fieldName).toList();
  }

  public Iterable<String> getHeaderValues(String fieldName) {
    return headers.stream()
        .filter(h -> h.fieldName.equalsIgnoreCase(fieldName))
        .map(h -> h.value)
        .toList();
  }

  /**
   * For example, with Host=a and host=b, remove("HOST") followed by addHeader("host","c") makes
   * findFirst return the c line.
   */
  protected HeadLine findFirst(String fieldName) {
    for (HeadLine hl : headers) {
      if (hl.value != null && hl.fieldName.equalsIgnoreCase(fieldName))
        return hl;
    }
    return null;
  }

  protected void remove(String fieldName) {
    for (HeadLine hl : headers)
      if (hl.fieldName.equalsIgnoreCase(fieldName))
        hl.value = null;
  }

  public void all(BiConsumer<String, String> items) {
    headers.forEach(hl -> {
      if (hl.value != null) {
        items.accept(hl.fieldName, hl.value);
      }
    });
  }

}
