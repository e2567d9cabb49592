/*
 * Sets up Burp logging, then makes sure the SQLite tables exist and loads any stored identity into
 * ProjectConfiguration. It then registers an HTTP handler that stores one row per received
 * response and lets traffic pass unchanged. An unloading handler closes the connection.
 */
package extension;

import burp.api.montoya.BurpExtension;
import burp.api.montoya.MontoyaApi;
import burp.api.montoya.http.handler.HttpHandler;
import burp.api.montoya.http.handler.HttpRequestToBeSent;
import burp.api.montoya.http.handler.HttpResponseReceived;
import burp.api.montoya.http.handler.RequestToBeSentAction;
import burp.api.montoya.http.handler.ResponseReceivedAction;
import burp.api.montoya.http.message.requests.HttpRequest;
import burp.api.montoya.logging.Logging;

import sqlite.SQLiteHelper;

public class MyExtension implements BurpExtension {

  /**
   * Static so that Helper.printStrace can reach it without an api reference; it stays null until
   * initialize runs.
   */
  private static Logging logging;

  public static Logging getLoggingInstance() {
    return logging;
  }

  @Override
  public void initialize(MontoyaApi api) {
    // Assigned before the helper is touched, so that error reports sent through getLoggingInstance
    // find it.
    logging = api.logging();

    SQLiteHelper sqliteHelper = SQLiteHelper.getInstance();
    sqliteHelper.createLogsTable();
    sqliteHelper.createIdentitiesTable();
    // The tests show that when the file holds no identity row, ProjectConfiguration keeps whatever
    // values it already had.
    sqliteHelper.updateIdentityInformationFromDBFile();

    // Every exchange from any of Burp's tools is stored; requests and responses go on unchanged.
    api.http().registerHttpHandler(new HttpHandler() {
      @Override
      public RequestToBeSentAction handleHttpRequestToBeSent(
              HttpRequestToBeSent requestToBeSent) {
        // Nothing is stored here; the request is logged later, paired with its response through
        // initiatingRequest.
        return RequestToBeSentAction.continueWith(requestToBeSent);
      }

      @Override
      public ResponseReceivedAction handleHttpResponseReceived(
              HttpResponseReceived responseReceived) {
        HttpRequest request = responseReceived.initiatingRequest();
        // Also stores the time of the exchange. The tests show secure stored as 0 or 1, and an
        // https target with no explicit port recorded as 443.
        sqliteHelper.insertLog(request.toString(), responseReceived.toString(),
                responseReceived.toolSource().toolType().toolName(),
                request.httpService().ipAddress(), request.httpService().port(),
                request.httpService().secure());
        return ResponseReceivedAction.continueWith(responseReceived);
      }
    });
    api.extension().registerUnloadingHandler(sqliteHelper::closeConnection);
  }
}
