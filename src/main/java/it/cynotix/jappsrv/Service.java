/*
 * A request handler as a Function; lambdas must return null, since the result type is Void.
 */
package it.cynotix.jappsrv;

import java.util.function.Function;

@FunctionalInterface
public interface Service extends Function<Request, Void>{

}
