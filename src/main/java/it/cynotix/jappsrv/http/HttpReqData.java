/*
 * Holds the request line of one HTTP request beside the inherited header list: method, URI and
 * parameter string. It also keeps any error thrown while parsing the header, for Request and
 * Response to read.
 */
package it.cynotix.jappsrv.http;

import it.cynotix.jappsrv.Const;

/**
 * Used to share headers input data with Request and Response
 */
public class HttpReqData extends HttpDataCommon {

  Const.HttpMethod method = null;
  String uri = null;
  String paramStr = null;
  private Throwable exParseHeader = null;

  public Const.HttpMethod getMethod() {
    return method;
  }
  public String getUri() {
    return uri;
  }
  public String getParamStr() {
    return paramStr;
  }
  public Throwable getExParseHeader() {
    return exParseHeader;
  }
  void setExParseHeader(Throwable exParseHeader) {
    this.exParseHeader = exParseHeader;
  }

}
