/*
 * Writes one CSV line per request to a rotating file. Conf wraps the rotating stream's
 * configuration, which outputStreamConf exposes for changes before build opens the stream. Each
 * line holds, in order: creation time, request id, session id or "-", method, status code, URI,
 * bytes written, Host and User-Agent. Fields that read request state go through safeStr, so a
 * failing getter writes its exception message instead of stopping the line.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.impl.RequestImpl;
import it.cynotix.log.CSVLine;
import it.cynotix.log.RotatingFileOutputStream;

import java.io.IOException;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.function.Supplier;

/**
 * Used by Server to log standard common requests logs
 */
public class HttpLogs {
  
  private RotatingFileOutputStream out;
  
  private HttpLogs(Conf conf) {
    this.out = conf.rfosConf.build();
  }
  
  /**
   * Writes the log line
   * @param req
   * @param httpReq
   */
  public void log(RequestImpl req, HttpRequest httpReq) {
    Line line = new Line(req, httpReq);
    String text = line.line();
    // One lock for the line and its newline, so lines of requests ending together never mix.
    try {
      synchronized (this) {
        out.append(text);
        out.append('\n');
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static final Conf conf(Path dir, String baseFileName) {
    return new Conf(dir, baseFileName);
  }
  
  public static final class Conf {
    
    RotatingFileOutputStream.Conf rfosConf;
    
    private Conf(Path dir, String baseFileName) {
      rfosConf = RotatingFileOutputStream.conf(dir, baseFileName);
    }
    
    public RotatingFileOutputStream.Conf outputStreamConf() {
      return rfosConf;
    }
    
    public HttpLogs build() {
      return new HttpLogs(this);
    }
  }

  /**
   * Any error on close is ignored.
   */
  public void shutdown() {
    try {
      out.close();
    } catch (Exception e) {}
  }

  /**
   * Fields are zero-padded, two digits and three for milliseconds, so 9:05 prints as "09:05".
   */
  private DateTimeFormatter LOG_TIME_FORMATTER = new DateTimeFormatterBuilder()
      .appendValue(ChronoField.YEAR)
      .appendLiteral('-')
      .appendValue(ChronoField.MONTH_OF_YEAR, 2)
      .appendLiteral('-')
      .appendValue(ChronoField.DAY_OF_MONTH, 2)
      .appendLiteral(':')
      .appendValue(ChronoField.HOUR_OF_DAY, 2)
      .appendLiteral(':')
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
      .appendLiteral(':')
      .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .appendLiteral('.')
      .appendValue(ChronoField.MILLI_OF_SECOND, 3)
      .toFormatter();

  private class Line {
    
    final RequestImpl req;
    final HttpRequest httpReq;
    
    Line(RequestImpl req, HttpRequest httpReq) {
      this.req = req;
      this.httpReq = httpReq;
    }
    
    /**
     * The returned message can itself be null when the exception carries none.
     */
    private String safeStr(Supplier<String> func) {
      String res;
      try {
        res = func.get();
      } catch (Exception e) {
        res = e.getMessage();
      }
      return res;
    }
        
    String line() {
      CSVLine line = CSVLine.create(512); // TODO calcolo lunghezza attesa
      // Time and id are read without safeStr, so an exception here leaves log, which catches only
      // IOException.
      line.addFieldAsIs(LOG_TIME_FORMATTER.format(httpReq.getCreated()));
      line.addFieldAsIs(String.valueOf(httpReq.id()));
      // A request with no session logs "-".
      line.addFieldAsIs(safeStr(() -> req.session() == null ? "-" : String.valueOf(req.session().id())));
      line.addFieldAsIs(safeStr(() -> httpReq.getReqData().getMethod().name()));
      line.addFieldAsIs(safeStr(() -> String.valueOf(req.getResData().getStatusCode())));
      // Free-text values (URI, Host, User-Agent) use addFieldCheck, while fixed-format values use
      // addFieldAsIs.
      line.addFieldCheck(safeStr(() -> req.getUri()));
      line.addFieldAsIs(safeStr(() -> String.valueOf(req.getWriteByteCount())));
      line.addFieldCheck(safeStr(() -> req.getHeader(Const.HttpReqHeader.HOST)));
      line.addFieldCheck(safeStr(() -> req.getHeader(Const.HttpReqHeader.USER_AGENT)));
      return line.string();
    }

  }
  
}
