/*
 * Keeps one shared SQLite JDBC connection to a file path taken from the project configuration, and
 * uses it to store captured request/response logs and a single project/pentester identity record.
 * Every table operation gets the connection through connect(), which opens it only when it is
 * missing or closed. Methods that wrap it in try-with-resources close it on exit, so the next call
 * opens it again. Identity values flow both ways: insertOrUpdateTableIdentities writes them into
 * row 1, and updateIdentityInformationFromDBFile copies row 1 back into ProjectConfiguration.
 * SQLExceptions are logged and swallowed, so callers see false, 0 or no change instead of an
 * exception.
 */
package sqlite;

import extension.MyExtension;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import utilities.Helper;
import utilities.ProjectConfiguration;

public class SQLiteHelper {

  private static SQLiteHelper instance = null;
  /**
   * Shared by every method, since connect() returns this same object; closing it anywhere closes
   * it for all callers until connect() reopens it.
   */
  private Connection conn;
  /**
   * Read once, when the singleton is built; later changes come only through setFileLocation.
   */
  private String filePath =
      ProjectConfiguration.getInstance().getSqliteDbFilePath();

  private SQLiteHelper() {
  }

  public static SQLiteHelper getInstance() {
    if (instance == null) {
      // created lazily on first use
      instance = new SQLiteHelper();
    }
    return instance;
  }

  /**
   * Only affects the next newly opened connection; an open conn keeps using the old file until it
   * is closed, for example by resetConnection.
   */
  public void setFileLocation(String filePath) {
    this.filePath = filePath;
  }

  // CONNECT DATABASE SECTION
  public void resetConnection() {
    // Closing first makes connect() see a closed conn and open a fresh one, which picks up any
    // path set by setFileLocation.
    try {
      if (conn != null) {
        conn.close();
      }
      conn = connect();
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Have error when reset conn: " + e.getMessage());
    }
  }

  public boolean isConnectionOpen() {
    try {
      // Turns false after any method that used the connection in try-with-resources, because that
      // closes the shared conn.
      return conn != null && !conn.isClosed();
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error checking connection status: " + e.getMessage());
      Helper.printStrace(e);
    }
    return false;
  }

  /**
   * Builds the URL by prefixing filePath, so a path of logs.db gives jdbc:sqlite:logs.db, then
   * returns the shared conn, opening it only when it is null or closed.
   */
  private Connection connect() {
    // SQLite connection string	
    String url = "jdbc:sqlite:" + this.filePath;

    // load the sqlite-JDBC driver using the current class loader	
    try {
      // A missing driver is only logged; the code still goes on to getConnection, whose failure is
      // logged as well.
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error loading SQLite JDBC driver: " + e.getMessage());
      Helper.printStrace(e);
    }

    try {
      if (conn == null || conn.isClosed()) {
        conn = DriverManager.getConnection(url);
      }
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when establish connection to SQLite: " + e.getMessage());
      Helper.printStrace(e);
    }
    // After a failed open, this is either null (never opened) or the previous closed connection.
    return conn;
  }

