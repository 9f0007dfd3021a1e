/*
 * Serves one accepted socket. run takes the socket's streams, then loops while neither stopping
 * nor toBeClosed is set. Each pass builds an HttpRequest, submits it to the server and blocks up
 * to 60 seconds on its future, so requests on one connection are handled one after another. A
 * timeout or failed request calls shutdown, which sets stopping once under the object lock and
 * closes input, then flushes and closes output. After the loop the connection unregisters from the
 * server. Stats hold creation, request count and read/write times, used by lastActivity and debug.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.ExceptionConnection;
import it.cynotix.jappsrv.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Class to manage the incoming connection on socket.
 * 
 * To be managed in a thread
 */
public class HttpConnetion {

  HttpServerImpl server;
  
  private SocketListener listener;
  
  /** The socket. */
  private Socket socket;
  
  /**
   * Replaced on each pass of requestIO; debug only prints a marker when it is set.
   */
  HttpRequest currentRequest = null;

  /** Socket inputStream. */
  private InputStream socketInputStream;
  
  /** Socket outputStream. */
  private OutputStream socketOutputStream;
  
  /**
   * Guarded by its own monitor, as runningReqNb shows.
   */
  LinkedList<HttpRequest> runningReqs = new LinkedList<>();

  /**
   * Set when getting or using a stream fails; debug reports them.
   */
  private boolean readClosed = false;
  private boolean writeClosed = false;

  /**
   * Together with stopping, this ends the request loop in run and quiets connection-error logging.
   */
  private boolean toBeClosed = false;
  

  /**
   * Set once in shutdown under the object's lock, so the streams are closed by the first caller
   * only.
   */
  private boolean stopping = false;

  private int id;



  ConnectionStats stats = new ConnectionStats();

  private int keepAliveMaxRequests = 128;

  private int keepAliveTimeOut = 120;
  
  /** Inactive connection milliseconds timeout */
  private long inactiveTimeOut = Duration.ofSeconds(60).toMillis();
  
  /** Requests completion milliseconds timeout */
  private long requestsCompletionTimeOut = Duration.ofSeconds(60).toMillis();
  
  private int localPort = 0;
  
  private static long MAX_HTTPCONN_LIFE_MILLI = Duration.ofHours(2).toMillis();
  
  /**
   * Weak, so a finished thread can be collected; debug then omits it and threadToString prints
   * "null".
   */
  private WeakReference<Thread> thread = null;

  /**
   * Instantiates a new socket connection.
   *
   * @param id the id
   * @param server the server
   * @param sl the socket listener
   * @param socket the socket
   */
  HttpConnetion(int id
      , HttpServerImpl server
      , SocketListener sl
      , Socket socket
      ) {
    super();
    this.id = id;

    this.server = server;
    this.listener = sl;

    this.socket = socket;

    // All stats use server.millis(), so they share the server's clock.
    stats.created = server.millis();
    localPort = socket.getLocalPort();
    // The remote address is looked up only when FINE logging is on; if the lookup fails, its
    // message is logged instead.
    if (HttpServerImpl.log.isLoggable(Level.FINE)) {
      String from;
      try {
        from = socket.getRemoteSocketAddress().toString();
      } catch (Exception e) {
        from = e.getMessage();
      }
      HttpServerImpl.log.fine("HttpConnetion id=" + id + ";" + from);
    }
    
  }

  /**
   * Id.
   *
   * @return the int
   */
  public int id() {
    return id;
  }

  /**
   * Marks the read side closed and closes the input quietly. The null check covers a failed
   * getInputStream, where the stream was never set.
   */
  private void manageReadIOEx(IOException e) {
    HttpServerImpl.log.severe("manageIOException", e);
    readClosed = true;
    try {
      if (socketInputStream != null) socketInputStream.close();
    } catch (Exception ex) {}
  }

