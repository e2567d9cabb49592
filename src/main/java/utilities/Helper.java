package utilities;

import extension.MyExtension;

public class Helper {

  // Writes the stack trace to the extension's error output.
  public static void printStrace(Exception e) {
    // Only usable after initialize has set the logging instance.
    MyExtension.getLoggingInstance().logToError(e);
  }
}
