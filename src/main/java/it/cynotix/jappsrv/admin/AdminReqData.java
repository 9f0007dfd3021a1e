/*
 * Per-request data of the admin app, adding nothing to RequestData.
 */
package it.cynotix.jappsrv.admin;

import it.cynotix.jappsrv.RequestData;

public class AdminReqData extends RequestData {

}
