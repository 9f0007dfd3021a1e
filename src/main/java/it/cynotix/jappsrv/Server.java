/*
 * Registers an application under an id, with a supplier for its ApplicationData.
 */
package it.cynotix.jappsrv;

import java.util.function.Supplier;

public interface Server {

	Application addApplication(String appId, Supplier<ApplicationData> appDataSupplier);

}
