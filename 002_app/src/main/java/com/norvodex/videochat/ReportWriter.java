package com.norvodex.videochat;

/**
 * Writes the connection log lines of Application (address and token of each connect) to the
 * application log.
 */
public class ReportWriter {

  public static void writeLog(String message) {
    ChatLogger.log(message, ChatLogger.INFO);
  }
}
