/*
 * Holds one shared set of settings for the process: the SQLite file path and the project and
 * pentester identity, which stay null until set.
 */
package utilities;

import java.nio.file.Paths;

public class ProjectConfiguration {

  private static ProjectConfiguration instance = null;
  /**
   * Computed once, with no setter. For example, a user.home of /home/x gives
   * /home/x/burpsuite_logs.db.
   */
  private String sqliteDbFilePath =
      Paths.get(System.getProperty("user.home"), "burpsuite_logs.db").toString();
  /**
   * The tests show these four being filled from the identities table by
   * updateIdentityInformationFromDBFile.
   */
  private String projectId;
  private String projectName;
  private String pentesterId;
  private String pentesterName;

  private ProjectConfiguration() {
  }

  public static ProjectConfiguration getInstance() {
    if (instance == null) {
      // created lazily on first use
      instance = new ProjectConfiguration();
    }
    return instance;
  }

  public String getSqliteDbFilePath() {
    return sqliteDbFilePath;
  }

  public String getProjectId() {
    return projectId;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getPentesterId() {
    return pentesterId;
  }

  public void setPentesterId(String pentesterId) {
    this.pentesterId = pentesterId;
  }

  public String getPentesterName() {
    return pentesterName;
  }

  public void setPentesterName(String pentesterName) {
    this.pentesterName = pentesterName;
  }
}
