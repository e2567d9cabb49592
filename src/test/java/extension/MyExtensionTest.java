/*
 * Tests the extension from end to end: a host object loads it, hands it HTTP exchanges and unloads
 * it, and the tests then read the SQLite file directly over JDBC. Both SQLiteHelper and
 * ProjectConfiguration are singletons, so their state carries over between tests. For that reason
 * each test first points the helper at a new file under a JUnit temporary directory.
 */
package extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import burp.StandInBurp;
import burp.api.montoya.core.ToolType;
import burp.api.montoya.http.handler.ResponseReceivedAction;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sqlite.SQLiteHelper;
import utilities.ProjectConfiguration;

class MyExtensionTest {

  private static final String REQUEST = "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n";
  private static final String RESPONSE = "HTTP/1.1 200 OK\r\n\r\nhi";

  @TempDir
  Path dir;
  /**
   * This is the same singleton instance in every test, so a connection or file left by one test
   * would otherwise reach the next.
   */
  private final SQLiteHelper helper = SQLiteHelper.getInstance();
  private final ProjectConfiguration config = ProjectConfiguration.getInstance();
  private final StandInBurp burp = new StandInBurp();

  /** Points the helper at a file of this test, as the tests must, then starts the extension. */
  private Path start(String fileName) {
    Path file = dir.resolve(fileName);
    // resetConnection follows setFileLocation so the new file is the one opened before the
    // extension creates its tables.
    helper.setFileLocation(file.toString());
    helper.resetConnection();
    burp.load(new MyExtension());
    return file;
  }

