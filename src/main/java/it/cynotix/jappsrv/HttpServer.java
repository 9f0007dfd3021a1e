/*
 * Registers a listening port together with its sslProxied flag.
 */
package it.cynotix.jappsrv;

public interface HttpServer {
	void addListenAddr(int port, boolean sslProxied);
}