  private void manageWriteIOEx(IOException e) {
    HttpServerImpl.log.severe("manageIOException", e);
    writeClosed = true;
    try {
      if (socketOutputStream != null) socketOutputStream.close();
    } catch (Exception ex) {}
  }
  
  
  /**
   * The latest of creation, read and write times; for example created 1000, lastRead 5000 and
   * lastWrite 0 give 5000. lastReadWait is not counted.
   */
  long lastActivity() {
    return Math.max(Math.max(stats.created, stats.lastRead), stats.lastWrite);
  }
  
  synchronized void shutdown() {
    if (stopping) return;
    stopping = true;
    shutdownConn();
  }

  /**
   * Each step has its own try, so a failure closing input still lets output be flushed and closed.
   * It expects run to have set both streams.
   */
  private void shutdownConn() {
    HttpServerImpl.log.info("HttpConnetion shutdown id=" + id);
    try {
      socketInputStream.close();
    } catch (IOException e) {
      HttpServerImpl.log.severe("conn id=" + id, e);
    }
    try {
      socketOutputStream.flush();
    } catch (IOException e) {
      HttpServerImpl.log.severe("conn id=" + id, e);
    }
    try {
      socketOutputStream.close();
    } catch (IOException e) {
      HttpServerImpl.log.severe("conn id=" + id, e);
    }
  }

  
  
  /**
   * One-line summary of state and stats; a failing remote address lookup shows the exception
   * message in its place.
   */
  public String debug() {
    StringBuilder sb = new StringBuilder(256);
    sb.append("id:"           + id());
    sb.append(", ");
    if (readClosed)
    sb.append("readClosed" + ", ");
    if (writeClosed)
    sb.append("writeClosed" + ", ");
    sb.append("created:"      + DateUtils.formatDMYhms(stats.created));
    sb.append(", ");
    sb.append("lastRwait:"    + DateUtils.formatDMYhms(stats.lastReadWait));
    sb.append(", ");
    sb.append("lastR:"        + DateUtils.formatDMYhms(stats.lastRead));
    sb.append(", ");
    sb.append("lastW:"        + DateUtils.formatDMYhms(stats.lastWrite));
    sb.append(", ");
    sb.append("dataR:"        + stats.dataRead);
    sb.append(", ");
    sb.append("dataW:"        + stats.dataWrite);
    sb.append(", ");
    sb.append("channel.isCon:"+ socket.isConnected());
    sb.append(", ");
    String remAddr = null;
    try {
      SocketAddress sa = socket.getRemoteSocketAddress();
      remAddr = sa.toString();
    } catch (Exception e) {
      remAddr = e.getMessage();
    }
    sb.append("addr:");
    sb.append(remAddr);
    sb.append(", ");
    sb.append("requestCount:" + stats.requestCount);
    if (currentRequest != null) {
      sb.append(", ***currentRequest:");
    }

    Thread t = thread == null ? null : thread.get();
    if (t != null) {
      sb.append(", ");
      sb.append("thread:" + t.toString());
    }
    
    return sb.toString();
  }

  public int getKeepAliveTimeOut() {
    return keepAliveTimeOut;
  }

  public int getKeepAliveMaxRequests() {
    return keepAliveMaxRequests;
  }

  int getLocalPort() {
    return localPort;
  }

  /**
   * Returns the IP text without a port. If the lookup or cast fails, the exception message is
   * returned instead of an address.
   */
  public String getRemoteAddr() {
    String remAddr = null;
    try {
      InetSocketAddress sa = (InetSocketAddress) socket.getRemoteSocketAddress();
      remAddr = sa.getAddress().getHostAddress();
    } catch (Exception e) {
      remAddr = e.getMessage();
    }
    return remAddr;
  }

  int runningReqNb() {
    synchronized (runningReqs) {
      return runningReqs.size();
    }
  }
  