  /**
   * Opens its own JDBC connection and returns each row as a list of column values in select order.
   * SQLite integers come back as Integer, so secure reads as 0 or 1.
   */
  private static List<List<Object>> rows(Path file, String sql) throws Exception {
    List<List<Object>> rows = new ArrayList<>();
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file);
            ResultSet rs = conn.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        List<Object> row = new ArrayList<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.add(rs.getObject(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  private List<String> identity() {
    return Arrays.asList(config.getProjectId(), config.getProjectName(), config.getPentesterId(),
        config.getPentesterName());
  }

  @Test
  void startCreatesBothTablesAndLoadsAStoredIdentity() throws Exception {
    Path file = start("new.db");
    assertEquals(List.of(List.of("burpsuite_logs"), List.of("identities")), rows(file,
        "SELECT name FROM sqlite_master WHERE name IN ('burpsuite_logs', 'identities') ORDER BY name"));

    helper.insertOrUpdateTableIdentities("P1", "Project", "T1", "Tester");
    // Overwritten so the assertion below can only pass if the second start reloads the identity
    // from the file.
    config.setProjectId("not loaded");
    start("new.db");
    assertEquals(List.of("P1", "Project", "T1", "Tester"), identity());
  }

  @Test
  void eachExchangeBecomesOneRowAndGoesOnUnchanged() throws Exception {
    Path file = start("capture.db");
    ResponseReceivedAction answer =
        burp.send(ToolType.PROXY, "http://localhost:8080/", REQUEST, RESPONSE);
    burp.send(ToolType.REPEATER, "https://localhost/", "POST / HTTP/1.1\r\n\r\n", "HTTP/1.1 204\r\n\r\n");

    assertEquals(RESPONSE, answer.response().toString());
    String ip = InetAddress.getByName("localhost").getHostAddress();
    List<List<Object>> rows = rows(file, "SELECT raw_request, raw_response, tool_source, "
        + "ip_address, port, secure FROM burpsuite_logs ORDER BY id");
    assertEquals(List.of(List.of(REQUEST, RESPONSE, "Proxy", ip, 8080, 0),
        List.of("POST / HTTP/1.1\r\n\r\n", "HTTP/1.1 204\r\n\r\n", "Repeater", ip, 443, 1)), rows);
    // Each stored time must be text that LocalDateTime.parse accepts, with date and time joined by
    // T.
    for (List<Object> time : rows(file, "SELECT datetime FROM burpsuite_logs")) {
      LocalDateTime.parse((String) time.get(0));
    }
  }

  @Test
  void countsTellAllRowsFromDistinctOnes() throws Exception {
    start("counts.db");
    assertEquals(0, helper.getTotalRows());
    burp.send(ToolType.PROXY, "http://localhost/", REQUEST, RESPONSE);
    burp.send(ToolType.PROXY, "http://localhost/", REQUEST, RESPONSE);
    // This exchange differs from the first two only in its response, so the distinct count is 2
    // while the total is 3.
    burp.send(ToolType.PROXY, "http://localhost/", REQUEST, "HTTP/1.1 404\r\n\r\n");
    assertEquals(3, helper.getTotalRows());
    assertEquals(2, helper.getTotalDistinctRows());

    // Counting while another thread stores exchanges must neither fail nor make those stores fail.
    Thread sender = new Thread(() -> {
      for (int i = 0; i < 200; i++) {
        helper.insertLog(REQUEST, RESPONSE, "Proxy", "127.0.0.1", 80, false);
      }
    });
    sender.start();
    // seen holds the previous total, and each check requires the total never to drop. Every row
    // the sender adds repeats the first exchange's request and response, so the distinct count
    // must stay 2.
    for (int seen = 3; sender.isAlive(); seen = helper.getTotalRows()) {
      assertTrue(helper.getTotalRows() >= seen);
      assertEquals(2, helper.getTotalDistinctRows());
    }
    sender.join();
    // The 3 earlier rows plus the sender's 200.
    assertEquals(203, helper.getTotalRows());
  }

  @Test
  void identityIsInsertedOnceThenUpdatedAndKeptWhereNoRowIs() throws Exception {
    Path file = start("identity.db");
    helper.insertOrUpdateTableIdentities("P1", "First", "T1", "Tester");
    helper.insertOrUpdateTableIdentities("P2", "Second", "T2", "Other");
    // The second call replaced the first call's values in place, leaving a single row with id 1.
    assertEquals(List.of(List.of(1, "P2", "Second", "T2", "Other")),
        rows(file, "SELECT * FROM identities"));
    helper.updateIdentityInformationFromDBFile();
    assertEquals(List.of("P2", "Second", "T2", "Other"), identity());

    // This file has no identity row, so the previous values are kept rather than cleared.
    start("no-identity.db");
    assertEquals(List.of("P2", "Second", "T2", "Other"), identity());
  }

  @Test
  void resetConnectionSwitchesFilesAndUnloadClosesIt() throws Exception {
    Path first = start("first.db");
    Path second = dir.resolve("second.db");
    helper.setFileLocation(second.toString());
    helper.resetConnection();
    assertTrue(helper.isConnectionOpen());
    assertTrue(helper.createLogsTable());
    burp.send(ToolType.INTRUDER, "http://localhost/", REQUEST, RESPONSE);

    assertEquals(1, helper.getTotalRows());
    // The exchange went to the second file, so the first still counts 0.
    assertEquals(List.of(List.of(0)), rows(first, "SELECT COUNT(*) FROM burpsuite_logs"));
    assertTrue(helper.isConnectionOpen());
    // Runs the registered unloading handlers, which close the connection.
    burp.unload();
    assertFalse(helper.isConnectionOpen());
  }

  @Test
  void aFileThatIsNotADatabaseIsReportedAndNothingBreaks() throws Exception {
    Path file = dir.resolve("notes.txt");
    // Non-empty text is needed because SQLite treats an empty file as a new database, while these
    // 1320 bytes are rejected as not a database.
    Files.writeString(file, "these are notes, not a database ".repeat(40));
    start("notes.txt");

    // Table creation fails and is reported with this prefix, yet the exchange still passes through
    // unchanged and the count reads 0.
    assertFalse(helper.createLogsTable());
    assertTrue(burp.logged.stream().anyMatch(line -> line.startsWith("> Error when create table logs")));
    assertEquals(RESPONSE,
        burp.send(ToolType.PROXY, "http://localhost/", REQUEST, RESPONSE).response().toString());
    assertEquals(0, helper.getTotalRows());
  }
}
