/*
 * Response operations available to services: sendFound, taking the target URI.
 */
package it.cynotix.jappsrv;

public interface Response {
	void sendFound(String uri);

}