  /**
   * Handles one request per call: it counts the request, stamps when waiting began, submits the
   * request and blocks this thread on its future.
   */
  private void requestIO() {
    stats.requestCount++;
    stats.lastReadWait = server.millis();
    currentRequest = new HttpRequest(this);
    Future<?> future = server.acceptHttpRequest(currentRequest);
    
    HttpServerImpl.log.info("requestIO currentRequest " + currentRequest + " future=" + future.isDone());

    ExecutionException execException = null;
    boolean timeout = false;
    // An interrupt does not stop the wait; the loop just waits again. A 60-second timeout ends the
    // wait. The first get runs even when the request is already done, so its failure is seen.
    do {
      try {
        future.get(60, TimeUnit.SECONDS);
        HttpServerImpl.log.info("requestIO future get currentRequest " + currentRequest
            + " future=" + future);
      } catch (InterruptedException e) {
        HttpServerImpl.log.info("requestIO future InterruptedException currentRequest " + currentRequest
            + " future=" + future);
      } catch (ExecutionException e) {
        execException = e;
        logExecutionException(e);
        break;
      } catch (TimeoutException e) {
        timeout = true;
        break;
      }
    } while (!future.isDone());
    
    // Either failure calls shutdown, which sets stopping and ends the loop in run; a normal
    // completion lets run start the next request.
    if (timeout) {
      HttpServerImpl.log.warning("requestIO NOT DONE timeout currentRequest " + currentRequest);
      shutdown();
    } else if (execException != null) {
      HttpServerImpl.log.warning("requestIO NOT DONE exception currentRequest " + currentRequest
          + " cause=" + execException.getCause());
      shutdown();
    } else {
      HttpServerImpl.log.info("requestIO DONE currentRequest " + currentRequest);
    }
    
  }

  /**
   * Picks how much to log. ExceptionNoInput gets no stack trace. ExceptionConnection gets one only
   * when the connection is neither stopping nor marked to close. Other causes are logged with the
   * cause, and a missing cause with the ExecutionException.
   */
  private void logExecutionException(ExecutionException ee) {
    Throwable cause = ee.getCause();
    if (cause == null) {
      HttpServerImpl.log.info("requestIO ExecutionException no cause currentRequest " + currentRequest, ee);
    } else {
      if (cause instanceof ExceptionNoInput) {
        HttpServerImpl.log.info("requestIO ExecutionException connection currentRequest " + currentRequest);
      } else if (cause instanceof ExceptionConnection) {
          if (stopping || toBeClosed) {
            HttpServerImpl.log.info("requestIO ExecutionException connection currentRequest " + currentRequest);
          } else {
            HttpServerImpl.log.info("requestIO ExecutionException connection currentRequest " + currentRequest, ee);
          }
        } else {
        HttpServerImpl.log.info("requestIO ExecutionException connection currentRequest " + currentRequest, cause);
      }
    }
  }

  
  /**
   * Blocks until the connection ends. If either stream cannot be obtained, it returns at once
   * without unregistering or calling shutdown.
   */
  void run() {
    thread = new WeakReference<>(Thread.currentThread());

    try {
      socketInputStream = socket.getInputStream();
    } catch (IOException e) {
      manageReadIOEx(e);
      return;
    }

    try {
      socketOutputStream = socket.getOutputStream();
    } catch (IOException e) {
      manageWriteIOEx(e);
      return;
    }

    while (!stopping && !toBeClosed) {
      requestIO();
    }
    
    // REQUESTS CLOSED OR TOBECLOSED

    server.unregister(this);
    // If a failed request already called shutdown, this call does nothing.
    shutdown();
  }

  public InputStream inputStream() {
    return socketInputStream;
  }
  
  @Override
  public String toString() {
    return "HttpConnetion [id=" + id
        + ", thread=" + threadToString()
        + "]";
  }
  
  public String threadToString() {
    Thread t = thread == null ? null : thread.get();
    return t == null ? "null" : t.toString();
  }
  
  OutputStream outputStream() {
    return socketOutputStream;
  }

  SocketListener getListener() {
    return listener;
  }

}
