/*
 * Counters and millisecond timestamps for one connection, filled by HttpConnetion.
 */
package it.cynotix.jappsrv.http;

public class ConnectionStats {

  long created;
  
  long lastReadWait = 0;
  long lastRead = 0;
  long lastWrite = 0;
  
  long dataRead = 0;
  long dataWrite = 0;
  
  int requestCount = 0;
  
}