  public void closeConnection() {
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when closing connection to SQLite: " + e.getMessage());
      Helper.printStrace(e);
    }
  }
  // END DATABASE SECTION

  // BEGIN LOGS SECTION
  public boolean createLogsTable() {
    // One row per captured exchange; IF NOT EXISTS lets this run on every start without touching
    // existing data.
    String sql = "CREATE TABLE IF NOT EXISTS burpsuite_logs (\n"
            + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
            + "    raw_request TEXT,\n"
            + "    raw_response TEXT,\n"
            + "    tool_source TEXT,\n"
            + "    datetime TEXT,\n"
            + "    ip_address TEXT,\n"
            + "    port INTEGER,\n"
            + "    secure BOOLEAN\n"
            + ");\n";

    // try-with-resources closes the shared connection on exit, so the next connect() call opens it
    // again.
    try (Connection conn = this.connect();
            Statement stmt = conn.createStatement()) {
      stmt.execute(sql);
      return true;
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when create table logs: " + e.getMessage());
      Helper.printStrace(e);
    }
    return false;
  }
  //END LOGS SECTION

  // BEGIN IDENTITIES SECTION
  public boolean createIdentitiesTable() {
    // Meant to hold a single row with id 1, written by insertOrUpdateTableIdentities and read by
    // updateIdentityInformationFromDBFile.
    String sql = "CREATE TABLE IF NOT EXISTS identities (\n"
            + "    id INTEGER PRIMARY KEY,\n"
            + "    project_id TEXT,\n"
            + "    project_name TEXT,\n"
            + "    pentester_id TEXT,\n"
            + "    pentester_name TEXT\n"
            + "\n"
            + ");\n";
    try (Connection conn = this.connect();
            Statement stmt = conn.createStatement()) {
      stmt.execute(sql);
      return true;
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when create table identities: " + e.getMessage());
      Helper.printStrace(e);
    }
    return false;
  }

  /**
   * Synchronized so two callers on this instance cannot interleave the row count check with the
   * insert or update.
   */
  public synchronized void insertOrUpdateTableIdentities(String projectId,
          String projectName, String pentesterId, String pentesterName) {
    // make sure table identities exists
    if (!this.createIdentitiesTable()) {
      // The table-creation error has already been logged; nothing is written.
      return;
    }

    // createIdentitiesTable closed the shared connection, so this connect() opens a new one.
    try (Connection conn = this.connect()) {
      // Step 1: Check whether any record exists
      String checkSql = "SELECT COUNT(*) FROM identities";
      try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
        ResultSet rs = checkStmt.executeQuery();
        // COUNT(*) always returns exactly one row, so the result of next() is not checked.
        rs.next();
        int count = rs.getInt(1);

        // With any row present, only the row with id 1 is updated; with none, a row with id 1 is
        // inserted, so this method adds at most one row.
        if (count > 0) {
          // Step 2: Update the existing record
          String updateSql
                  = "UPDATE identities SET project_id = ?, project_name = ?, pentester_id = ?, pentester_name = ? WHERE id = 1";
          try (PreparedStatement updateStmt = conn.prepareStatement(
                  updateSql)) {
            updateStmt.setString(1, projectId);
            updateStmt.setString(2, projectName);
            updateStmt.setString(3, pentesterId);
            updateStmt.setString(4, pentesterName);
            updateStmt.executeUpdate();
          }
        } else {
          // Step 3: Insert a new record
          String insertSql
                  = "INSERT INTO identities (id, project_id, project_name, pentester_id, pentester_name) VALUES (?, ?, ?, ?, ?)";
          try (PreparedStatement insertStmt = conn.prepareStatement(
                  insertSql)) {
            insertStmt.setInt(1, 1);  // Set id = 1
            insertStmt.setString(2, projectId);
            insertStmt.setString(3, projectName);
            insertStmt.setString(4, pentesterId);
            insertStmt.setString(5, pentesterName);
            insertStmt.executeUpdate();
          }
        }
      }
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when insert/update identity: " + e.getMessage());
      Helper.printStrace(e);
    }
  }

  // BEGIN CRUD SECTION
  public synchronized void insertLog(String rawResquest,
          String rawResponse, String toolSource, String ip_address, int port,
          Boolean secure) {
    String sql
            = "INSERT INTO burpsuite_logs (raw_request, raw_response, tool_source, datetime, ip_address, port, secure)\n"
            + "VALUES (?, ?, ?, ?, ?, ?, ?);\n";
    try (Connection conn = this.connect();
            PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, rawResquest);
      pstmt.setString(2, rawResponse);
      pstmt.setString(3, toolSource);
      // Local time with no zone, in ISO form: date, a T, then hours:minutes:seconds, with
      // fractional seconds only when nonzero.
      pstmt.setString(4,
              LocalDateTime.now()
                      .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
      pstmt.setString(5, ip_address);
      pstmt.setInt(6, port);
      // secure is unboxed here, so a null argument throws NullPointerException, which the
      // SQLException handler does not catch.
      pstmt.setBoolean(7, secure);
      pstmt.executeUpdate();
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when inserting log: " + e.getMessage());
      Helper.printStrace(e);
    }
  }

  public synchronized int getTotalRows() {
    try {
      // The connection is not in try-with-resources here, so it stays open after counting.
      Connection conn = this.connect();
      String query = "SELECT COUNT(*) FROM burpsuite_logs";
      try (PreparedStatement statement = conn.prepareStatement(query);
              ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          return resultSet.getInt(1);
        }
      }
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when get total records: " + e.getMessage());
      Helper.printStrace(e);
    }
    // Also reached when the query fails, for example when burpsuite_logs does not exist yet, so an
    // error looks the same as an empty table.
    return 0;
  }

  public synchronized int getTotalDistinctRows() {
    try {
      Connection conn = this.connect();
      // Rows count once per distinct request, response and tool triple, ignoring time, address,
      // port and secure. Two identical exchanges from the same tool give a total of 2 but a
      // distinct count of 1.
      String query = "SELECT count(*) from (SELECT DISTINCT raw_request, raw_response, tool_source FROM burpsuite_logs)";
      try (PreparedStatement statement = conn.prepareStatement(query);
              ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          return resultSet.getInt(1);
        }
      }
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when get total distinct records: " + e.getMessage());
      Helper.printStrace(e);
    }
    return 0;
  }

  /**
   * Copies row 1 into ProjectConfiguration. When there is no row, or the table is missing (which
   * is logged), the configuration keeps its current values.
   */
  public void updateIdentityInformationFromDBFile() {
    try (Connection conn = this.connect()) {
      String selectSql
              = "SELECT project_id, project_name, pentester_id, pentester_name FROM identities WHERE id = ?";

      try (PreparedStatement selectStmt = conn.prepareStatement(selectSql)) {
        // Binds the fixed identity row id 1 that insertOrUpdateTableIdentities writes.
        selectStmt.setInt(1, 1);
        ResultSet rs = selectStmt.executeQuery();

        if (rs.next()) {
          // Fetching the data and storing it in variables
          String projectId = rs.getString("project_id");
          String projectName = rs.getString("project_name");
          String pentesterId = rs.getString("pentester_id");
          String pentesterName = rs.getString("pentester_name");

          ProjectConfiguration.getInstance().setProjectId(projectId);
          ProjectConfiguration.getInstance().setProjectName(projectName);
          ProjectConfiguration.getInstance().setPentesterId(pentesterId);
          ProjectConfiguration.getInstance().setPentesterName(pentesterName);
        }
      }
    } catch (SQLException e) {
      MyExtension.getLoggingInstance().logToOutput(
              "> Error when select identities: " + e.getMessage());
      Helper.printStrace(e);
    }
  }
}
