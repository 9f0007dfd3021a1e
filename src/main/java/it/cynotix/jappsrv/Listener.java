/*
 * Read-only view of one listening endpoint: its local port and sslProxied flag.
 */
package it.cynotix.jappsrv;

public interface Listener {
	int getLocalPort();
	boolean isSslProxied();

}
